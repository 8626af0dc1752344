/*
 * Runs the compose tab: it hosts a keyboard and a microphone input fragment in one container and
 * switches between them, starts recording through CPlayer in keyboard mode or MotifRecorder in mic
 * mode, and shows elapsed and remaining time while recording. When a recording finishes, a Motif
 * is stored in the Composer singleton and the host activity is told the motif is ready. inputMode
 * is shared state: it picks the recording source for both the record button and updateRecTime.
 * totalTime is written by showTotalTime and read by updateRecTime, so showTotalTime must run
 * first. Settings changes from InputSettingView come back through the listener methods at the end
 * and redraw the time display.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.dradania.emiapp.chordanacomposer.MainTabActivity;
import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.motif.Motif;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.player.MotifRecorder;

/**
 * 作曲タブ用Fragment
 */
public class ComposeFragment extends Fragment implements InputSettingView.OnSettingValueChangedListener {
    /**
     * Inflated in onCreateView; setInputMode and the layout helpers look up the sliders and frames
     * through it, so they need onCreateView to have run.
     */
    View rootView;

    /**
     * Both singletons are fetched in onCreateView. recorder serves mic mode; player serves
     * keyboard mode and also holds the tempo, motif length and 16th-note settings that the time
     * display reads.
     */
    MotifRecorder recorder;
    CPlayer player;

    /**
     * Receives the finished Motif from RecFinishListener; it is the only place the recording is
     * handed on.
     */
    private Composer composer;

    // 入力モードタブ
    ImageButton keyboardTabButton;
    ImageButton micTabButton;

    // 録音ボタン
    ImageButton recordButton;

    // マイク入力用・キーボード入力用のFragment
    private MicInputFragment micInputFragment;
    /**
     * Created in onCreate so that they exist before onCreateView adds them and wires the sliders
     * to them.
     */
    private KeyboardInputFragment keyboardInputFragment;

    // 入力方法設定View
    InputSettingView inputSettingView;

    // 現在の入力方式をあらわす（0：マイク入力モード、1：キーボード入力モード）
    int inputMode;

    /** 親アクティビティへのコールバック受けとりリスナー */
    ComposeFragmentListener listener;

    //MOTIF時間表示用のときに使う
    private Handler handler;
    /**
     * Non-null only between startSliderTimer and stopSliderTimer; the null check in
     * stopSliderTimer relies on this.
     */
    private Timer sliderTimer;
    private SliderTimerTask sliderTimerTask;
    /**
     * Length of the motif in seconds. It is null until showTotalTime first runs, and updateRecTime
     * unboxes it when computing the remaining time.
     */
    private Double totalTime;

    /**
     * @return このフラグメントの新しいインスタンス
     */
    public static ComposeFragment newInstance() {
        // The arguments bundle is empty, so nothing is read back from it.
        ComposeFragment fragment = new ComposeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created on the thread that calls onCreate. Timer ticks and recording callbacks post
        // through it so that view changes run on that thread.
        handler = new Handler();

        // マイク入力とキーボード入力の画面のインスタンス
        micInputFragment = new MicInputFragment();
        // Both children are built at once and kept for the fragment's life; switching modes only
        // hides one and shows the other.
        keyboardInputFragment = new KeyboardInputFragment();

        // とりあえず最初はキーボード入力モードにする(0：マイク入力モード、1：キーボード入力モード)
        inputMode = 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_compose, container, false);
        // The listener fires on the first draw, which comes after this method and onViewCreated
        // have assigned inputSettingView and recordButton, which it uses.
        registerPreDrawListener();

        // 作曲周りのデータを参照するためのインスタンス取得
        composer = Composer.getInstance();

        player = CPlayer.getInstance();
        recorder = MotifRecorder.getInstance();

        // ============= タブ関係ここから =================

        // 入力モードタブ
        keyboardTabButton = (ImageButton) rootView.findViewById(R.id.compose_tab_keyboard);
        // This matches the inputMode of 1 set in onCreate, so the tab state and the shown fragment
        // agree from the start.
        keyboardTabButton.setSelected(true); // とりあえず最初はタッチ入力タブを選択状態にしておく
        keyboardTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 設定ダイアログを閉じる
                inputSettingView.collapse();

                // Tapping the tab that is already selected changes nothing, so no extra
                // transaction or tracking event is sent.
                if(!keyboardTabButton.isSelected()) {
                    // タッチ入力モードタブを選択状態にする
                    keyboardTabButton.setSelected(true);
                    micTabButton.setSelected(false);

                    // 現在の入力モードを選択した入力モードに変える
                    int nextInputMode = 1;
                    setInputMode(nextInputMode);
                }
            }
        });

        micTabButton = (ImageButton) rootView.findViewById(R.id.compose_tab_microphone);
        micTabButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 設定ダイアログを閉じる
                inputSettingView.collapse();

                if(!micTabButton.isSelected()) {
                    // マイク入力モードタブを選択状態にする
                    keyboardTabButton.setSelected(false);
                    micTabButton.setSelected(true);

                    // 現在の入力モードを選択した入力モードに変える
                    int nextInputMode = 0;
                    setInputMode(nextInputMode);
                }
            }
        });

        // Both children are added to the same container and stay attached; setInputMode decides
        // which one is visible.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.add(R.id.compose_input_view, micInputFragment);
        transaction.add(R.id.compose_input_view, keyboardInputFragment);
        // This commit is queued ahead of the one in setInputMode below, so hide and show act on
        // fragments that have already been added.
        transaction.commit();

        // inputSettingView is not assigned until further down, which is why setInputMode wraps
        // collapse in a NullPointerException catch.
        setInputMode(inputMode);

        // キーボード上下スライダのリスナ
        KeyboardPositionSlider keyboardPositionSlider = (KeyboardPositionSlider) rootView.findViewById(R.id.compose_keyboard_vertical_slider);
        // The keyboard fragment moves the keyboard in response to this slider; the mic fragment
        // below takes the mode slider the same way.
        keyboardPositionSlider.setKeyboardPositionSliderListener(keyboardInputFragment);

        //マイク入力モードスライダのリスナ
        MicInputModeSlider micInputModeSlider = (MicInputModeSlider) rootView.findViewById(R.id.compose_mic_input_vertical_slider);
        micInputModeSlider.setMicInputModeListener(micInputFragment);

        // ====================== 入力方法設定 ==========================

        inputSettingView = (InputSettingView) rootView.findViewById(R.id.compose_tab_input_setting_view);
        // Tempo, length, 16th-note and expand changes arrive in the four overrides at the end of
        // this class.
        inputSettingView.setSettingValueChangedListener(this);

        // 入力方法設定(編集)ボタン
        rootView.findViewById(R.id.compose_tab_input_setting_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // 設定ダイアログを閉じる
                inputSettingView.collapse();
            }
        });

        return rootView;
    }
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement ComposeFragmentListener. If it does not, the cast failure is
            // rethrown with the activity's description in the message.
            listener = (ComposeFragmentListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement MotifInputtedListener");
        }
    }

    private void registerPreDrawListener() {
        // Registered once per view; the listener removes itself on its first call.
        rootView.getViewTreeObserver().addOnPreDrawListener(new ComposeOnPreDrawListener());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // ============ 録音ボタン ================

        recordButton = (ImageButton) view.findViewById(R.id.compose_record_button);
        // One instance serves every click and both recording sources, since it implements both
        // finish interfaces.
        final RecFinishListener recFinishListener = new RecFinishListener();
        recordButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v)  {
                // 設定ダイアログを閉じる
                inputSettingView.collapse();

                // クリックしたタイミングですべて更新する
                refreshAll();

                // In mic mode the permission check comes first. If it fails, the click returns
                // before any recording call, button change or tracking event.
                if(inputMode == 0) {
                    if (!(((MainTabActivity) getActivity()).checkPermissions())) return; // パーミッションを確認して、動的に増やす

                    MicInputModeSlider micInputModeSlider = (MicInputModeSlider) rootView.findViewById(R.id.compose_mic_input_vertical_slider);

                    // マイク入力モードスライダから値を取得
                    int micInputMode = micInputModeSlider.getInputMode();

                    // 取得した値をRecorderに設定
                    recorder.soundType = micInputMode;

                    // 録音開始
                    recorder.startRec(recFinishListener);
                } else {
                    // The recording call is made on every click, whether or not the button is
                    // selected; the selected state below only drives the UI and the timer.
                    player.startRecMotif(recFinishListener);
                }

                // An unselected button means recording is starting: start the timer, lock controls
                // and report false. A selected button means it is stopping: the reverse steps,
                // plus resetting the time display.
                if(!recordButton.isSelected()) {
                    // スライダーのタイマーを立ち上げる
                    startSliderTimer();

                    // 録音中状態にする
                    recordButton.setSelected(true);

                    // 録音中にならないようにしたい設定を無効化
                    setControlsEnabled(false);

                    // 親のアクティビティに報告（戻るボタン禁止にするため）
                    ComposeFragment.this.listener.onRecordingStateChanged(false);
                }
                else {
                    // スライダーのタイマーを止める
                    stopSliderTimer();

                    // Puts the elapsed display back to 00.00 and the remaining display and seek
                    // bar back to the full length.
                    showTotalTime();

                    // 録音中状態を解除
                    recordButton.setSelected(false);

                    // 録音中に無効化した設定を有効化
                    setControlsEnabled(true);

                    // 親のアクティビティに報告（戻るボタン禁止解除のため）
                    ComposeFragment.this.listener.onRecordingStateChanged(true);
                }

                // 3,  tracker にトラッキング情報送信
                String paramMotifInputType;
                if(inputMode==0) { // モードが録音（マイク）入力のとき
                    paramMotifInputType = "rec motif input "+"Mic";
                } else { // モードがキーボード入力のとき
                    paramMotifInputType = "rec motif input "+"Keyboard";
                }
                // The label depends on inputMode at the time of the click, so the mic or keyboard
                // variant is sent.
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("record")
                        .setLabel(paramMotifInputType)
                        .build());


                // 2, Spinnerの動作をtrackerに送信(Motif小節)
                String[] motifLength = getResources().getStringArray(R.array.compose_motif_length_nums);
                // Used as an index into the string array. After resetPlayer sets it to 1, the
                // label uses the array's second entry.
                int motifIndex = player.getMotifLength(); //インデックスが取得される
                String paramMotifLengthType = "setting motif length "+ motifLength[motifIndex];
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("touch spinner")
                        .setLabel(paramMotifLengthType)
                        .build());


                // 2, SeekBarの動作をtrackerに送信(MotifTempo)
                int motifTempo = player.getRecTempo();
                String paramMotifTempoType = "setting motif tempo";
                // The tempo goes in as the numeric event value, not in the label.
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("touch seek bar")
                        .setLabel(paramMotifTempoType)
                        .setValue(motifTempo)
                        .build());

                // 2, Switchの動作をtrackerに送信(Motif音符機能16分)
                boolean useMotifNote16Thflg = player.is16thNoteOn();
                String paramMotifNote16ThFlgType;
                if(useMotifNote16Thflg) {
                    paramMotifNote16ThFlgType = "setting music note16 "+"ON";
                } else {
                    paramMotifNote16ThFlgType = "setting music note16 "+"OFF";
                }
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("touch switch")
                        .setLabel(paramMotifNote16ThFlgType)
                        .build());


                // 1, ボタンのクリック自体をtrackerに送信
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                        // 「パラメタが入るならLabelとValueどちらがいいんだっけ」
                        .setLabel("motif rec btn")
                        .build());

            }});
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The elapsed-time updates touch the views: they end with them, those already posted too.
        stopSliderTimer();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private class ComposeOnPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
        @Override
        public boolean onPreDraw() {
            // Logs the runtime class of this listener.
            Log.i("vto", "class" + String.valueOf(getClass()));
            // 再描画の不要な二度目以降のコールを防ぐ
            rootView.getViewTreeObserver().removeOnPreDrawListener(this);

            // 初期表示時にinputSettingView(入力方法設定用のView)が表示されてしまうため、あらかじめ隠しておく
            inputSettingView.collapse();

            // Recorderの設定を変更する（前回値のリセット）
            resetPlayer();

            // 画面中の時間表示など配置し直した時の関連処理をすべてまとめて呼び出す
            refreshAll();
            // Returning true lets this first frame draw.
            return true;
        }
    }

    /**
     * Restores the defaults on first draw: tempo 107 for both player and recorder, motif length
     * index 1, 16th notes off. If any setter throws, the rest are skipped and only a log line is
     * written.
     */
    public void resetPlayer () {
        try {
            player.setRecTempo(107);
            player.setMotifLength(1);
            player.set16thNoteOn(false);
            recorder.setRecTempo(107);
        } catch (Exception e){
            Log.e("reset","player");
        }
    }


    /**
     * 録音終了時のリスナー
     */
    class RecFinishListener implements CPlayer.MotifInputFinishListener, MotifRecorder.MotifRecFinishListener {
        /**
         * Private, so only this fragment creates it, in onViewCreated.
         */
        private RecFinishListener() {
        }

        /**
         * Keyboard recordings become Motif 0. Composer and listener are called on the calling
         * thread, while the view changes are posted through handler.
         */
        @Override
        public void onMotifInputFinished() {
            // Motif ID 0 として設定
            Motif motif = new Motif(0);
            ComposeFragment.this.composer.motif = motif;

            // 次画面に移行
            ComposeFragment.this.listener.onMotifReady();

            // スライダ停止
            stopSliderTimer();

            // 録音ボタン選択解除 + 設定有効化
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 録音中状態を解除
                    recordButton.setSelected(false);
                    // Resets the display to the full length after the recording, the same way the
                    // stop branch of the record click does.
                    showTotalTime();
                    // 録音中に無効化した設定を有効化
                    setControlsEnabled(true);
                    // 親のアクティビティに報告（戻るボタン禁止解除のため）
                    listener.onRecordingStateChanged(true);
                }
            });
        }

        /**
         * Mic recordings get 10 plus the recorder's soundType, which the mode slider set at record
         * start; soundType 2 gives Motif(12).
         */
        @Override
        public void onRecFinished() {
            // 録音データを引き渡す
            Motif motif = new Motif(10+recorder.soundType);
            ComposeFragment.this.composer.motif = motif;

            // 次画面に移行
            ComposeFragment.this.listener.onMotifReady();

            // スライダ停止
            stopSliderTimer();

            // 録音ボタン選択解除 + 設定有効化
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 録音中状態を解除
                    recordButton.setSelected(false);
                    showTotalTime();
                    // 録音中に無効化した設定を有効化
                    setControlsEnabled(true);
                    // 親のアクティビティに報告（戻るボタン禁止解除のため）
                    listener.onRecordingStateChanged(true);
                }
            });
        }
    }


    /**
     * 親画面への受け渡しのためのインターフェイス
     */
    public interface ComposeFragmentListener {
        //録音中かどうかが変更された（終了で true 開始で false）
        public void onRecordingStateChanged(boolean isRecordingFinish);
        //モチーフのリード終了
        public void onMotifReady();
    }
    /*
    *モチーフの演奏時間表示用
     */
    class SliderTimerTask extends TimerTask {
        /**
         * Runs on the Timer's thread. Views may only be touched on the UI thread, so the update is
         * posted through handler.
         */
        @Override
        public void run() {
            // ここに定周期で実行したい処理を記述します
            handler.post( new Runnable() {
                public void run() {
                    updateRecTime();
                }
            });
        }
    }


    //for Motif Time Setting
    final void showTotalTime() {
        //経過時間表示
        TextView tv = (TextView) this.getActivity().findViewById(R.id.compose_rec_time_left);
        // Elapsed time always restarts at zero here.
        String st = "00.00";
        tv.setText(st);

        //残り時間表示
        tv = (TextView) this.getActivity().findViewById(R.id.compose_rec_time_right);
        // Total seconds equal 240 times the measure count divided by the record tempo. For
        // example, with 1 measure at tempo 120: 240 / 120 = 2.0 seconds.
        Double time = 240.0 * player.getMotifMeasure();
        Double sec = time / player.getRecTempo();
        totalTime = sec;
        // %05.2f zero-pads to five characters with two decimals, so 2.0 shows as -02.00.
        st = String.format("-%05.2f", sec);
        tv.setText(st);

        //SeekBar
        SeekBar sb = (SeekBar) this.getActivity().findViewById(R.id.compose_rec_seekbar);
        // The seek bar counts hundredths of a second, truncated by the int cast: 2.0 seconds gives
        // a max of 200.
        sb.setMax((int) (sec * 100));
        sb.setProgress(0);
    }
    final void updateRecTime() {
        // モードがキーボード入力のとき
        // モードが録音（マイク）入力のとき
        Double sec;
        // inputMode 1 reads the keyboard player's clock; any other value reads the mic recorder's.
        if (inputMode == 1) {
            sec = player.getRecCurrentTime();
        } else {
            sec = recorder.getRecCurrentTime();
        }

        TextView tv = (TextView) this.getActivity().findViewById(R.id.compose_rec_time_left);
        String st = String.format("%05.2f", sec);
        tv.setText(st);

        tv = (TextView) this.getActivity().findViewById(R.id.compose_rec_time_right);
        // Remaining time is totalTime minus elapsed. With totalTime 2.0 and 0.5 elapsed, this
        // shows -01.50.
        st = String.format("-%05.2f", totalTime-sec);
        tv.setText(st);

        SeekBar sb = (SeekBar) this.getActivity().findViewById(R.id.compose_rec_seekbar);
        // Same hundredths scale as the max set in showTotalTime, so the bar fills as elapsed time
        // nears totalTime.
        sb.setProgress((int) (sec * 100));
    }
    //タイマーを開始（0.03秒毎に対処）
    final void startSliderTimer() {
        sliderTimer = new Timer();
        sliderTimerTask = new SliderTimerTask();
        // First tick without delay, then every 30 ms. Each call builds a fresh Timer and task.
        sliderTimer.schedule(sliderTimerTask, 0, 30);
    }
    //タイマーをストップ
    final void stopSliderTimer() {
        // Both the record click and the finish callbacks call this, so a second call finds null
        // and does nothing.
        if(sliderTimer != null) {
            // Cancelling stops future ticks, but runnables already posted to handler still run;
            // onDestroyView clears those.
            sliderTimer.cancel();
            sliderTimer = null;
        }
    }

    /**
     * 入力モードを設定します
     * @param newInputMode 参考 {@link jp.co.dradania.emiapp.chordanacomposer.compose.ComposeFragment#inputMode}
     */
    public void setInputMode(final int newInputMode) {
        // Each call opens its own transaction, which is committed at the end even when inputMode
        // matches no case.
        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        inputMode = newInputMode; // 入力モードを更新

        switch(inputMode) {
            // Mic mode hides only the keyboard slider; the mic slider's visibility is left as it
            // was.
            case 0:
                // キーボードの表示を隠す
                transaction.hide(keyboardInputFragment);
                // マイク入力関係の画面を表示
                transaction.show(micInputFragment);

                // タッチキーボードの上下スライダを無効化
                ((KeyboardPositionSlider) rootView.findViewById(R.id.compose_keyboard_vertical_slider)).setVisibility(View.INVISIBLE);

                // 設定ダイアログを閉じる
                try {
                    inputSettingView.collapse();
                } catch (NullPointerException e) {
                    Log.e("No","InputSettingView");
                }

                // ################### トラッキング ####################

                // 1, ボタンのクリック自体をtrackerに送信
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                                // 「パラメタが入るならLabelとValueどちらがいいんだっけ」
                        .setLabel("mic input tab")
                        .build());

                break;

            // Keyboard mode hides the mic slider but does not make the keyboard slider visible
            // again.
            case 1:
                // マイク入力関係の画面を隠す
                transaction.hide(micInputFragment);
                // タッチKB関係の画面を表示
                transaction.show(keyboardInputFragment);

                // 設定ダイアログを閉じる
                try {
                    inputSettingView.collapse();
                } catch (NullPointerException e) {
                    Log.e("No","InputSettingView");
                }

                // マイク入力モードの上下スライダを無効化
                ((MicInputModeSlider) rootView.findViewById(R.id.compose_mic_input_vertical_slider)).setVisibility(View.INVISIBLE);
                // ################### トラッキング ####################

                // 1, ボタンのクリック自体をtrackerに送信
                MyApp.tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("UX")
                        .setAction("click")
                                // 「パラメタが入るならLabelとValueどちらがいいんだっけ」
                        .setLabel("keyboard input tab")
                        .build());

                break;
            // An unknown mode is still stored in inputMode, and an empty transaction is committed.
            default:
                // do nothing
                break;
        }

        transaction.commit();
    }

    /**
     * 録音設定項目や可変領域の描画クラスをFILLサイズ設定させます。
     */
    private void applyFillLayout() {
        // タブの横メニューを表示させない（FILL_PARENT）
        ((LinearLayout)rootView.findViewById(R.id.compose_tab_menu_host)).setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // 入力領域を全体に広げる
        ((FrameLayout) rootView.findViewById(R.id.compose_input_frame)).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // スライダも見づらくなるので非表示
        KeyboardPositionSlider keyboardPositionSlider = (KeyboardPositionSlider) rootView.findViewById(R.id.compose_keyboard_vertical_slider);
        MicInputModeSlider micInputModeSlider = (MicInputModeSlider) rootView.findViewById(R.id.compose_mic_input_vertical_slider);
        // Both sliders are hidden whatever the mode while the settings view is expanded.
        keyboardPositionSlider.setVisibility(View.INVISIBLE);
        micInputModeSlider.setVisibility(View.INVISIBLE);
    }

    /**
     * 録音設定項目や可変領域の描画クラスをWRAPサイズ設定させます。
     */
    private void applyWrapLayout() {
        // タブの表示（WRAP_CONTENT）
        ((LinearLayout)rootView.findViewById(R.id.compose_tab_menu_host)).setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 横間隔の調整（WRAP_CONTENT）
        ((FrameLayout) rootView.findViewById(R.id.compose_input_frame)).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // スライダの表示
        KeyboardPositionSlider keyboardPositionSlider = (KeyboardPositionSlider) rootView.findViewById(R.id.compose_keyboard_vertical_slider);
        // Only the current mode's slider is made visible; the other one stays as setInputMode left
        // it.
        MicInputModeSlider micInputModeSlider = (MicInputModeSlider) rootView.findViewById(R.id.compose_mic_input_vertical_slider);

        // 入力方法に合わせたスライダの表示・非表示
        // マイクなら，入力方式変更のインターフェースを，キーボードなら演奏ポジション変更のインターフェースを表示します
        if(inputMode == 0) {
            micInputModeSlider.setVisibility(View.VISIBLE);
        } else {
            keyboardPositionSlider.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 作曲処理に関わる、作成済みモチーフの設定に関わる数値登録設定の有効・無効を切り替えます
     * @param ctrlsEnable 有効化(true)/無効化(false)
     */
    private void setControlsEnabled(boolean ctrlsEnable) {

        // タブ
        keyboardTabButton.setEnabled(ctrlsEnable);
        // The tabs are locked while recording, so inputMode cannot change under a running
        // recording.
        micTabButton.setEnabled(ctrlsEnable);

        // マイク入力用スライダの方式選択
        micInputFragment.setSliderEnabled(ctrlsEnable);

        // 録音設定
        getActivity().findViewById(R.id.main_setting_button).setEnabled(ctrlsEnable);
    }

    /** 入力方法設定の表示と時間表示を更新します */
    public void refreshAll(){
        // showTotalTime must run before updateRecTime so that totalTime is set when the remaining
        // time is computed.
        inputSettingView.refresh();

        showTotalTime();

        updateRecTime();

    }

    @Override
    public void onExpandedChanged(boolean expanded) {
        // Expanding the settings fills the screen and hides the sliders; collapsing restores the
        // wrap sizes and the current mode's slider.
        if(expanded) {
            applyFillLayout();
        }else {
            applyWrapLayout();
        }
    }

    @Override
    public void onTempoChanged(int value) {
        // The total is recomputed from the new player settings first, then elapsed and remaining
        // are redrawn against it.
        showTotalTime();
        updateRecTime();
    }

    @Override
    public void onMotifLengthChanged(int value) {
        showTotalTime();
        updateRecTime();
    }

    @Override
    public void onSixteenthChanged(boolean enabled) {
        showTotalTime();
        updateRecTime();
    }
}
