/*
 * Binds the song list's RecyclerView for ButterKnife: inject finds the view with id songListView
 * and stores it in the fragment's recyclerView field, and reset sets that field back to null.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.view.View;

import butterknife.ButterKnife;

import jp.co.dradania.emiapp.chordanacomposer.R;

/**
 * Generated code from Butter Knife. Do not modify!
 */
public class SongsFragment$$ViewInjector<T extends jp.co.dradania.emiapp.chordanacomposer.song.SongsFragment> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.songListView, "field 'songListView'");
        target.recyclerView = finder.castView(view, R.id.songListView, "field 'songListView'");
    }

    @Override public void reset(T target) {
        target.recyclerView = null;
    }
}
