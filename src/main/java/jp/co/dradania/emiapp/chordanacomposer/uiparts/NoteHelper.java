/*
 * Maps note numbers 48 through 95 to names such as "C4" and back, using two hand-filled HashMaps
 * built in the constructor. It also answers accidental, sharp and flat questions from each name's
 * spelling. A shared instance is created when the class initializes, though the public constructor
 * lets callers build more. A name is a letter, then an optional "s" (sharp) or "f" (flat), then a
 * one-digit octave, so 60 is "C3" and 61 is "Cs3".
 */
package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import java.util.HashMap;

/** ノート番号、名を取得するためのヘルパー */
public class NoteHelper{

    static NoteHelper instance;
    private HashMap<Integer, String> noteNames;
    private HashMap<String, Integer> noteNumbers;
    static {
        instance = new NoteHelper();
    }
    /** インスタンスを取得 */
    public static NoteHelper getInstance(){
        return instance;
    }

    public NoteHelper(){
        initNoteNames();
        initNoteNumbers();
    }

    /** 指定したノート番号のノート名を取得 */
    public String getNoteName(int noteNumber) {
        // Returns null for any number outside 48..95.
        return noteNames.get(noteNumber);
    }

    /** 指定したノート名のノート番号を取得 */
    public int getNoteNumber(String noteName) {
        // The result is unboxed to int, so an unknown name such as "C6" throws
        // NullPointerException instead of returning a value.
        return noteNumbers.get(noteName);
    }

    /** 指定したノート番号の音が変化記号(#/♭)付きか判定する */
    public boolean hasAccidental(int noteNumber){
        // A length of 3 marks an accidental: "Cs4" has three characters and "C4" has two, which
        // holds only while octaves are single digits. A number outside the table makes get return
        // null, so the length call throws.
        return noteNames.get(noteNumber).length() == 3;
    }

    /** 指定したノート番号の音が # が付与されているか判定する */
    public boolean isSharp(int noteNumber) {
        String noteName = getNoteName(noteNumber);
        // Unlike hasAccidental, an unknown number gives false here. No natural name contains "s",
        // so 73 ("Cs4") is sharp and 72 ("C4") is not.
        return noteName != null && noteName.indexOf("s") != -1;
    }

    /** 指定したノート番号の音が ♭ が付与されているか判定する */
    public boolean isFlat(int noteNumber) {
        String noteName = getNoteName(noteNumber);
        // Each accidental has just one spelling in the table: C and F use "s", while E, A and B
        // use "f". So 75 ("Ef4") is flat, and no number is both sharp and flat.
        return noteName != null && noteName.indexOf("f") != -1;
    }

    /** ノート番号とノート名の紐付け */
    private void initNoteNames() {
        // Twelve entries per octave, from C2=48 up to B5=95, give 48 entries in all.
        noteNames = new HashMap<Integer, String>();
        noteNames.put(48,"C2");
        noteNames.put(49,"Cs2");
        noteNames.put(50,"D2");
        noteNames.put(51,"Ef2");
        noteNames.put(52,"E2");
        noteNames.put(53,"F2");
        noteNames.put(54,"Fs2");
        noteNames.put(55,"G2");
        noteNames.put(56,"Af2");
        noteNames.put(57,"A2");
        noteNames.put(58,"Bf2");
        noteNames.put(59,"B2");
        noteNames.put(60,"C3");
        noteNames.put(61,"Cs3");
        noteNames.put(62,"D3");
        noteNames.put(63,"Ef3");
        noteNames.put(64,"E3");
        noteNames.put(65,"F3");
        noteNames.put(66,"Fs3");
        noteNames.put(67,"G3");
        noteNames.put(68,"Af3");
        noteNames.put(69,"A3");
        noteNames.put(70,"Bf3");
        noteNames.put(71,"B3");
        noteNames.put(72,"C4");
        noteNames.put(73,"Cs4");
        noteNames.put(74,"D4");
        noteNames.put(75,"Ef4");
        noteNames.put(76,"E4");
        noteNames.put(77,"F4");
        noteNames.put(78,"Fs4");
        noteNames.put(79,"G4");
        noteNames.put(80,"Af4");
        noteNames.put(81,"A4");
        noteNames.put(82,"Bf4");
        noteNames.put(83,"B4");
        noteNames.put(84,"C5");
        noteNames.put(85,"Cs5");
        noteNames.put(86,"D5");
        noteNames.put(87,"Ef5");
        noteNames.put(88,"E5");
        noteNames.put(89,"F5");
        noteNames.put(90,"Fs5");
        noteNames.put(91,"G5");
        noteNames.put(92,"Af5");
        noteNames.put(93,"A5");
        noteNames.put(94,"Bf5");
        noteNames.put(95,"B5");
    }

    /** ノート番号とノート名の逆紐付け */
    private void initNoteNumbers() {
        // This must stay the exact inverse of noteNames; adding a name to one table and not the
        // other makes getNoteName and getNoteNumber disagree.
        noteNumbers = new HashMap<String, Integer>();
        noteNumbers.put("C2", 48);
        noteNumbers.put("Cs2", 49);
        noteNumbers.put("D2", 50);
        noteNumbers.put("Ef2", 51);
        noteNumbers.put("E2", 52);
        noteNumbers.put("F2", 53);
        noteNumbers.put("Fs2", 54);
        noteNumbers.put("G2", 55);
        noteNumbers.put("Af2", 56);
        noteNumbers.put("A2", 57);
        noteNumbers.put("Bf2", 58);
        noteNumbers.put("B2", 59);
        noteNumbers.put("C3", 60);
        noteNumbers.put("Cs3", 61);
        noteNumbers.put("D3", 62);
        noteNumbers.put("Ef3", 63);
        noteNumbers.put("E3", 64);
        noteNumbers.put("F3", 65);
        noteNumbers.put("Fs3", 66);
        noteNumbers.put("G3", 67);
        noteNumbers.put("Af3", 68);
        noteNumbers.put("A3", 69);
        noteNumbers.put("Bf3", 70);
        noteNumbers.put("B3", 71);
        noteNumbers.put("C4", 72);
        noteNumbers.put("Cs4", 73);
        noteNumbers.put("D4", 74);
        noteNumbers.put("Ef4", 75);
        noteNumbers.put("E4", 76);
        noteNumbers.put("F4", 77);
        noteNumbers.put("Fs4", 78);
        noteNumbers.put("G4", 79);
        noteNumbers.put("Af4", 80);
        noteNumbers.put("A4", 81);
        noteNumbers.put("Bf4", 82);
        noteNumbers.put("B4", 83);
        noteNumbers.put("C5", 84);
        noteNumbers.put("Cs5", 85);
        noteNumbers.put("D5", 86);
        noteNumbers.put("Ef5", 87);
        noteNumbers.put("E5", 88);
        noteNumbers.put("F5", 89);
        noteNumbers.put("Fs5", 90);
        noteNumbers.put("G5", 91);
        noteNumbers.put("Af5", 92);
        noteNumbers.put("A5", 93);
        noteNumbers.put("Bf5", 94);
        noteNumbers.put("B5", 95);
    }
}
