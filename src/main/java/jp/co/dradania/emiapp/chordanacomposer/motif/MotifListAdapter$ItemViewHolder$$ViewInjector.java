/*
 * Binds the title and creation-date TextViews of a MotifListAdapter.ItemViewHolder. inject finds
 * each required view in source by resource id and casts it into the holder's titleView and
 * dateView fields, and reset sets both fields back to null. ItemViewHolder reaches this class
 * through ButterKnife.inject in its constructor.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

public class MotifListAdapter$ItemViewHolder$$ViewInjector<T extends MotifListAdapter.ItemViewHolder> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.castView((View) finder.findRequiredView(source, 2131558901, "field 'titleTextView'"), 2131558901,
                "field 'titleTextView'");
        target.titleView = (TextView) view;
        view = finder.castView((View) finder.findRequiredView(source, 2131558902, "field 'createDateTextView'"), 2131558902,
                "field 'createDateTextView'");
        target.dateView = (TextView) view;
    }

    @Override public void reset(T target) {
        target.titleView = null;
        target.dateView = null;
    }
}
