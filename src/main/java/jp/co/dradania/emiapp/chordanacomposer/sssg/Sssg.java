/*
 * Holds one instance, built when the class is first initialized, which loads the native library
 * and creates the native engine; sendMidi then hands raw byte arrays to native code.
 */
package jp.co.dradania.emiapp.chordanacomposer.sssg;

/** SSSGのJNIクラス */
public class Sssg {

    private static Sssg instance;

    static{
        instance = new Sssg();
    }

    private Sssg() {
        // SSSGをjniでcreate
        System.loadLibrary("sssg");
        // The library must be loaded before this call, since a native method can only be bound
        // once its library is in the process.
        createSSSG();
    }

    public static Sssg getInstance(){
        return instance;
    }

    /** SSSGに任意のMidiデータ送信 */
    public void sendMidi(byte[] midi) {
        putmidiSSSG(midi);
    }

    /** SSSGのcreate */
    private native void createSSSG();
    /** SSSGに任意のMidiデータ送信 */
    private native void putmidiSSSG(byte[] midi);
}
