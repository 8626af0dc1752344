/*
 * Shows saved motifs in a RecyclerView. setMotifs replaces the whole list and redraws it. Each row
 * is an ItemViewHolder whose bind fills in the title, date and input-type icon and sends taps to
 * the one OnItemClickListener given to the adapter. Row and open-button taps become onOpenClick
 * with the row id, the options button becomes onOptionsClick, and the play toggle is handed to
 * onSelectClick for the listener to wire.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.os.Handler;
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
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ListCommonButton;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.ListCommonImageButton;

public class MotifListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Starts empty, so getItemCount is 0 until setMotifs is called. setMotifs keeps the caller's
     * list itself, so later changes to that list show only after a notify call.
     */
    private List<Motif> motifs = new ArrayList<>();
    private OnItemClickListener listener;

    public MotifListAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setMotifs(List<Motif> motifs) {
        this.motifs = motifs;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return ItemViewHolder.create(parent, listener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Motif motif = motifs.get(position);
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        viewHolder.bind(motif, position);
    }


    @Override
    public int getItemCount() {
        return motifs.size();
    }

    /**
     * Rebinds the row at position, which runs bind again with all of its listener wiring.
     */
    public void refreshItem(int position) {
        this.notifyItemChanged(position);
    }

    public interface OnItemClickListener {
        void onMotifClick(View view, Motif motif, int position);
        void onSelectClick(ImageButton button, int position);
        void onOpenClick(Long id);
        void onOptionsClick(Motif motif, int position);
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        /**
         * Inflates without attaching, because RecyclerView adds the row to parent itself.
         */
        public static ItemViewHolder create(ViewGroup parent, OnItemClickListener listener) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_motif_item, parent, false);
            return new ItemViewHolder(view, listener);
        }
        TextView titleView;
        TextView dateView;
        private ListCommonButton selectButton;
        private ListCommonImageButton toggleButton;
        View rowView;
        OnItemClickListener listener;
        ImageView typeIcon;
        ImageButton optionsButton;
        private Handler handler;
        /**
         * ButterKnife.inject fills titleView and dateView, and the other views are looked up by id
         * directly. The handler posts to the thread that creates the holder.
         */
        public ItemViewHolder(View view, OnItemClickListener listener) {
            super(view);
            rowView = view;
            this.listener = listener;

            ButterKnife.inject(this, view);
            selectButton = (ListCommonButton) view.findViewById(R.id.selectButton);
            toggleButton = (ListCommonImageButton) view.findViewById(R.id.toggleButton);
            typeIcon = (ImageView) view.findViewById(R.id.motif_input_type_icon);
            optionsButton = (ImageButton) view.findViewById(R.id.motif_options_button);

            handler = new Handler();
        }

        /**
         * Every listener is set again on each bind because holders are reused across rows; the
         * position captured is the one at bind time.
         */
        public void bind(final Motif motif, final int position) {
            titleView.setText(motif.title);
            dateView.setText(motif.getFormattedCreateDate());

            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenClick(motif.getId());
                }
            });
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOpenClick(motif.getId());
                }
            });
            optionsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOptionsClick(motif, position);
                }
            });

            // Both buttons carry the motif id. The toggle is unselected on every bind, so a reused
            // row does not keep another row's state.
            toggleButton.linkedValue = motif.getId();
            toggleButton.setSelected(false);
            selectButton.linkedValue = motif.getId();

            // Hands the row's play button to the listener, which sets its click handler.
            listener.onSelectClick(toggleButton, position);

            // Posted rather than called directly, so onMotifClick runs after bind returns, always
            // with position 0 and the row view.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onMotifClick(rowView, motif, 0);
                }
            });

            // Maps 0 to keyboard, 10 to mic, 11 to male and 12 to female; any other value leaves
            // the icon the reused view already had.
            switch(motif.inputType){
                case 0:
                    typeIcon.setImageResource(R.drawable.ic_input_keyboard); break;
                case 12:
                    typeIcon.setImageResource(R.drawable.ic_input_female); break;
                case 10:
                    typeIcon.setImageResource(R.drawable.ic_input_mic); break;
                case 11:
                    typeIcon.setImageResource(R.drawable.ic_input_male); break;
            }
        }
    }
}
