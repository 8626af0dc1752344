/*
 * Turns drags on a lever image into one of three microphone input modes, rotating the image to
 * follow the finger and highlighting the matching label. The touch listener keeps the lever angle
 * between -60 and 0 degrees and maps it to mode 2 (female, -60..-40), mode 1 (male, -40..-20) or
 * mode 0 (mic, above -20). The mode goes to the listener on every down or move event. On release
 * the lever snaps to -60, -30 or 0 for the current mode and an analytics event is sent.
 * setMicInputModeListener must be called before the first touch, because the listener is called
 * without a null check.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;

/**
 * @class MicInputModeSlider.java
 * モード入力スライダークラス
 */
public class MicInputModeSlider extends RelativeLayout{
	TextView femaleLabel;
	TextView maleLabel;
	TextView micLabel;
	
	/**
	 * Current mode: 0 mic, 1 male, 2 female, matching the labels sent on release. It starts at 0
	 * and is only changed by the touch listener.
	 */
	int inputMode;
	OnMicInputModeSliderListener listener;
	
	public MicInputModeSlider(Context context) {
		super(context);
		initViews(context);
	}

	public MicInputModeSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public MicInputModeSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews(context);
	}

	private void initViews(Context context){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.widget_mic_mode_slider, this,true);
		femaleLabel = (TextView)view.findViewById(R.id.mic_mode_female);
		maleLabel = (TextView)view.findViewById(R.id.mic_mode_male);
		micLabel = (TextView)view.findViewById(R.id.mic_mode_mic);
		
		// Mode 0 starts selected, so only the mic label gets the highlight colour here; the other
		// two keep the colours from the layout.
		inputMode = 0;
		micLabel.setTextColor(this.getResources().getColor(R.color.white_opacity_100));
		
		//タッチイベント
		ImageView sliderImage = (ImageView)view.findViewById(R.id.imageViewSetting);
		// Per-gesture state lives in this anonymous listener: lastAngle is where the last
		// animation ended, and the next animation starts from there.
		sliderImage.setOnTouchListener(new View.OnTouchListener(){
			private int lastX, lastY;
			private double angle = 0;
			private double lastAngle = 0;
			private double baseAngle = 0;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int x = (int) event.getX();
				int y = (int) event.getY();
				Rect r = new Rect();
				v.getGlobalVisibleRect(r);
				
				switch (event.getAction()) {
			        case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:	{
			        	//角度取得	(縦移動)
			        	int switchHeight = (v.getBottom() - v.getTop()) / 2;	//スワイプレバーの高さの半分
			        	angle = lastAngle + (y - switchHeight) * -60/4000;
	
			        	//角度取得		(円周移動)
			        	angle = Math.atan2(y - v.getBottom(), x - v.getRight())*180/Math.PI + 90;
			        	// The angle is kept within -60..0, the lever's travel: past its top (right of
			        	// the pivot) it stays at 0, below the pivot's left at -60.
			        	if(angle > 0){
			        		angle = angle > 180 ? -60 : 0;
			        	}
			        	else if(angle < -60){
			        		angle = -60;
			        	}
			
		        		//ローテーションアニメーション
			        	if(lastAngle != angle){
			        		// The pivot is (width, height) in the view's own pixels, which is its
			        		// bottom-right corner. setFillAfter keeps the rotated pose after the
			        		// 100 ms animation ends, because the view itself is never rotated.
			        		RotateAnimation rotateAnim = new RotateAnimation((int)lastAngle, (int) angle, v.getWidth(), v.getHeight());
			        		rotateAnim.setDuration(100);			        		
			        		rotateAnim.setFillEnabled(true);
			        		rotateAnim.setFillAfter(true);
				        	v.startAnimation(rotateAnim);
			        	}

			        	lastAngle = angle;
			        	
			        	//角度からモードを確定
			        	if(angle >= -60 && angle <= -40){
			        		femaleLabel.setTextColor(getResources().getColor(R.color.white_opacity_100));
			        		maleLabel.setTextColor(Color.WHITE);
			        		micLabel.setTextColor(Color.WHITE);
			        		inputMode = 2;
			        	}
			        	else if(angle >= -40 && angle <= -20){
			        		maleLabel.setTextColor(getResources().getColor(R.color.white_opacity_100));
			        		femaleLabel.setTextColor(Color.WHITE);
			        		micLabel.setTextColor(Color.WHITE);
			        		inputMode = 1;
			        	}
			        	else{
			        		micLabel.setTextColor(getResources().getColor(R.color.white_opacity_100));
			        		femaleLabel.setTextColor(Color.WHITE);
			        		maleLabel.setTextColor(Color.WHITE);
			        		inputMode = 0;
			        	}
			        	listener.onInputModeChanged(inputMode);
			        	
			            break;
					}
			        // A release snaps the lever to the centre of its mode's range. Mode 1 snaps to
			        // -30, even though the finger may have stopped anywhere from -40 to -20.
			        case MotionEvent.ACTION_UP: {
			        	int endAngle = 0;
			        	String selectorName = "mic mode selector ";
		        		switch(inputMode) {
		        		case 0:		endAngle = 0;		selectorName += "マイク";		break;
		        		case 1:		endAngle = -30;		selectorName += "男声";			break;
		        		case 2:		endAngle = -60;		selectorName += "女声";			break;
		        		}
        		
		        		//ローテーションアニメーション
		        		RotateAnimation rotateAnim = new RotateAnimation((int)lastAngle, endAngle, v.getWidth(), v.getHeight());
		        		rotateAnim.setDuration(100);
		        		rotateAnim.setFillEnabled(true);
		        		rotateAnim.setFillAfter(true);
		        		v.startAnimation(rotateAnim);
		 	   			// Record the snapped angle so the next touch animates from where the lever
		 	   			// now rests.
		 	   			lastAngle = endAngle;
		 	   			
		 	   			//Analytics
		 	   			MyApp.tracker.send(new HitBuilders.EventBuilder()
					        .setCategory("UX")
					        .setAction("touch")
					        .setLabel(selectorName)
					        .build());
			        }	
			    }
				lastX = x;
				lastY = y;

				// The view consumes every touch event, so it keeps receiving the move and up
				// events of the gesture.
				return true;
			}	
		});
	}

	public static interface OnMicInputModeSliderListener{
		void onInputModeChanged(int inputMode);
	}
	
	public int getInputMode(){ return inputMode; }
	public void setMicInputModeListener(OnMicInputModeSliderListener listener){
		this.listener = listener;
	}
}
