/*
 * Shows one key as a black or white image, chosen by whether its note name has an accidental, and
 * makes it playable by attaching a KeyboardOnTouchListener for its note number. The note comes
 * from the constructor argument or from the noteNumber attribute, which falls back to 60 when
 * absent. placeKey sizes, positions and rotates the view around a point given in dp.
 */
package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.sssg.KeyboardOnTouchListener;

/** 鍵盤1つ分の表示用ビュー */
public class OneKeyboardView extends ImageView {

    /** ノートヘルパー */
    private NoteHelper noteHelper = NoteHelper.getInstance();

    /** ノート番号 */
    private int noteNumber;
    /** ノート名 */
    private String noteName;
    /** 変化記号(#/♭)を持っているか */
    private boolean accidental;

    public OneKeyboardView(Context context){
        super(context);
        readAttributes(null,0);
    }
     public OneKeyboardView(Context context,int noteNumber){
        super(context);
        setNoteInfo(noteNumber);
    }
    public OneKeyboardView(Context context, AttributeSet attrs) {
        super(context,attrs);
        readAttributes(attrs,0);
    }
    public OneKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        readAttributes(attrs,defStyle);
    }

    /** ノート情報（ノート番号）を設定 */
    public void setNoteInfo(int noteNumber) {
        // This can be called again to change the note; the image and touch listener are replaced
        // together, so the sound always matches the key shown. A number outside NoteHelper's
        // 48..95 makes hasAccidental throw.
        this.noteNumber = noteNumber;
        this.noteName = noteHelper.getNoteName(this.noteNumber);
        this.accidental = noteHelper.hasAccidental(this.noteNumber);

        updateKeyImage();
    }

    /** 画像を更新 */
    private void updateKeyImage() {
        if(accidental)
            this.setImageResource(R.drawable.key_black);
        else
            this.setImageResource(R.drawable.key_white);

        // タッチリスナの設定
        OnTouchListener listener = new KeyboardOnTouchListener((byte) noteNumber);
        // This replaces any earlier listener, so a previous note's listener no longer receives
        // touches.
        this.setOnTouchListener(listener);
    }

    /** 変化記号を持っているか */
    public boolean isAccidental() {
        return accidental;
    }

    /** キーの位置とサイズ、回転を設定 */
    public void placeKey(int xdp, int ydp, int sizeDp, float rotation) {
        // Integer halving drops the remainder of an odd size: sizeDp 45 at xdp 100 gives left 78dp
        // and right 122dp, a 44dp box, before dpToPx converts each edge.
        int halfSize = sizeDp/2;
        int left = MyApp.dpToPx(xdp - halfSize);
        int right = MyApp.dpToPx(xdp + halfSize);
        int top = MyApp.dpToPx(ydp - halfSize);
        int bottom = MyApp.dpToPx(ydp + halfSize);

        // layout sets the bounds directly, so a later layout pass by the parent can move the key
        // again.
        this.layout(left,top,right,bottom);
        // With the default pivot, the key turns about its centre, which is the point given by xdp
        // and ydp.
        this.setRotation(rotation);
    }

    private void readAttributes(AttributeSet attrs, int defStyle) {
        TypedArray styleArray = getContext().obtainStyledAttributes(attrs, R.styleable.OneKeyboardView, defStyle, 0);
        noteNumber = styleArray.getInt(R.styleable.OneKeyboardView_noteNumber,60);
        styleArray.recycle();

        setNoteInfo(noteNumber);
    }
}
