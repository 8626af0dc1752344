/*
 * Shows one row per measure of the current motif, taking the row count from the motif's measure
 * field. Each holder inflates a measure row, tags it with its position and shows the check mark
 * only on the row the listener reports as selected. Each bind also posts a task to the holder's
 * Handler that later reports a click on that row to the listener, and then calls onItemBound.
 * setMotif has to run before the list asks for its item count.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class MotifMeasureListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Swaps the motif and rebinds every row, since the measure count and therefore the row count
     * can change.
     */
    public void setMotif(Motif motif) {
        this.motif = motif;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemBound(View view);

        int getSelectedPosition();
    }

    private Motif motif;
    private OnItemClickListener listener;

    public MotifMeasureListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ItemViewHolder.create(parent, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ItemViewHolder) holder).bind(motif, position);
    }

    @Override
    public int getItemCount() {
        // Reads the field directly, so a null motif (setMotif not yet called) throws a
        // NullPointerException here.
        return motif.measure;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        public static ItemViewHolder create(ViewGroup parent, OnItemClickListener listener) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.measure_list_item, parent, false);
            return new ItemViewHolder(v, listener);
        }

        View view;
        OnItemClickListener listener;
        int position;
        private Handler handler;

        public ItemViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            view = itemView;
            this.listener = listener;
            // A no-argument Handler attaches to the looper of the thread that creates the holder,
            // so posted tasks run on that thread.
            handler = new Handler();
        }

        public void bind(Motif motif, int position) {
            // The tag lets code that only has the row view recover which measure it shows.
            view.setTag(position);
            this.position = position;

            // the position field is read when the posted task runs
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onItemClick(view, ItemViewHolder.this.position);
                }
            });

            ImageView checkIcon = (ImageView) view.findViewById(R.id.measure_select_check);
            // INVISIBLE rather than GONE keeps the icon's space, so rows stay aligned whether or
            // not they are checked.
            if (position == listener.getSelectedPosition()) {
                checkIcon.setVisibility(View.VISIBLE);
            } else {
                checkIcon.setVisibility(View.INVISIBLE);
            }

            // Runs after visibility is set, so the listener sees the row in its final state.
            listener.onItemBound(view);
        }
    }
}
