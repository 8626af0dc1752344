/*
 * Shows a dialog for editing the composition settings held by the shared Composer instance, then
 * writes them back and tells the hosting activity when the user confirms. onAttach keeps the host
 * as the listener. onCreateDialog fetches the Composer, inflates the layout, wires the buttons and
 * calls findViews, which copies Composer values into the widgets and attaches their change
 * listeners. The confirm button runs saveSettings, which writes every widget value back and then
 * reports the values to analytics through sendSettingsEvents; it then closes the dialog and calls
 * onComposeConfirmed. The two section check boxes write to the Composer as soon as they are
 * toggled, while all other settings wait for confirm.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;

/**
 * Every widget field and composer are assigned in onCreateDialog, so saveSettings and the button
 * handlers depend on it having run first.
 */
public class ComposeDialogFragment extends DialogFragment {


    // ==================================================================
    // public : method
    // ==================================================================

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement ComposeDialogListener, or the cast below throws
        // ClassCastException when the fragment attaches.
        super.onAttach(activity);
        //
        // 親Act経由で、ComposeDialogListenerを取得
        //
        listener = (ComposeDialogListener)activity;
    }

    /**
     * composer must be assigned before findViews runs, because findViews reads the Composer's
     * values to fill in the widgets.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //
        // Composerをインスタンス取得
        //
        composer = Composer.getInstance();

        //
        // Dialogのレイアウトを読み込む
        //
        final View viewGroup = getActivity().getLayoutInflater()
                .inflate(R.layout.dialog_compose, null);

        //
        // ボタンの設定
        //
        setButtonListeners(viewGroup);

        //
        // 各ViewへのFindとセットアップ
        //
        findViews(viewGroup);

        //
        // Builder
        //
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // No builder buttons are set, so the buttons inside the inflated layout do the confirming
        // and cancelling.
        builder.setView(viewGroup);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        //
        // スクリーン解析
        //
        MyApp.tracker.setScreenName("compose dialog");
    }


    // ==================================================================
    // private : method
    // ==================================================================

    private void setButtonListeners(View viewGroup) {

        //
        // Cancel
        //
        final ImageView buttonCancel = (ImageView)viewGroup.findViewById(R.id.button_compose_cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel skips saveSettings, so spinner, seek bar and fourth-section changes are
                // dropped, but any toggles of the two section check boxes have already been
                // written to composer.useMotifTempo and composer.autoKey and remain.
                onDismiss(getDialog());
            }
        });
        //
        // Confirm
        //
        final Button buttonConfirm = (Button)viewGroup.findViewById(R.id.button_compose_confirm);
        // The order matters: settings are saved before onComposeConfirmed, so the listener reads
        // the updated Composer, and the analytics click event is sent last.
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //
                // ボタンが押されたので設定保存
                //
                saveSettings();
                //
                // ダイアログを閉じる
                //
                onDismiss(getDialog());
                //
                // リスナーへ作曲の確定を通知
                //
                listener.onComposeConfirmed();
                //
                // 解析
                //
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX").setAction("click").setLabel("compose btn").build());
            }
        });
    }

    /**
     * Listeners are attached before the widgets are set from the Composer, so the setChecked and
     * setProgress calls below also run the listeners, which update section visibility and the
     * tempo text.
     */
    private void findViews(View viewGroup) {

        //
        // テンポの初期値セット
        //
        tempo = composer.tempo;

        //
        // First Section
        //
        sectionOneView = viewGroup.findViewById(R.id.section_one);
        sectionOneCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_one);
        // Displays the pending tempo; only the seek bar listener sets its text.
        tempoText = (TextView)viewGroup.findViewById(R.id.textview_tempo_bpm);

        sectionOneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Written straight to the Composer on every toggle, independent of confirm.
                composer.useMotifTempo = b;
                //
                // チェック時は1st区画のViewを Gone にする
                //
                final int visibility = b ? View.GONE : View.VISIBLE;
                // GONE rather than INVISIBLE, so the hidden section also takes up no layout space.
                sectionOneView.setVisibility(visibility);
            }
        });

        // The bar's progress is an offset from 60, not the tempo itself.
        tempoSeekBar = (SeekBar)viewGroup.findViewById(R.id.seekbar_tempo);
        tempoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean b) {
                // Progress is shifted by 60: progress 0 gives tempo 60, and progress 60 gives 120.
                // The value stays in this field until saveSettings copies it to composer.tempo.
                ComposeDialogFragment.this.tempo = progressValue + 60;
                ComposeDialogFragment.this.tempoText.setText(ComposeDialogFragment.this.tempo.toString());
            }

            // Required by the interface; the tempo is already tracked in onProgressChanged.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        //
        // SecondSection
        //
        sectionTwoView = viewGroup.findViewById(R.id.section_two);
        // Kept local because only its own listener needs it. Its state is read through
        // composer.autoKey.
        final CheckBox sectionTwoCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_two);
        // Works the same way as the first section's check box, but for composer.autoKey and
        // sectionTwoView.
        sectionTwoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                composer.autoKey = b;
                // 表示部分の変更
                final int visibility = b ? View.GONE : View.VISIBLE;
                sectionTwoView.setVisibility(visibility);
            }
        });

        //
        // Composerの値を表示に反映 (リスナーが区画とテンポ表示を更新する)
        //
        sectionOneCheckBox.setChecked(composer.useMotifTempo);
        // The inverse of the listener's offset: a stored tempo of 120 sets progress 60. The
        // listener runs only when progress actually changes; a value outside the bar's range is
        // clamped, and the listener then stores the clamped value plus 60.
        tempoSeekBar.setProgress(tempo - 60);
        // Runs after its listener is attached, so checking it hides sectionTwoView.
        sectionTwoCheckBox.setChecked(composer.autoKey);

        //
        // Third Section
        //
        keySpinner = (Spinner)viewGroup.findViewById(R.id.spinner_key);
        motifPartSpinner = (Spinner)viewGroup.findViewById(R.id.spinner_motif_part);
        genreSpinner = (Spinner)viewGroup.findViewById(R.id.spinner_genre);
        conceptSpinner = (Spinner)viewGroup.findViewById(R.id.spinner_concept);
        melodyJumpSeekBar = (SeekBar)viewGroup.findViewById(R.id.seekbar_melody_jump);
        melodyTensionSeekBar = (SeekBar)viewGroup.findViewById(R.id.seekbar_melody_tension);
        melodyChangeSeekBar = (SeekBar)viewGroup.findViewById(R.id.seekbar_melody_change);
        // Composerの値を表示に反映 (ジャンルはコードから位置へ戻す)
        keySpinner.setSelection(composer.key);
        // Motif part and key spinner positions equal the Composer codes directly, and saveSettings
        // stores them back unchanged.
        motifPartSpinner.setSelection(composer.motifPart);
        // Genre codes do not follow spinner order, so the loop searches for the first position
        // whose mapped code matches. Code 11 selects position 3. Code 7 first matches position 8
        // (the default branch). A code that no position produces, such as 8, leaves the current
        // selection as it is.
        for (int i = 0; i < genreSpinner.getCount(); i++) {
            if (mapSpinnerToCode(i) == composer.genre) {
                genreSpinner.setSelection(i);
                break;
            }
        }
        // Concept is stored 1-based and spinner positions are 0-based: concept 1 selects position
        // 0, and saveSettings adds the 1 back.
        conceptSpinner.setSelection(composer.concept - 1);
        // The cast truncates any fractional part; saveSettings writes back the integer progress.
        melodyJumpSeekBar.setProgress((int) composer.melodyJump);
        melodyTensionSeekBar.setProgress((int) composer.melodyTension);
        melodyChangeSeekBar.setProgress((int) composer.melodyChange);

        //
        // Fourth Section
        //
        motifLockCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_motif_lock);
        obbligato1ACheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato1_a);
        obbligato1BCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato1_b);
        obbligato1CCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato1_c);
        obbligato1FugaCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato1_fuga);
        obbligato1VariationCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato1_variation);
        obbligato2ACheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato2_a);
        obbligato2BCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato2_b);
        obbligato2CCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato2_c);
        obbligato2FugaCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato2_fuga);
        obbligato2VariationCheckBox = (CheckBox)viewGroup.findViewById(R.id.checkbox_obbligato2_variation);
        // These flags are ints, and only exactly 1 shows as checked. A stored 2 loads unchecked
        // and is saved back as 0, because saveSettings writes only 1 or 0.
        motifLockCheckBox.setChecked(composer.motifLock == 1);
        obbligato1ACheckBox.setChecked(composer.primaryObbligato.partA == 1);
        obbligato1BCheckBox.setChecked(composer.primaryObbligato.partB == 1);
        obbligato1CCheckBox.setChecked(composer.primaryObbligato.partC == 1);
        obbligato1FugaCheckBox.setChecked(composer.primaryObbligato.fuga == 1);
        obbligato1VariationCheckBox.setChecked(composer.primaryObbligato.variation == 1);
        obbligato2ACheckBox.setChecked(composer.secondaryObbligato.partA == 1);
        obbligato2BCheckBox.setChecked(composer.secondaryObbligato.partB == 1);
        obbligato2CCheckBox.setChecked(composer.secondaryObbligato.partC == 1);
        obbligato2FugaCheckBox.setChecked(composer.secondaryObbligato.fuga == 1);
        obbligato2VariationCheckBox.setChecked(composer.secondaryObbligato.variation == 1);
    }

    /**
     * Does not touch useMotifTempo or autoKey, because their listeners have already written them.
     * The tempo comes from the field the seek bar listener keeps, not from the bar itself.
     */
    final void saveSettings() {

        //
        // First Section
        //
        composer.tempo = tempo;
        //
        // Third Section
        //
        composer.key = keySpinner.getSelectedItemPosition();
        composer.motifPart = motifPartSpinner.getSelectedItemPosition();
        // Turns the spinner position into a genre code; an unselected spinner reports -1, which
        // maps to the default code 7.
        composer.genre = mapSpinnerToCode(genreSpinner.getSelectedItemPosition());
        // Restores the 1-based concept value that findViews offset by one.
        composer.concept = conceptSpinner.getSelectedItemPosition() + 1;
        composer.melodyJump = melodyJumpSeekBar.getProgress();
        composer.melodyTension = melodyTensionSeekBar.getProgress();
        composer.melodyChange = melodyChangeSeekBar.getProgress();
        //
        // Fourth Section
        //
        composer.motifLock = motifLockCheckBox.isChecked() ? 1 : 0;
        // Each check box becomes 1 or 0, matching the "== 1" test findViews uses when loading.
        composer.primaryObbligato.partA = obbligato1ACheckBox.isChecked() ? 1 : 0;
        composer.primaryObbligato.partB = obbligato1BCheckBox.isChecked() ? 1 : 0;
        composer.primaryObbligato.partC = obbligato1CCheckBox.isChecked() ? 1 : 0;
        composer.primaryObbligato.fuga = obbligato1FugaCheckBox.isChecked() ? 1 : 0;
        composer.primaryObbligato.variation = obbligato1VariationCheckBox.isChecked() ? 1 : 0;
        composer.secondaryObbligato.partA = obbligato2ACheckBox.isChecked() ? 1 : 0;
        composer.secondaryObbligato.partB = obbligato2BCheckBox.isChecked() ? 1 : 0;
        composer.secondaryObbligato.partC = obbligato2CCheckBox.isChecked() ? 1 : 0;
        composer.secondaryObbligato.fuga = obbligato2FugaCheckBox.isChecked() ? 1 : 0;
        composer.secondaryObbligato.variation = obbligato2VariationCheckBox.isChecked() ? 1 : 0;

        //
        // Google Analytics
        //
        sendSettingsEvents();
    }

    // ジャンルSpinnerの位置をComposerのコードへ変換する
    private int mapSpinnerToCode(int selectedItemPosition) {
        // 7 is returned for position 8, for -1 and for any position not listed below.
        int genre = 7;
        switch (selectedItemPosition) {
            case 0:
                genre = 1;
                break;
            case 1:
                genre = 2;
                break;
            case 2:
                genre = 3;
                break;
            case 3:
                // Position 3 maps to 11 and position 5 to 10, so codes and positions are out of
                // order; findViews inverts this with a search, not arithmetic.
                genre = 11;
                break;
            case 4:
                genre = 4;
                break;
            case 5:
                genre = 10;
                break;
            case 6:
                genre = 5;
                break;
            case 7:
                genre = 6;
                break;
            // Position 9 has its own case, but position 8 falls to the default of 7.
            case 9:
                genre = 9;
                break;
            default:
                break;
        }
        return genre;
    }

    /**
     * Sends nineteen events in category "VALUE" with action "compose". Tempo and the three melody
     * values go in the event value; spinner choices and flags go into the label text. It runs
     * after the Composer fields are written, so it reports the saved values.
     */
    private void sendSettingsEvents() {
        //
        // テンポ設定をGoogleに送信
        //
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE")
                .setAction("compose")
                .setLabel("compose setting tempo")
                .setValue(composer.tempo).build()
        );
        //
        // キー設定をGoogleに送信
        //
        String label;
        // Uses the spinner's displayed item, not its position, so each adapter must hold Strings
        // or this cast throws ClassCastException.
        label = "compose setting key " + (String)keySpinner.getSelectedItem();
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        //
        // モチーフパートをGoogleに送信
        //
        label = "compose setting motif part " + (String)motifPartSpinner.getSelectedItem();
        // Motif part is reported by its displayed text, like the key above.
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        //
        // ジャンル設定をGoogleに送信
        //
        label = "compose setting genre " + (String)genreSpinner.getSelectedItem();
        // Genre is reported by its displayed text rather than by its mapped code.
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        //
        // コンセプトをGoogleに送信
        //
        label = "compose setting concept " + (String)conceptSpinner.getSelectedItem();
        // Concept is reported by its displayed text rather than by the 1-based value saved to the
        // Composer.
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        //
        // メロディ動きをGoogleに送信
        //
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose")
                .setLabel("compose setting melody jump").setValue(composer.melodyJump).build()
        );
        //
        // メロディ熱さをGoogleに送信
        //
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose")
                .setLabel("compose setting melody tension").setValue(composer.melodyTension).build()
        );
        //
        // メロディ変化をGoogleに送信
        //
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose")
                .setLabel("compose setting melody change").setValue(composer.melodyChange).build()
        );
        //
        // モチーフロック設定をGoogleに送信
        //
        label = composer.motifLock == 1 ? "固定する" : "固定しない";
        // One of two fixed phrases is chosen by whether motifLock equals 1, the same test used
        // when loading the check box.
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose")
                .setLabel("compose setting motif select lock " + label).build()
        );

        //
        // オブリガート1・2の設定をGoogleに送信
        //
        String obbligato1A = "あり";
        // Each word starts as the "present" word and is swapped for the "absent" word below when
        // its flag is not exactly 1.
        String obbligato1B = "あり";
        String obbligato1C = "あり";
        String obbligato1Fuga = "あり";
        String obbligato1Variation = "あり";
        String obbligato2A = "あり";
        String obbligato2B = "あり";
        String obbligato2C = "あり";
        String obbligato2Fuga = "あり";
        String obbligato2Variation = "あり";
        if (composer.primaryObbligato.partA != 1) {
            obbligato1A = "なし";
        }
        if (composer.primaryObbligato.partB != 1) {
            obbligato1B = "なし";
        }
        if (composer.primaryObbligato.partC != 1) {
            obbligato1C = "なし";
        }
        if (composer.primaryObbligato.fuga != 1) {
            obbligato1Fuga = "なし";
        }
        if (composer.primaryObbligato.variation != 1) {
            obbligato1Variation= "なし";
        }
        if (composer.secondaryObbligato.partA != 1) {
            obbligato2A = "なし";
        }
        if (composer.secondaryObbligato.partB != 1) {
            obbligato2B = "なし";
        }
        if (composer.secondaryObbligato.partC != 1) {
            obbligato2C = "なし";
        }
        if (composer.secondaryObbligato.fuga != 1) {
            obbligato2Fuga = "なし";
        }
        if (composer.secondaryObbligato.variation != 1) {
            obbligato2Variation = "なし";
        }

        // Ten events follow, one per obbligato flag, differing only in their labels.
        label = "compose setting obbligato1 A " + obbligato1A;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato1 B " + obbligato1B;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato1 C " + obbligato1C;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato1 fuga " + obbligato1Fuga;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato1 variation " + obbligato1Variation;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato2 A " + obbligato2A;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato2 B " + obbligato2B;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato2 C " + obbligato2C;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato2 fuga " + obbligato2Fuga;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
        label = "compose setting obbligato2 variation " + obbligato2Variation;
        MyApp.tracker.send(new HitBuilders.EventBuilder()
                .setCategory("VALUE").setAction("compose").setLabel(label).build()
        );
    }


    // ==================================================================
    // public : interface
    // ==================================================================

    public interface ComposeDialogListener {
        /**
         * Called by the confirm button only after saveSettings and the close, so the implementer
         * sees the updated Composer.
         */
        void onComposeConfirmed();
    }


    // ==================================================================
    // variable
    // ==================================================================

    Integer tempo;

    /**
     * The shared Composer from onCreateDialog; it stays null until then.
     */
    Composer composer;
    /**
     * The host activity, cast in onAttach.
     */
    ComposeDialogListener listener;

    // Sections
    View sectionOneView;
    /**
     * Hidden while composer.autoKey is checked, shown otherwise.
     */
    View sectionTwoView;

    // First Section
    private CheckBox sectionOneCheckBox;
    /**
     * Package-private; updated only by the tempo seek bar listener.
     */
    TextView tempoText;
    private SeekBar tempoSeekBar;
    // Second Section: its check box is a local of findViews
    // Third Section
    private Spinner keySpinner;
    /**
     * Key and motif part positions store directly; concept stores position plus 1; genre goes
     * through mapSpinnerToCode.
     */
    private Spinner motifPartSpinner;
    private Spinner genreSpinner;
    private Spinner conceptSpinner;
    /**
     * The three melody bars store their progress directly into the matching Composer fields.
     */
    private SeekBar melodyJumpSeekBar;
    private SeekBar melodyTensionSeekBar;
    private SeekBar melodyChangeSeekBar;
    // Fourth Section
    private CheckBox motifLockCheckBox;
    /**
     * The first five obbligato check boxes map to composer.primaryObbligato fields.
     */
    private CheckBox obbligato1ACheckBox;
    private CheckBox obbligato1BCheckBox;
    private CheckBox obbligato1CCheckBox;
    private CheckBox obbligato1FugaCheckBox;
    private CheckBox obbligato1VariationCheckBox;
    /**
     * These five map to composer.secondaryObbligato fields in the same order.
     */
    private CheckBox obbligato2ACheckBox;
    private CheckBox obbligato2BCheckBox;
    private CheckBox obbligato2CCheckBox;
    private CheckBox obbligato2FugaCheckBox;
    private CheckBox obbligato2VariationCheckBox;
}
