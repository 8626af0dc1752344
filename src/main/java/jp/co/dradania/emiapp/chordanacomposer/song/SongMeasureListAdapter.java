/*
 * Lists the measures of one song in a RecyclerView, showing one row per measure. The adapter keeps
 * the song given to setSong and passes it with the row position to each ItemViewHolder it binds.
 * Each holder reports back through the owner's OnItemClickListener: it posts an onItemClick for
 * every bind, asks which position is selected to show or hide a check icon, and calls
 * onItemAttached with the row view.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class SongMeasureListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed unchanged to every holder this adapter creates, so all rows report to the same owner.
     */
    private OnItemClickListener listener;
    private Song song;

    public interface OnItemClickListener{
        void onItemClick(View view, Song song, int position);
        void onItemAttached(View view);
        int getSelectedPosition();
    }

    /**
     * Replaces the song and redraws every row, because the row count and contents both depend on
     * it.
     */
    public void setSong(Song song){
        this.song = song;
        notifyDataSetChanged();
    }

    public SongMeasureListAdapter(OnItemClickListener listener){
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ItemViewHolder.create(parent, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.bind(song, position);

    }

    @Override
    public int getItemCount() {
        // The count comes straight from the song's measure field, so setSong must be called before
        // the list first asks for a count; a song with measure 8 gives positions 0 to 7.
        return song.measure;
    }


    // ItemViewHolder
    public static class ItemViewHolder extends RecyclerView.ViewHolder{
        View rootView;
        OnItemClickListener listener;

        TextView titleTextView;
        TextView createDateTextView;

        public static ItemViewHolder create(ViewGroup parent, OnItemClickListener listener){
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.song_measure_list_item, parent, false);
            return new ItemViewHolder(view, listener);
        }

        private Handler handler;
        Song song;
        int position;

        public ItemViewHolder(View itemView, OnItemClickListener listener){
            super(itemView);
            this.rootView = itemView;
            this.listener = listener;
            // The handler uses the looper of the thread that builds the holder, which is where
            // onCreateViewHolder runs.
            this.handler = new Handler();
        }

        public void bind(Song song, int position){
            // The position is also stored as the row view's tag, so code holding only the view can
            // recover its index.
            rootView.setTag(position);
            this.position = position;
            this.song = song;
            // Each bind queues an onItemClick instead of waiting for a tap. The runnable reads the
            // holder's fields when it runs, so if the holder is rebound first, the newer song and
            // position are reported.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemClick(rootView, ItemViewHolder.this.song, ItemViewHolder.this.position);
                }
            });
            ImageView icon = (ImageView) rootView.findViewById(R.id.selectedImage);
            // Only the row whose position equals the owner's selected position shows the icon.
            if(position == listener.getSelectedPosition()) {
                icon.setVisibility(View.VISIBLE);
            }else{
                // keep layout space
                icon.setVisibility(View.INVISIBLE);
            }
            listener.onItemAttached(rootView);
        }

    }
}
