/*
 * Butter Knife binding for MotifsFragment. inject fills motifListView from the list_motif view and
 * fails if that view is absent. reset sets the field back to null.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class MotifsFragment$$ViewInjector<T extends jp.co.dradania.emiapp.chordanacomposer.motif.MotifsFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    // The field description string is used only in the error raised when the view is missing or
    // has the wrong type.
    target.motifListView = (RecyclerView) finder.castView((View) finder.findRequiredView(source, R.id.list_motif, "field 'motifListView'"), R.id.list_motif, "field 'motifListView'");
  }

  @Override public void reset(T target) {
    target.motifListView = null;
  }
}
