/*
 * Draws a ring: a full circle in the base color, then an arc in the main color that starts at the
 * top and runs clockwise, sweeping progress/max of 360 degrees. Defaults are set first, then
 * overridden by layout attributes read as strings, so the size may carry a dp, dip or sp suffix.
 * The view measures itself as a square twice the size value, capped by the parent's width and
 * height. The stroke weight sets both the line width and the inset of the arc's bounds.
 */
package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import jp.co.dradania.emiapp.chordanacomposer.R;

/**
 * プログレス付き丸レイアウト
 */
public class ProgressCircleView extends View {

    private int progress;
    private int max;
    private int weight;
    private int color;
    private int baseColor;
    private int radius;
    public void setProgress(int progress) {
        // Clamps only from above, against the current max; setMax does not re-clamp, so max should
        // be set before progress. A negative value is stored as given.
        this.progress = progress > getMax() ? getMax() : progress; }
    public int getProgress() { return progress; }
    /**
     * A zero or negative max becomes 1, which keeps the division in onDraw away from zero.
     */
    public void setMax(int max) { this.max = max <= 0 ? 1 : max; }
    public int getMax() { return max; }
    public void setWeight(int weight) { this.weight = weight < 1 ? 1 : weight; }
    public int getWeight() { return weight; }
    public void setColor(int color) { this.color = color; }
    public int getColor() { return color; }
    public void setBaseColor(int baseColor) { this.baseColor = baseColor; }
    public int getBaseColor() { return baseColor; }

    /**
     * ビューを生成(コードから)
     * @param context コンテキスト
     */
    public ProgressCircleView(Context context) {
        super(context);
        readAttributes(null, 0);
    }

    /**
     * ビューを生成(レイアウトXMLから)
     * @param context コンテキスト
     * @param attrs 属性
     */
    public ProgressCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs, 0);
    }

    /**
     * ビューを生成(レイアウトXMLから)
     * @param context コンテキスト
     * @param attrs 属性
     * @param defStyle スタイル
     */
    public ProgressCircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(attrs, defStyle);
    }

    /**
     * 属性値を読み取り、内部メンバに設定します。
     * @param attrs 属性
     * @param defStyle スタイル
     */
    private void readAttributes(AttributeSet attrs, int defStyle) {
        // デフォルト値を設定
        setProgress(0);
        setMax(100);
        setWeight(1);
        setColor(0xFFFFFFFF);
        setBaseColor(0xFF888888);
        // radius holds pixels; this default of 30 is used as-is when no circleSize attribute is
        // given.
        radius = 30;
        final float density = getContext().getResources().getDisplayMetrics().density;

        // XMLの属性値を取り出す
        TypedArray styleArray = getContext().obtainStyledAttributes(attrs, R.styleable.ProgressCircleView, defStyle, 0);

        // size値を取得
        String sizeValue = styleArray.getString(R.styleable.ProgressCircleView_circleSize);
        if(sizeValue!=null) {
            // The suffix is stripped and the number scaled by density, so "20dp" at density 2.0
            // gives radius 40; sp is scaled by density too, not by font scale. A suffixed value
            // that does not parse throws NumberFormatException here.
            if (sizeValue.indexOf("dip") >= 0)
                radius = (int) (density * Float.valueOf(sizeValue.replace("dip", "")));
            else if(sizeValue.indexOf("dp") >= 0)
                radius = (int) (density * Float.valueOf(sizeValue.replace("dp", "")));
            else if(sizeValue.indexOf("sp") >= 0)
                radius = (int) (density * Float.valueOf(sizeValue.replace("sp", "")));
            else {
                // A value without a suffix is taken as pixels; one that does not parse as an
                // integer is ignored, leaving the earlier radius.
                try {
                    radius = Integer.valueOf(sizeValue);
                } catch (Exception e) {
                }
            }
        }

        // weight値を取得
        String weightValue = styleArray.getString(R.styleable.ProgressCircleView_circleWeight);
        if (weightValue != null) {
            // Integer.valueOf throws on text that is not an integer, such as "2dp"; setWeight then
            // raises values under 1 to 1.
            setWeight(Integer.valueOf(weightValue));
        }
        // color値を取得
        String colorValue = styleArray.getString(R.styleable.ProgressCircleView_circleColor);
        if (colorValue != null) {
            // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
            // IllegalArgumentException on text it cannot read.
            setColor(Color.parseColor(colorValue));
        }
        // baseColor値を取得
        String baseColorValue = styleArray.getString(R.styleable.ProgressCircleView_circleBaseColor);
        if (baseColorValue != null) {
            setBaseColor(Color.parseColor(baseColorValue));
        }
        // Recycling must come after the last read, since the TypedArray cannot be used afterwards.
        styleArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Example: radius 40, with a parent offering 200 by 60, gives a 60 by 60 square.
        int minSize = Math.min(radius*2, widthSize);
        minSize = Math.min(minSize, heightSize);

        // A square of the circle's size (twice the size attribute), within what the parent offers.
        setMeasuredDimension(minSize, minSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        float width = (float) getWeight();
        float posX = 0;
        float posY = 0;
        // The stroke is centred on the oval's edge, so insetting by the full weight keeps it
        // inside the view; weight 4 on an 80px view gives an oval spanning 4 to 76.
        RectF rect = new RectF(posX + width, posY + width, getWidth() - width, getHeight() - width);

        paint.setColor(getBaseColor());
        paint.setStrokeWidth(getWeight());
        // The base ring is drawn first, so the progress arc paints over it.
        canvas.drawArc(rect, 270, 360, false, paint);
        paint.setColor(getColor());
        paint.setStrokeWidth(getWeight());
        // For example, progress 25 of max 100 sweeps 90 degrees, from the top round to the right
        // side.
        canvas.drawArc(rect, 270, 360f * getProgress() / getMax(), false, paint);
    }
}
