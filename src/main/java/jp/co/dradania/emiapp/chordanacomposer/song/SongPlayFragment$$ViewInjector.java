/*
 * Binds the fragment's measure list: inject looks up the required RecyclerView by its id in the
 * source and stores it in measureListView, and reset sets that field back to null.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class SongPlayFragment$$ViewInjector<T extends SongPlayFragment> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.castView((View) finder.findRequiredView(source, R.id.song_measure_list, "field 'measureListView'"), R.id.song_measure_list, "field 'measureListView'");
    target.measureListView = (RecyclerView) view;
  }

  @Override public void reset(T target) {
    target.measureListView = null;
  }
}
