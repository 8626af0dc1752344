/*
 * A collapsible settings panel for motif recording: a header shows a one-line summary of tempo,
 * motif length and sixteenth-note mode, and tapping it shows or hides a list with a seek bar, a
 * spinner and a switch. Each control writes its new value into the shared CPlayer singleton (tempo
 * also into the MotifRecorder singleton), rebuilds the summary from the player, then reports the
 * change to the registered listener. The player is the source of truth: controls start from its
 * values and refresh() pulls them back in.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.player.MotifRecorder;

public class InputSettingView extends LinearLayout {
    /**
     * Mirrors the visibility of settingList; toggle() and collapse() change both together.
     */
    private boolean expanded;
    private FrameLayout header;
    private TextView summaryText;
    private LinearLayout settingList;
    private SeekBar tempoSeekBar;
    TextView tempoValueText;
    private Spinner lengthSpinner;
    private Switch sixteenthSwitch;
    CPlayer player;
    MotifRecorder recorder;

    /**
     * Each callback runs after the value has already been stored in the player, so an implementer
     * can read it from the argument or from CPlayer.
     */
    public interface OnSettingValueChangedListener {
        void onExpandedChanged(boolean expanded);
        void onTempoChanged(int value);
        void onMotifLengthChanged(int value);
        void onSixteenthChanged(boolean value);
    }

    OnSettingValueChangedListener listener;

    /**
     * Needs to be set before the user can interact, because toggle(), collapse() and every control
     * handler call the listener with no null check.
     */
    public void setSettingValueChangedListener(OnSettingValueChangedListener l) {
        listener = l;
    }

    public InputSettingView(Context context) {
        super(context);
        init(context);
    }

    public InputSettingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public InputSettingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * In the layout editor nothing is inflated and no singleton is read, so the panel stays empty
     * and every field stays null.
     */
    private void init(Context context) {
        if (!isInEditMode()) {
            //APIからプレーヤーとレコーダーの取得
            player = CPlayer.getInstance();
            recorder = MotifRecorder.getInstance();

            //レイアウト取り込み
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot true this LinearLayout becomes the parent of the inflated layout,
            // so the lookups below on the returned view find its children.
            View view = inflater.inflate(R.layout.i_compose_setting_view, this, true);

            //ヘッダ部分設定
            bindHeader(view);

            //リスト部分初期化
            settingList = (LinearLayout) view.findViewById(R.id.input_setting_list);
            // Starting hidden with expanded false keeps the two in step, so the first header tap
            // expands.
            settingList.setVisibility(GONE);
            expanded = false;

            //各設定項目の初期化
            bindTempo(view);
            bindMotifLength(view);
            bindSixteenth(view);
        }
    }

    private void bindHeader(View view) {
        header = (FrameLayout) view.findViewById(R.id.input_setting_header);
        summaryText = (TextView) view.findViewById(R.id.input_setting_summary_text);
        header.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        // Filled once here so the collapsed header already shows the player's values.
        updateSummary();
    }

    /**
     * Flips the state and animates the arrow over the matching half-turn, then reports the new
     * state. Only collapsing sends the analytics event labelled "motif setting list".
     */
    final void toggle() {
        if (expanded) {
            settingList.setVisibility(GONE);
            expanded = false;
            animateArrow(0f, 180f);
            MyApp.tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("UX").setAction("click").setLabel("motif setting list")
                    .build());
        } else {
            settingList.setVisibility(VISIBLE);
            expanded = true;
            animateArrow(180f, 360f);
        }
        listener.onExpandedChanged(expanded);
    }

    /**
     * Unlike toggle(), sends no analytics and reports the state even when already collapsed, so a
     * caller always gets a callback with false.
     */
    public void collapse() {
        if (expanded) {
            settingList.setVisibility(GONE);
            expanded = false;
            animateArrow(0f, 180f);
        }
        listener.onExpandedChanged(expanded);
    }

    private void animateArrow(float from, float to) {
    }

    /**
     * サマリーを更新します。
     */
    final void updateSummary() {
        Context context = MyApp.getAppContext();
        String tempoItem = context.getString(R.string.compose_setting_tempo) + " : " + player.getRecTempo();
        String lengthItem = context.getString(R.string.compose_setting_select_motif_measure) + " : " + player.getMotifMeasure() + context.getString(R.string.compose_setting_lenght);
        String sixteenthItem = context.getString(R.string.compose_setting_quality_of_motif_16th) + " : " + ((player.is16thNoteOn())?"ON":"OFF");
        summaryText.setText(tempoItem + ", " + lengthItem + ", " + sixteenthItem);
    }

    private void bindTempo(View view) {
        tempoSeekBar = (SeekBar) view.findViewById(R.id.input_setting_tempo_seekbar);
        tempoValueText = (TextView) view.findViewById(R.id.input_setting_tempo_value);
        final int recTempo = player.getRecTempo();
        tempoValueText.setText(Integer.toString(recTempo));
        // Progress is tempo minus CPlayer.TEMPO_BASE, so a tempo of TEMPO_BASE + 40 puts the bar
        // at 40.
        tempoSeekBar.setProgress(recTempo - CPlayer.TEMPO_BASE);
        tempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for setProgress calls such as the one in refresh(), and
                // in both cases stores the tempo and notifies the listener.
                int tempo = progress + CPlayer.TEMPO_BASE;
                // An exception is only logged. Steps already done stay done, so the label can
                // change while the player, recorder or listener are not updated.
                try {
                    String tempStr = Integer.toString(tempo);
                    tempoValueText.setText(tempStr);
                    player.setRecTempo(tempo);
                    recorder.setRecTempo(tempo);
                    updateSummary();
                    listener.onTempoChanged(tempo);
                } catch (Exception e) {
                    Log.e("ex", "progress");
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void bindMotifLength(View view) {
        // The player's motif length is used directly as the spinner position, so the spinner
        // entries must be in the player's index order.
        final int motifLength = player.getMotifLength();
        lengthSpinner = (Spinner) view.findViewById(R.id.input_setting_spinner);
        lengthSpinner.setSelection(motifLength);
        lengthSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Log.i("spinner", "pos" + i);
                TextView textView = null;
                try {
                    // Child 0 is the item view the spinner currently shows, and recolouring it
                    // marks the chosen value. If that fails it is only logged, and the setting is
                    // still stored.
                    textView = (TextView) adapterView.getChildAt(0); //ARG 0 for first element visible to user
                    textView.setTextColor(getResources().getColor(R.color.text_accent));
                } catch (Exception e) {
                    Log.e("No", "spinner text color");
                }
                // Stores the position itself, the same index that getMotifLength() returns and
                // that bindMotifLength() and refresh() use as the selection.
                player.setMotifLength(i);
                updateSummary();
                listener.onMotifLengthChanged(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    private void bindSixteenth(View view) {
        sixteenthSwitch = (Switch) view.findViewById(R.id.input_setting_switch);
        sixteenthSwitch.setChecked(player.is16thNoteOn());
        sixteenthSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Log.i("sw", "checked? " + isChecked);
                // Also runs when refresh() changes the checked state, writing the player's own
                // value back and notifying the listener.
                player.set16thNoteOn(isChecked);
                updateSummary();
                listener.onSixteenthChanged(isChecked);
            }
        });
    }

    /**
     * Pulls the player's current values back into the three controls. A control whose value
     * actually changes can fire its handler, which stores the same value again and notifies the
     * listener, and the summary is rebuilt at the end.
     */
    public void refresh() {
        Log.i("InputSetting", "reload");

        int recTempo = player.getRecTempo();
        tempoValueText.setText(Integer.toString(recTempo));
        tempoSeekBar.setProgress(recTempo - CPlayer.TEMPO_BASE);

        int motifLength = player.getMotifLength();
        lengthSpinner.setSelection(motifLength);

        boolean isOn = player.is16thNoteOn();
        sixteenthSwitch.setChecked(isOn);

        updateSummary();
    }
}
