/*
 * Wraps a motif list row and takes over every touch that lands outside the row's options button,
 * so child views other than that button don't get those touches; init does nothing.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class MotifListLayout extends FrameLayout {

    public MotifListLayout(Context context) {
        super(context);
        this.init(context);
    }

    public MotifListLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public MotifListLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    private void init(Context context){
    }

    // intercept every touch that falls outside the options button
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The button is looked up again on each event, and there must be one, or getLeft fails.
        ImageButton button = (ImageButton)findViewById(R.id.motif_options_button);

        int evx = (int)ev.getX();
        int evy = (int)ev.getY();

        // Bounds are inclusive on both sides: with the button spanning x 100 to 140, a touch at x
        // 140 is inside and passes down to the button, while x 141 is intercepted.
        return !(evx >= button.getLeft()
                & evx <= button.getRight()
                & evy >= button.getTop()
                & evy <= button.getBottom());
    }
}
