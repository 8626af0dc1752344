/*
 * An ImageButton with a public, nullable Long field, linkedValue, that callers set and read;
 * nothing in the class reads it. All three constructors call initAttributes, which is an empty
 * hook.
 */
package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/** ListViewの共通ボタン（value設定可能,画像） */
public class ListCommonImageButton extends ImageButton {

    /** 紐付く値 */
    public Long linkedValue;

    public ListCommonImageButton(Context context) {
        super(context);
        initAttributes(null,0);
    }
    public ListCommonImageButton(Context context, AttributeSet attrs) {
        super(context,attrs);
        initAttributes(attrs,0);
    }
    public ListCommonImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        initAttributes(attrs,defStyle);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
    }
}
