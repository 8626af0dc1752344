/*
 * A bottom-anchored settings panel with a tempo slider and a rotate slider. The tempo slider's
 * progress is the tempo minus CPlayer.TEMPO_BASE. Each change is applied to the shared CPlayer,
 * reported to the listener and logged to analytics. The rotate slider only mirrors its value into
 * a text view. setHidePanel and setListener must be called before the view is created and before
 * the first tempo change, respectively.
 */
package jp.co.dradania.emiapp.chordanacomposer.edit;

import android.app.Fragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;

public class EditSettingFragment extends Fragment{
	CPlayer player;
	private boolean hidePanel = false;
	
	/** リスナー */
	OnEditSettingListener listener;
	public void setListener(OnEditSettingListener listener){ this.listener = listener; }
	/**
	 * The value is only read in onCreateView, so a later call has no effect on a view that already
	 * exists.
	 */
	public void setHidePanel(boolean hide){ hidePanel = hide; }
	public static interface OnEditSettingListener{
		/* テンポ変更時 */
		void onTempoChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The player is fetched in onCreate so that onCreateView can read the current tempo from
		// it.
		player = CPlayer.getInstance();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_setting, container,false);
		
		//画面下に表示させたい(※レイアウト由来)
		view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		
		//テンポ設定 (シークバーの0がテンポ40)
		((TextView)view.findViewById(R.id.tempo_text)).setText(""+player.getPlayTempo());
		SeekBar seekBar = (SeekBar)view.findViewById(R.id.tempo_gauge);
		// The initial progress is set before the listener is attached, so it doesn't trigger a
		// tempo change, a listener call or an analytics event. For example, a tempo of TEMPO_BASE
		// + 80 shows as progress 80.
		seekBar.setProgress(player.getPlayTempo()-CPlayer.TEMPO_BASE);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
			public void onStartTrackingTouch(SeekBar seekBar) {/*nothing*/}
			public void onStopTrackingTouch(SeekBar seekBar) {/*nothing*/}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// fromUser isn't checked, so programmatic progress changes also change the
				// player's tempo and notify the listener.
				int tempoVal = progress + CPlayer.TEMPO_BASE;
				((TextView)getActivity().findViewById(R.id.tempo_text)).setText(Integer.toString(tempoVal));
				player.changeTempo(tempoVal);
				//テンポ変更を通知
				listener.onTempoChanged();
				
				//Analytics
				MyApp.tracker.send(new HitBuilders.EventBuilder()
		        .setCategory("UX")
		        .setAction("touch seek bar")
		        .setLabel("edit tempo")
		        .setValue(tempoVal)
		        .build());
			}
		});

		//回転設定
		((TextView)view.findViewById(R.id.rotate_text)).setText("0");
		// The same local variable is reused for the rotate slider, which always starts at 0 each
		// time the view is built.
		seekBar = (SeekBar)view.findViewById(R.id.rotate_gauge);
		seekBar.setProgress(0);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {/*nothing*/}
			public void onStopTrackingTouch(SeekBar seekBar) {/*nothing*/}
			
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				((TextView)getActivity().findViewById(R.id.rotate_text)).setText(Integer.toString(progress));
			}
		});

		//パネル非表示が指定されている場合はテンポパネルを見えなくする
		if(hidePanel){ ((RelativeLayout)view.findViewById(R.id.layout_tempo_panel)).setVisibility(View.INVISIBLE);}
		
		return view;
	}

	@Override
    public void onStart() {
        super.onStart();
        MyApp.tracker.setScreenName("edit setting screen");
    }
}
