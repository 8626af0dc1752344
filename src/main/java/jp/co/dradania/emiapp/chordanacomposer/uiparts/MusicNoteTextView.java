/*
 * Sets this TextView's typeface from a font file in the app's assets. The path starts as a
 * default, a fontAssetPath layout attribute may replace it, and the font is then loaded once in
 * each constructor.
 */
package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.co.dradania.emiapp.chordanacomposer.R;

/** 音符フォントのテキストビュー */
public class MusicNoteTextView extends TextView {

    private String fontPath = "fonts/CASIO811-new.ttf";

    public MusicNoteTextView(Context context) {
        super(context);
        // The code-only constructor has no attributes to read, so it always uses the default path.
        applyFont();
    }
    public MusicNoteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // readAttributes must run before applyFont so that an attribute path replaces the default
        // before the font is loaded.
        readAttributes(context, attrs);
        applyFont();
    }
    public MusicNoteTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
        applyFont();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray styleArray = context.obtainStyledAttributes(attrs, R.styleable.MusicNoteTextView);
        String path = styleArray.getString(R.styleable.MusicNoteTextView_fontAssetPath);
        // 属性が無い場合は既定のフォントを使う
        if (path != null) {
            fontPath = path;
        }
        styleArray.recycle();
    }

    private void applyFont() {
        Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
        setTypeface(typeface);
    }
}
