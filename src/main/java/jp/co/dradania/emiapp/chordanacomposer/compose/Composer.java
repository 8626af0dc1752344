/*
 * Holds, as one shared instance, the selected motif and all composition parameters, and turns them
 * into a Song through native code. compose() pushes tempo, key, style and obbligato settings to
 * the native side, prepares it, has ReadCompositionDB choose a chord progression, runs the native
 * composition, and then builds a Song that points at the motif. These steps run in that order on
 * each call.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import jp.co.dradania.emiapp.chordanacomposer.motif.Motif;
import jp.co.dradania.emiapp.chordanacomposer.song.Song;

public class Composer {

    static {
        // Loads the native library when the class initializes, before any native method on this
        // class can be called.
        System.loadLibrary("sssg");
    }

    /**
     * Created eagerly, so every getInstance call returns the same object and its fields act as
     * global state.
     */
    private static Composer instance = new Composer();

    private Composer() {
    }

    public static Composer getInstance() {
        return instance;
    }


    /**
     * 選択されたモチーフ
     */
    public Motif motif;

    /**
     * 作成された楽曲
     */
    public Song song;

    public int tempo = 120;

    public boolean useMotifTempo = true;

    public int key = 0;

    public boolean autoKey = true;

    public int motifPart  = 0;

    /**
     * コード進行の選択に使うインスタンス
     */
    private ReadCompositionDB compositionDb = ReadCompositionDB.getInstance();


    public int genre = 4;

    public int concept = 2;

    public double melodyJump = 0.0;

    public double melodyTension = 0.0;

    public double melodyChange = 0.0;

    public int motifLock = 0;

    public ObbligatoParam primaryObbligato = new ObbligatoParam(0);
    public ObbligatoParam secondaryObbligato = new ObbligatoParam(1);

    /**
     * 楽曲を作成します。
     *
     * {@link #motif}を構成の元にします。
     *
     * 作成に成功した場合は true、失敗した場合はfalseがかえります。
     * @return 作成の成否
     */
    public boolean compose() {
        // Returns false without touching native state when no motif has been set.
        if (motif == null) return false;

        motif.saveUserMotif();

        // ネイティブ側にパラメータを設定
        this.nSetTempoKey(tempo, useMotifTempo, key, autoKey, motifPart);

        this.nSetParams(genre, concept, melodyJump, melodyTension, melodyChange, motifLock);
        // Sent once per obbligato part; the two ObbligatoParam objects are built with 0 and 1 as
        // their constructor argument.
        this.nSetObbligato(primaryObbligato.trackNo, primaryObbligato.partA, primaryObbligato.partB, primaryObbligato.partC,
                primaryObbligato.fuga, primaryObbligato.variation);
        this.nSetObbligato(secondaryObbligato.trackNo, secondaryObbligato.partA, secondaryObbligato.partB, secondaryObbligato.partC,
                secondaryObbligato.fuga, secondaryObbligato.variation);

        // Runs after all parameters are set and before the chord progression is chosen and
        // nCompose runs.
        this.prepareCompose();

        /**
         * コード進行の選択
         */
        compositionDb.chooseChordProg();

        this.nCompose();
        // Each successful call replaces song with a new one that holds the motif, genre and
        // concept, and is marked edited.
        song = new Song();
        song.initDefaults();
        song.motif = this.motif;
        song.genre = genre;
        song.concept = concept;
        song.edited = true;
        return true;
    }

    private native void nSetParams(int genre, int concept, double melodyJump, double melodyTension, double melodyChange, int motifLock);

    private native void nSetTempoKey(int tempo, boolean useMotifTempo, int key, boolean autoKey, int motifPart);

    private native void nSetObbligato(int trackNo, int partA, int partB, int partC, int fuga, int variation);

    private native void prepareCompose();

    private native void nCompose();
}
