/*
 * Inflates a test layout of sixteen key buttons and gives each one its own
 * KeyboardOnTouchListener, with note numbers 72 through 87 in steps of one. A touch on a button
 * then goes through that listener to the shared Sssg instance and player. The fragment keeps no
 * state of its own, and its lifecycle overrides only call the superclass.
 */
package jp.co.dradania.emiapp.chordanacomposer.sssg;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import jp.co.dradania.emiapp.chordanacomposer.R;

public class SssgTestFragment extends Fragment {

    /**
     * The framework recreates fragments through the public no-argument constructor, so this
     * factory passes no arguments and sets no Bundle.
     */
    public static SssgTestFragment newInstance() {
        return new SssgTestFragment();
    }

    public SssgTestFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself; passing container still lets the root's layout params resolve. Each lookup below
        // must find its id in this layout, since a null result makes the matching
        // setOnTouchListener call throw.
        View rootView = inflater.inflate(R.layout.fragment_sssg_test, container, false);

        //Buttonオブジェクトを取得
        Button keyC4 = (Button) rootView.findViewById(R.id.keyC4Button);
        Button keyCs4 = (Button) rootView.findViewById(R.id.keyCs4Button);
        Button keyD4 = (Button) rootView.findViewById(R.id.keyD4Button);
        Button keyEb4 = (Button) rootView.findViewById(R.id.keyEb4Button);
        Button keyE4 = (Button) rootView.findViewById(R.id.keyE4Button);
        Button keyF4 = (Button) rootView.findViewById(R.id.keyF4Button);
        Button keyFs4 = (Button) rootView.findViewById(R.id.keyFs4Button);
        Button keyG4 = (Button) rootView.findViewById(R.id.keyG4Button);
        Button keyAb4 = (Button) rootView.findViewById(R.id.keyAs5Button);
        Button keyA4 = (Button) rootView.findViewById(R.id.keyA4Button);
        Button keyBb4 = (Button) rootView.findViewById(R.id.keyBb4Button);
        Button keyB4 = (Button) rootView.findViewById(R.id.keyB4Button);
        Button keyC5 = (Button) rootView.findViewById(R.id.keyC5Button);
        Button keyCs5 = (Button) rootView.findViewById(R.id.keyCs5Button);
        Button keyD5 = (Button) rootView.findViewById(R.id.keyD5Button);
        Button keyEb5 = (Button) rootView.findViewById(R.id.keyEb5Button);


        // The numbers follow NoteHelper's table: 72 is "C4" and 87 is "Ef5", so the buttons cover
        // sixteen consecutive semitones. Each listener holds only its own note, while all of them
        // reach the same static Sssg and player references.
        keyC4.setOnTouchListener(new KeyboardOnTouchListener((byte) 72));
        keyCs4.setOnTouchListener(new KeyboardOnTouchListener((byte) 73));
        keyD4.setOnTouchListener(new KeyboardOnTouchListener((byte) 74));
        keyEb4.setOnTouchListener(new KeyboardOnTouchListener((byte) 75));
        keyE4.setOnTouchListener(new KeyboardOnTouchListener((byte) 76));
        keyF4.setOnTouchListener(new KeyboardOnTouchListener((byte) 77));
        keyFs4.setOnTouchListener(new KeyboardOnTouchListener((byte) 78));
        keyG4.setOnTouchListener(new KeyboardOnTouchListener((byte) 79));
        keyAb4.setOnTouchListener(new KeyboardOnTouchListener((byte) 80));
        keyA4.setOnTouchListener(new KeyboardOnTouchListener((byte) 81));
        keyBb4.setOnTouchListener(new KeyboardOnTouchListener((byte) 82));
        keyB4.setOnTouchListener(new KeyboardOnTouchListener((byte) 83));
        keyC5.setOnTouchListener(new KeyboardOnTouchListener((byte) 84));
        keyCs5.setOnTouchListener(new KeyboardOnTouchListener((byte) 85));
        keyD5.setOnTouchListener(new KeyboardOnTouchListener((byte) 86));
        keyEb5.setOnTouchListener(new KeyboardOnTouchListener((byte) 87));

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
