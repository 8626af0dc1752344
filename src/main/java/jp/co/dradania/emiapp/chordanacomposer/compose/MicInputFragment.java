/*
 * A bottom-aligned panel for microphone input. It consumes every touch on its root view and
 * switches a mic icon among three drawables as the input-mode slider reports positions 0, 1 and 2.
 * The drawables and icon view are set in onCreateView, so onInputModeChanged must only be called
 * after that. setSliderEnabled turns the slider knob, found through the hosting activity, on or
 * off.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.app.Fragment;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;

public class MicInputFragment extends Fragment implements MicInputModeSlider.OnMicInputModeSliderListener {

    private ImageView micIcon;
    private Drawable iconLevel0;
    private Drawable iconLevel1;
    private Drawable iconLevel2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.c_compose_mic_input_fragment, container, false);

        // Fragmentの親Viewは画面下部寄せなので、その点注意.
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));


        Resources res = getResources();
        // All three images are loaded once so a mode change only swaps drawables; the mic4 image
        // is also the starting icon.
        iconLevel0 = res.getDrawable(R.drawable.mic4);
        iconLevel1 = res.getDrawable(R.drawable.mic2);
        iconLevel2 = res.getDrawable(R.drawable.mic3);
        micIcon = (ImageView) view.findViewById(R.id.mic_icon);
        micIcon.setImageResource(R.drawable.mic4);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Because the root view consumes every touch, views behind the panel never receive
                // those events.
                return true;    // タッチイベントを吸収し、保持したい
            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        MyApp.tracker.setScreenName("mic input screen");
    }

    public void setSliderEnabled(boolean enabled) {
        // Searches the whole activity, so it needs the fragment attached and a view with id
        // slider_knob present there.
        ImageView knob = (ImageView) getActivity().findViewById(R.id.slider_knob);
        knob.setEnabled(enabled);
    }

    @Override
    public void onInputModeChanged(int position) {

        // Positions other than 0, 1 and 2 leave the icon as it is.
        switch (position) {
            case 0:
                micIcon.setImageDrawable(iconLevel0);
                break;
            case 1:
                micIcon.setImageDrawable(iconLevel1);
                break;
            case 2:
                micIcon.setImageDrawable(iconLevel2);
                break;
        }
    }

}
