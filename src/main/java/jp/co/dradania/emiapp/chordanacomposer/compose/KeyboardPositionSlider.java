/*
 * A rotary knob the user drags to pick a keyboard range, with its angle clamped between -60 and 0
 * degrees. Each down or move event takes the angle from the touch point to the knob's right and
 * bottom edge values. It animates the knob from the previous angle to the new one, maps the angle
 * to 0–100 for the listener, and highlights one of the low, mid and high labels. The touch handler
 * keeps the last angle between events, so each animation starts where the previous one ended. The
 * listener has to be set before the first touch.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;

public class KeyboardPositionSlider extends RelativeLayout {

    ImageView knob;
    TextView lowLabel;
    TextView midLabel;
    TextView highLabel;
    /**
     * Band of the current angle: 0 low, 1 mid, 2 high. It starts at 1 to match the mid label
     * highlighted below.
     */
    int position;

    public KeyboardPositionSlider(Context context) {
        super(context);
        init(context);
    }

    public KeyboardPositionSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public KeyboardPositionSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {

        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.c_compose_keyboard_input_fragment_angle, this, true);
        lowLabel = (TextView) view.findViewById(R.id.keyboard_position_label_low_note);
        midLabel = (TextView) view.findViewById(R.id.keyboard_position_label_mid_note);
        highLabel = (TextView) view.findViewById(R.id.keyboard_position_label_high_note);
        position = 1;

        midLabel.setTextColor(getResources().getColor(R.color.notation_lcd_off));

        knob = (ImageView) view.findViewById(R.id.slider_knob);
        knob.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself makes the initial rotation run only once, after the first
                // layout, when the measured size is known.
                knob.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // デフォルトで12時方向
                RotateAnimation animation = new RotateAnimation(
                        0, -30,
                        knob.getMeasuredWidth(),
                        knob.getMeasuredHeight());

                // The pivot (measured width, measured height) is the bottom-right corner, the same
                // pivot the touch handler uses. Fill-after keeps the knob drawn at the end angle,
                // while the view's own rotation property is not changed.
                animation.setDuration(100);
                animation.setFillEnabled(true);
                animation.setFillAfter(true);
                knob.startAnimation(animation);
            }
        });

        knob.setOnTouchListener(new OnTouchListener() {
            private int lastX;
            private int lastY;
            double baseAngle = 0; // 前回アサインされた角度

            // 前回アサインされた角度の次に動くための角度保存用
            private double angle = 0;
            // Holds the angle reached by the previous event and is the start angle of the next
            // animation.
            private double lastAngle = 0;

            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                Rect frame = new Rect();
                v.getGlobalVisibleRect(frame);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE: {
                        int knobHeight = v.getBottom() - v.getTop();
                        int vectorHeight = y - (knobHeight / 2);
                        angle = vectorHeight * -60 / 4000 + lastAngle;

                        // タッチ位置と画像の右下点(回転原点)のベクトルについて
                        // X軸からの角度取得
                        angle = Math.atan2(y - v.getBottom(), x - v.getRight()) * 180 / Math.PI + 90;

                        //角度補正（こうしないと左下や右下のときにぐちゃぐちゃになる）
                        // 右側(0～180度)は0度へ、左下(180度超)は-60度へ
                        if (angle > 0) {
                            // Worked cases: a touch straight above the corner gives atan2 -90,
                            // plus 90 equals 0. Up-left at 45 degrees gives -135 + 90 = -45.
                            // Straight left gives 180 + 90 = 270, which is clamped to -60. Any
                            // point below the corner ends at 0 or -60.
                            angle = angle > 180.0f ? -60.0f : 0.0f;
                        } else if (angle < -60.0f) {
                            angle = -60.0f;
                        }

                        // Angles are cast to int for the animation, and fill-after holds the knob
                        // at the new angle until the next event replaces it.
                        RotateAnimation animation = new RotateAnimation(
                                (int) (lastAngle),
                                (int) (angle),
                                v.getWidth(),
                                v.getHeight());

                        animation.setDuration(100);
                        animation.setFillEnabled(true);
                        animation.setFillAfter(true);
                        v.startAnimation(animation);

                        lastAngle = angle;

                        // -60～0度を0～100に変換して通知
                        positionListener.onKeyboardPositionChanged(Math.abs((int) (((angle - (-60.0f)) / 60.0f) * 100.0f)));

                        // The branches are tested in order, so the boundaries go to the lower
                        // band: -40 gives 0, -20 gives 1, and -10 gives 2.
                        if (angle <= -40.0f && angle >= -60.0f) { //-40 - -60
                            lowLabel.setTextColor(getResources().getColor(R.color.notation_lcd_off));
                            midLabel.setTextColor(Color.WHITE);
                            highLabel.setTextColor(Color.WHITE);
                            position = 0;
                        } else if (angle <= -20.0f && angle >= -40.0f) { //-20 - -40
                            midLabel.setTextColor(getResources().getColor(R.color.notation_lcd_off));
                            lowLabel.setTextColor(Color.WHITE);
                            highLabel.setTextColor(Color.WHITE);
                            position = 1;
                        } else { // 0 - -20
                            highLabel.setTextColor(getResources().getColor(R.color.notation_lcd_off));
                            lowLabel.setTextColor(Color.WHITE);
                            midLabel.setTextColor(Color.WHITE);
                            position = 2;
                        }

                        break;
                    }
                    // Only the release sends analytics, once per gesture. The angle is not
                    // recomputed on release.
                    case MotionEvent.ACTION_UP:
                        MyApp.tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("UX").setAction("touch").setLabel("keyboard position selector")
                                .build());
                        break;
                }

                lastX = x;
                lastY = y;
                // Returning true consumes the gesture, so later move and up events keep coming to
                // this knob.
                return true;
            }
        });
    }

    /**
     * Gets a 0–100 value on every down and move event. The handler calls it without a null check.
     */
    KeyboardPositionSlider.OnKeyboardPositionSliderListener positionListener;

    public void setKeyboardPositionSliderListener(KeyboardPositionSlider.OnKeyboardPositionSliderListener l) {
        positionListener = l;
    }

    public interface OnKeyboardPositionSliderListener {
        void onKeyboardPositionChanged(int position);
    }
}
