/*
 * RecyclerView adapter that shows saved songs as rows with title, creation time and a genre icon.
 * The owner passes an OnItemClickListener at construction and a list through setSongs. Each holder
 * keeps that listener and, on every bind, wires row, menu and select-button clicks to it for the
 * bound song. ButterKnife fills the two text fields, while the icon and buttons are found by id.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.List;

import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ListCommonImageButton;

public class SongListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Song> songs = new ArrayList<Song>();

    public interface OnItemClickListener {
        public void onItemSelected(ImageButton button, int songId);
        public void onSongClicked(Long songId);
        public void onMenuClicked(Song song, int index);
    }

    private OnItemClickListener listener;

    public SongListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setSongs(List<Song> songs) {
        // Keeps the caller's list itself rather than a copy, and redraws every row.
        this.songs = songs;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ItemViewHolder.create(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_song_item, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Song song = songs.get(position);
        // Every holder comes from onCreateViewHolder, which only builds ItemViewHolder, so the
        // cast holds.
        ItemViewHolder item = (ItemViewHolder)holder;
        item.bind(song, position);
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public void refreshItem(int position) {
        // Rebinds a single row, e.g. after its song was renamed, without reloading the whole list.
        notifyItemChanged(position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        TextView createDateView;

        ImageView genreIcon;

        ImageButton menuButton;

        private View rootView;
        private ListCommonImageButton selectButton;
        OnItemClickListener itemListener;

        public static ItemViewHolder create(View parent, OnItemClickListener listener) {
            return new ItemViewHolder(parent, listener);
        }

        public ItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);

            rootView = itemView;
            this.itemListener = listener;

            // Fills titleView and createDateView through the generated injector, so those fields
            // must stay package-visible.
            ButterKnife.inject(this, itemView);

            selectButton = (ListCommonImageButton)itemView.findViewById(R.id.list_select_button);
            genreIcon = (ImageView)itemView.findViewById(R.id.list_item_genre_image);

            menuButton = (ImageButton) itemView.findViewById(R.id.list_add_menu_button);
        }

        public void bind(final Song song, final int position) {
            titleView.setText(song.title);
            createDateView.setText(song.getCreateDateText());

            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemListener.onSongClicked(song.getId());
                }
            });
            // The button carries the song id and starts unselected on every bind, then is handed
            // to the listener with that id. A recycled button therefore begins each new song
            // unselected, and getId must be non-null here for intValue.
            selectButton.linkedValue = song.getId();
            selectButton.setSelected(false);
            itemListener.onItemSelected(selectButton, song.getId().intValue());

            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time, which goes stale if rows shift
                    // without a rebind.
                    itemListener.onMenuClicked(song, position);
                }
            });

            // icon by genre
            switch(song.genre) {
                // Several genre codes share an icon: 1 and 6 use icon 1, 3 and 7 use icon 3, and 4
                // and 9 use icon 4.
                case 1:
                case 6:
                    genreIcon.setImageResource(R.drawable.ic_genre_1);
                    break;

                case 2:
                    genreIcon.setImageResource(R.drawable.ic_genre_2);
                    break;

                case 3:
                case 7:
                    genreIcon.setImageResource(R.drawable.ic_genre_3);
                    break;

                case 4:
                case 9:
                    genreIcon.setImageResource(R.drawable.ic_genre_4);
                    break;

                case 5:
                    genreIcon.setImageResource(R.drawable.ic_genre_5);
                    break;

                case 10:
                    genreIcon.setImageResource(R.drawable.ic_genre_10);
                    break;

                case 11:
                    genreIcon.setImageResource(R.drawable.ic_genre_11);
                    break;
                default:
                    // No icon, rather than the one a recycled row showed before.
                    genreIcon.setImageDrawable(null);
                    break;
            }
        }
    }
}
