/*
 * Binds the two text views of a song list row by id onto the holder, and clears them again on
 * reset; findRequiredView throws if either view is absent from the row layout.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class SongListAdapter$ItemViewHolder$$ViewInjector<T extends SongListAdapter.ItemViewHolder> implements ButterKnife.Injector<T> {

    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // castView checks the type of the found view; the quoted field names appear only in error
        // messages.
        view = finder.castView((View) finder.findRequiredView(source, R.id.list_item_textview_title, "field 'titleTextView'"), R.id.list_item_textview_title, "field 'titleTextView'");
        target.titleView = (TextView) view;
        view = finder.castView((View) finder.findRequiredView(source, R.id.list_item_textview_createdate, "field 'createDateTextView'"), R.id.list_item_textview_createdate, "field 'createDateTextView'");
        target.createDateView = (TextView) view;
    }

    @Override public void reset(T target) {
        target.titleView = null;
        target.createDateView = null;
    }
}
