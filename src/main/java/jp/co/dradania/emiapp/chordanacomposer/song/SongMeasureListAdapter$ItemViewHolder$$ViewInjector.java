/*
 * Binds the two text views of a measure-list row for ButterKnife: inject looks each one up by id
 * in the inflated row and stores it on the holder, and reset clears both fields again.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.dradania.emiapp.chordanacomposer.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class SongMeasureListAdapter$ItemViewHolder$$ViewInjector<T extends jp.co.dradania.emiapp.chordanacomposer.song.SongMeasureListAdapter.ItemViewHolder> implements ButterKnife.Injector<T> {
    /**
     * The view with id measureTextView goes into titleTextView, and the description strings only
     * label the field in the error ButterKnife raises when a required view is absent.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.measureTextView, "field 'titleTextView'");
        target.titleTextView = finder.castView(view, R.id.measureTextView, "field 'titleTextView'");
        view = finder.findRequiredView(source, R.id.createDateTextView, "field 'createDateTextView'");
        target.createDateTextView = finder.castView(view, R.id.createDateTextView, "field 'createDateTextView'");
    }

    @Override public void reset(T target) {
        target.titleTextView = null;
        target.createDateTextView = null;
    }
}
