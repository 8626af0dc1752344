package jp.co.dradania.emiapp.chordanacomposer.sssg;

import android.view.MotionEvent;
import android.view.View;

import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;

/** キーボードタッチのリスナ */
public class KeyboardOnTouchListener implements View.OnTouchListener {

    private byte noteCode;
    /**
     * Static, so every listener shares the same references; each constructor reassigns them.
     */
    private static Sssg sssg;
    private static CPlayer player;

    public KeyboardOnTouchListener(byte noteCode) {
        sssg = Sssg.getInstance();
        player = CPlayer.getInstance();
        this.noteCode = noteCode;
    }

    @Override
    public boolean onTouch(View view, MotionEvent e) {
        // Returning true for every action keeps this view receiving the rest of the gesture, so
        // ACTION_UP, or ACTION_CANCEL when a parent takes the gesture, reaches it; other actions
        // send nothing.
        if(e.getAction()==MotionEvent.ACTION_DOWN) {
            sssg.sendMidi(new byte[]{(byte)0x90,noteCode,0x7f});
            player.putRecBuffer(noteCode, 1);
        }
        else if(e.getAction()==MotionEvent.ACTION_UP || e.getAction()==MotionEvent.ACTION_CANCEL) {
            sssg.sendMidi(new byte[]{(byte)0x80,noteCode,0x7f});
            player.putRecBuffer(noteCode, 0);
        }
        return true;
    }
}
