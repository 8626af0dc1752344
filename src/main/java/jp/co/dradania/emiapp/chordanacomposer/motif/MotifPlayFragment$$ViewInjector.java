/*
 * Binds the three views that MotifPlayFragment marks with @InjectView. inject looks each one up by
 * resource ID in the source, fails if it is absent, and casts it to the field's type. reset sets
 * the same fields back to null.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class MotifPlayFragment$$ViewInjector<T extends MotifPlayFragment> implements ButterKnife.Injector<T> {
  @Override 
  public void reset(T target) {
    target.measureListView = null;
    target.titleTextView = null;
    target.createDateTextView = null;
  }

  @Override 
  public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The description string names the field in the error raised when the view is missing or has
    // the wrong type.
    view = (View) finder.findRequiredView(source, R.id.listview_measures, "field 'measureListView'");
    target.measureListView = (RecyclerView) finder.castView(view, R.id.listview_measures, "field 'measureListView'");
    view = (View) finder.findRequiredView(source, R.id.text_title, "field 'titleTextView'");
    target.titleTextView = (TextView) finder.castView(view, R.id.text_title, "field 'titleTextView'");
    view = (View) finder.findRequiredView(source, R.id.text_create_date, "field 'createDateTextView'");
    target.createDateTextView = (TextView) finder.castView(view, R.id.text_create_date, "field 'createDateTextView'");
  }
}
