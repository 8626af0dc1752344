/*
 * Turns numeric note and chord-type codes into display text: a note code indexes the 12-entry note
 * table, a type code indexes the suffix table, and a negative code gives an empty string, e.g.
 * note 9 with type 3 gives "A" + "m7" = "Am7".
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

public class ChordInfo {
    private static String[] NOTE_NAMES = new String[] {"C","C#","D","Eb","E","F","F#","G","Ab","A","Bb","B"};
    private static String[] CHORD_TYPE_NAMES = new String[] {
            "","m","7","m7","dim","+","sus4","M7","m7b5","mM7","7b5","sus7","dim7","add9","madd9","M9", "9", "sus9",
            "m7(9)", "6", "69", "7(9,13)", "7(b9)","7(#9)","7(13)","7(9,b13)","7(b9,b13)", "m6"};

    public static String getNoteName(int note) {
        return (note >= 0 ? NOTE_NAMES[note] : "");
    }

    public static String getChordTypeName(int type) {
        return (type >= 0 ? CHORD_TYPE_NAMES[type] : "");
    }
}
