/*
 * A custom ViewGroup that shows a window of visibleKeys keys out of keyCount key views, numbered
 * from firstKey. Key width and the view's fixed size are computed once at construction from the
 * attributes and the screen width, and onMeasure only reports them. Each layout removes all key
 * views and re-adds the visible ones at positions derived from scrollOffset, with keys staggered
 * into three rows. scrollOffset is set by setKeyboardPosition (0–100 percent) or by an invisible
 * SeekBar. Layout is skipped while a drag on the view is in progress.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.SeekBar;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.uiparts.OneKeyboardView;

public class KeyboardView extends ViewGroup {

    private int firstKey;   // 属性から読み込む。初期値は48
    private int keyCount;  // 属性から読み込む。初期値は38
    private int visibleKeys;   // 属性から読み込む。初期値は20
    private final int marginLeft = 0;
    private final int keySpacing = 8;
    private int keyWidth;   // 動的に計算される。

    private int measuredWidth;
    private int measuredHeight;
    /**
     * Equals (keyWidth + keyWidth/2) * 4; for example keyWidth 39 gives (39 + 19) * 4 = 232.
     */
    private int keyBaseY;  // 処理の都合上中央よりずっと下から書き始める。
    int scrollOffset;
    private OneKeyboardView[] keys;   // 配列かsparse arrayがいいのでしょう.
    private SeekBar scrollBar;

    // 定数あつまり
    private final int octaveSize = 12;
    private final int startOffset = 0;



    private final int unitStep = 1;
    private final int twoStep = 2;
    private final int threeStep = 3;
    private final double densityScale = 0.081;

    private final int fullScale = 60;


    public KeyboardView(Context context) {
        super(context); // 第一引数にはアクティビティなどのContextを渡す。
        readAttributes(null, 0);
    }


    public KeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    // このViewのカスタム属性を読み取る。
    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.KeyboardView, defStyle, 0);
        firstKey = typedArray.getInt(R.styleable.KeyboardView_firstKey, 48);
        keyCount = typedArray.getInt(R.styleable.KeyboardView_keyCount, 38);
        visibleKeys = typedArray.getInt(R.styleable.KeyboardView_visibleKeys, 20);

        Display disp = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);

        // Example with 38 keys, 20 visible, screen width 1080 and density 3: 41040 / 1200 = 34.2,
        // minus 2 rounds to 32, plus 4 gives 36. The next line adds round(36 * 0.081) = 3, giving
        // 39.
        keyWidth = (int) Math.round(  (keyCount * size.x) / (visibleKeys * visibleKeys * MyApp.getDisplayDensity()) - 2.0 )  + 4;
        keyWidth += (int) Math.round( keyWidth * densityScale );
        keyBaseY = (keyWidth + (keyWidth / 2)) * 4;

        typedArray.recycle();

        // サイズはここで計算し、onMeasure()ではその値を設定するだけにする。
        measuredWidth = MyApp.dpToPx(keyWidth * visibleKeys + (visibleKeys * marginLeft) + visibleKeys * twoStep);
        measuredHeight = MyApp.dpToPx( keyWidth * 3 + (startOffset) + (4*3) + (keyBaseY*2));


        // offsetの初期値はfirstkeyから計算する。
        scrollOffset = fullScale - firstKey;


        // isInEditModeがtrueの場合、スクロールに関する諸々は不要。
        if (!isInEditMode()) {
            createKeyViews();
            createScrollBar();
        }



        // Only records whether a move is in progress. Down, up or any other action clears the
        // flag, so the next layout places keys again. Returning true consumes every touch on this
        // view.
        this.setOnTouchListener(new OnTouchListener() {

            private int lastX;
            private int lastY;

            public boolean onTouch(View v, MotionEvent event) {
                int x = (int) event.getRawX();
                int y = (int) event.getRawY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:

                        // ドラッグ中は再配置しない
                        dragging = true;
                        break;

                    default:

                        dragging = false;
                }

                lastX = x;
                lastY = y;

                return true;
            }

        });
    }

    // 表示可能なKeyboardOne Viewを作る。
    private void createKeyViews() {
        // One view per key number, from firstKey to firstKey + keyCount - 1, indexed from 0. Each
        // gets 1 dp horizontal and 2 dp vertical padding, converted with the display density.
        keys = new OneKeyboardView[keyCount];

        for (int i = 0; i < keyCount; i++) {
            keys[i] = new OneKeyboardView(getContext(), firstKey + i);

                keys[i].setPadding((int) (1 * getResources().getDisplayMetrics().density), (int) (2 * getResources().getDisplayMetrics().density), (int) (1 * getResources().getDisplayMetrics().density), (int) (2 * getResources().getDisplayMetrics().density));
            addView(keys[i]);
        }
    }


    private void createScrollBar() {
        scrollBar = new SeekBar(getContext());
        scrollBar.layout(100, 300, 600, 400);  ///// 仮の位置を指定しておく。 見えないので.


        // The range is 0 to keyCount - visibleKeys, so with 38 and 20 the offset runs 0–18 and the
        // last window still holds 20 keys.
        scrollBar.setMax(keyCount - visibleKeys);
        scrollBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs only when the bar's progress changes; setKeyboardPosition writes
                // scrollOffset directly instead.
                scrollOffset = progress;
                requestLayout();
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(scrollBar);
        scrollBar.setVisibility(View.INVISIBLE);
    }


     /**
      * Set by the touch listener. While it is true, onLayout leaves the key views where they are.
      */
     boolean dragging;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // Every key is removed first because addView throws for a child that already has a parent.
        // The scroll bar is not removed.
        if (!isInEditMode() && !dragging) {
            // いったんすべてのキーを削除してから再配置する。
            // ドラッグ中は再配置しない
            for (int i = 0; i < keyCount; i++) {
                removeView(keys[i]);
            }
            layoutKeys();

        }
    }




    private void layoutKeys() {

        // Starts half a key to the left, then shifts by the gap between the view width and the
        // visible window width, converted with pxToDp.
        int left = -keyWidth/2;// 大雑把なオフセット

        int top = keyBaseY + (keyWidth * 2) + (keyWidth / 2) + marginLeft;
        Rect outRect = new Rect();
        this.getWindowVisibleDisplayFrame(outRect);
        left += MyApp.pxToDp((this.getWidth()/2) - (outRect.width()/2));

        for (int i=0; i<visibleKeys && (scrollOffset + i) < (firstKey + keyCount); i++) {
            int offsetKey = scrollOffset + i;
            // This check ends the window at the last key; offset 18 with 20 visible keys places
            // indices 18–37.
            if (offsetKey >= keyCount)
                break;

            OneKeyboardView key = keys[offsetKey];

            // Within an octave, positions 0, 2 and 4 go to row 0, the other even positions (6, 8,
            // 10) to row 2, and odd positions to row 1. For example index 16 gives row 0, 18 gives
            // row 2 and 13 gives row 1.
            int octave = offsetKey / octaveSize;

            int row;

            if((offsetKey % octaveSize) % 2 == 0) {
                if((offsetKey % octaveSize == 0) || (offsetKey % octaveSize == 2) || (offsetKey % octaveSize == 4)) {
                    row = 0;// C,D,E
                } else {
                    row = 2;
                }
            } else {

                row = 1;
            }

            // Each octave rises two key widths. Example: index 13 has octave 1 and row 1, so it
            // sits at top - 3*keyWidth. Every step of scrollOffset moves all keys down 8 px. With
            // startOffset 0 and unitStep 1, accidentalY equals y.
            int y = top - (keyWidth+ startOffset) * ( (octave * 2) + row) + (scrollOffset * keySpacing);
            int accidentalY = top - (((row + (octave * unitStep*2))) * (keyWidth+ startOffset) ) + (scrollOffset * keySpacing);

            // Both branches advance left by keyWidth/2 + 1, so keyWidth 39 gives a step of 20 and
            // neighbouring keys overlap by about half a width.
            if(key.isAccidental()) {
                key.placeKey(left, accidentalY, keyWidth, 0);

                left += (keyWidth/2) + 1 + startOffset;
            } else {
                key.placeKey(left, y, keyWidth, 0);
                left += (keyWidth/2) + 1 + startOffset;
            }

            addView(key);
        }
    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec modes are read but not used; the size fixed in readAttributes is always
        // reported.
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);


    }


    // perから算出した適切なオフセットにするメソッド
    public void setKeyboardPosition(int per) {
        // Integer math: with max 18, per 50 gives 900 / 100 = 9 and per 100 gives 18. It uses
        // scrollBar, which exists only outside edit mode.
        this.scrollOffset = scrollBar.getMax() * per / 100;
        requestLayout();
    }

}
