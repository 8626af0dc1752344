/*
 * Hosts the on-screen keyboard for note input, shown tilted by -20 degrees, and receives the
 * position slider's 0–100 values so they scroll the keyboard. onKeyboardPositionChanged needs
 * keyboardView, so it must only arrive after onCreateView has run.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;

public class KeyboardInputFragment extends Fragment implements KeyboardPositionSlider.OnKeyboardPositionSliderListener {

    private KeyboardView keyboardView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View angleView = inflater.inflate(R.layout.c_compose_keyboard_input_fragment, container, false);
        keyboardView = (KeyboardView) angleView.findViewById(R.id.keyboard_view);
        keyboardView.setRotation(-20.0f);
        return angleView;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApp.tracker.setScreenName("keyboard input screen");
    }
    @Override
    public void onKeyboardPositionChanged(int position) {
        keyboardView.setKeyboardPosition(position);
    }
}
