/*
 * Persisted song record whose musical content lives in native code. The database row keeps title,
 * date, genre, concept, measure count, tempo and motif, while notes and chords are saved to and
 * restored from a MIDI file in app storage named after the row id. The shared CPlayer singleton
 * supplies and receives the tempo and measure length. A typical flow is loadSong or
 * prepareScoreData to bring the song into native code, then per-measure queries for notes and
 * chords, edit calls, and saveSong to write both the row and the file.
 */
package jp.co.dradania.emiapp.chordanacomposer.song;

import android.content.Context;
import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.motif.Motif;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;

@Table(name = "Songs")
public class Song extends Model {
    @Column(name = "CreateDate")
    public Date createDate;

    @Column(name = "Title")
    public String title;

    @Column(name = "Genre")
    public int genre;

    @Column(name = "Concept")
    public int concept;

    @Column(name = "Measure")
    public int measure;

    @Column(name = "Tempo")
    public int tempo;

    @Column(name = "Motif")
    public Motif motif;

    /**
     * Not a database column; it is set to false on construction and after each load.
     */
    public boolean edited;

    private CPlayer player;

    public Song (){
        // Runs for every instance, including rows ActiveAndroid builds when querying; loading an
        // already loaded library again does nothing.
        System.loadLibrary("sssg");
        player = CPlayer.getInstance();
        edited = false;
    }

    public String getCreateDateText(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(createDate);
    }

    public void initDefaults(){
        Context context = MyApp.getAppContext();
        createDate = new Date();
        title = context.getString(R.string.default_song_name);
        tempo = player.nGetTempo();
        // The measure count comes from the song currently held in native code, not from this row.
        measure = nGetSongMeasureLength();
    }

    ////////functions for exporting wav / midi
    private String getExternalDir(){
        return MyApp.getAppContext().getExternalFilesDir(null).getPath();
    }

    public String saveMidiToExternal(){
        String strDir = getExternalDir();
        long id = 0;
        try {
            // An unsaved song has a null id, so unboxing throws and is swallowed, leaving id 0; a
            // song with id 5 writes song5.mid, an unsaved one song0.mid.
            id = getId();
        } catch (Exception e){};
        String filePath = strDir + "/song" + id + ".mid";
        nSaveSong(filePath);

        return filePath;
    }

    public String exportWav(){
        String strDir = getExternalDir();
        // The file name is fixed, so each export replaces the previous file.
        String filePath = strDir + "/chordanacomposer.wav";

        nExportWav(filePath);

        return filePath;
    }

    private String getInternalSavePath(){
        Context context = MyApp.getAppContext();
        String strDir = context.getFilesDir().getPath();
        long id = 0;
        try {
            id = this.getId();
        } catch (Exception e){};

        return strDir + "/usersong"+ id +".mid";
    }

    public final Long saveSong(){
        // Captures the tempo the player is using now, so the stored row matches what was heard.
        tempo = player.getPlayTempo();
        // Saving first gives a new song its id, which the file name below needs; with the order
        // reversed a new song would write usersong0.mid.
        Long id = this.save();
        nSaveSong(getInternalSavePath());
        return id;
    }

    public void deleteSong() {
        // The MIDI file is removed first, then the database row.
        String strPath = getInternalSavePath();
        File file = new File( strPath );
        if( file.exists() ) {
            file.delete();
        }
        delete();
    }

    public int loadSong(){
        int ret = nRestoreSong(getInternalSavePath());
        // A non-zero result from the native restore counts as loaded, and only then are this row's
        // tempo and measure count pushed into the player.
        if (ret != 0){
            player.setPlayTempo(tempo);
            player.maxMeasureSong = measure;
        }
        edited = false;
        return ret;
    }

    public int prepareScoreData(boolean restore) {
        /////////////////////////////////////restore and make score
        int ret = (restore ? loadSong() : 1);
        // Without restore, the song already in native code is used as is. Only a result of exactly
        // 1 goes on to build score data; any other value is returned unchanged.
        if (ret == 1){
            return nMakeScoreData();
        } else
            return ret;
    }

    /**
     * Fills the first three slots of arrayData with note number, length and start offset, so the
     * array needs at least three elements.
     */
    public void getScoreNote(int measureIndex, int noteIndex, int arrayData[])
    {
        arrayData[0] = nGetScoreNoteNum(measureIndex, noteIndex);
        arrayData[1] = nGetScoreNoteLength(measureIndex, noteIndex);
        arrayData[2] = nGetScoreNoteStartBefore(measureIndex, noteIndex);
    }

    public int getElementId(int measureIndex){
        return nGetElementId(measureIndex);
    }

    /**
     * Codes 11–14 name sections A–D and 1–3 name Intro, Bridge and Ending; e.g. getElementId
     * returning 12 shows "B", and an unlisted code shows "Null".
     */
    public String getSectionName(int sectionId){
        String ret;
        switch(sectionId){
            case 11:
                ret = "A";
                break;
            case 12:
                ret = "B";
                break;
            case 13:
                ret = "C";
                break;
            case 14:
                ret = "D";
                break;
            case 1:
                ret = "Intro";
                break;
            case 2:
                ret = "Bridge";
                break;
            case 3:
                ret = "Ending";
                break;
            default:
                ret = "Null";
        }
        return ret;
    }
    public int getChordNum(int measureIndex) {
        return nGetChordNum(measureIndex);
    }

    public String getChordName(int measureIndex, int chordIndex) {
        String ret = "";
        int chordCount = getChordNum(measureIndex);
        // With no chords in the measure the name is empty; otherwise root and type codes are
        // joined, e.g. root 7 with type 2 gives "G" + "7" = "G7".
        if (chordCount > 0){
            int root = nGetChordRootByNum(measureIndex, chordIndex);
            int type = nGetChordTypeByNum(measureIndex, chordIndex);
            ret = ChordInfo.getNoteName(root)+ChordInfo.getChordTypeName(type);
        } else {
            ret = "";
        }
        return ret;
    }

    public int getChordPosition(int measureIndex, int chordIndex) {
        return nGetChordPositionByNum(measureIndex, chordIndex);
    }

    ///////// functions for editor
    // pushed the note to enable edit operations //////////
    public void selectNoteForEdit(int measureIndex, int noteIndex) {
        // The displayed note index is converted to the native note order before the note is marked
        // as the edit target; the move methods below take no arguments.
        int noteOrder = nGetNoteOrder(measureIndex, noteIndex);
        Log.i("target", "idx:"+noteIndex+ " order:"+noteOrder);
        nSetEditTarget(measureIndex, noteOrder);
    }
    // up
    public native void nMoveUpNote();
    // down
    public native void nMoveDownNote();
    // right
    public native void nMoveRightNote();
    // left
    public native void nMoveLeftNote();

    public void deleteNote(int measureIndex, int noteIndex) {
        int noteOrder = nGetNoteOrder(measureIndex, noteIndex);
        nDeleteNote(measureIndex, noteOrder);
        // Clears the target that pointed at the removed note.
        nResetEditTarget();
    }

    public boolean addNote(int measureIndex, int noteIndex, int noteLength, int noteNumber) {
        // Inserts only at a non-negative index whose current note number is zero or less, passing
        // noteIndex straight to the native insert as its order; otherwise returns false and
        // changes nothing.
        if( (noteIndex >= 0) && (nGetScoreNoteNum(measureIndex, noteIndex) <= 0) ) {
            nInsertNote(measureIndex, noteIndex, noteLength, noteNumber);
            nResetEditTarget();
            return true;
        }
        return false;
    }

    ///////// native interfaces ///////
    private native int nRestoreSong(String filePath);
    private native int nMakeScoreData();
    private native int nGetSongMeasureLength();
    private native int nGetScoreNoteNum(int measureIndex, int noteIndex);
    private native int nGetScoreNoteLength(int measureIndex, int noteIndex);
    private native int nGetScoreNoteStartBefore(int measureIndex, int noteIndex);
    private native int nGetElementId(int measureIndex);
    private native int nGetChordPositionByNum(int measureIndex, int chordIndex);
    private native int nGetChordRootByNum(int measureIndex, int chordIndex);
    private native int nGetChordTypeByNum(int measureIndex, int chordIndex);
    private native int nGetChordNum(int measureIndex);

    private native int nSaveSong(String filePath);
    private native int nExportWav(String filePath);

    /////editing functions
    private native void nSetEditTarget(int measureIndex, int noteOrder);
    private native void nResetEditTarget();
    private native void nDeleteNote(int measureIndex, int noteOrder);
    private native void nInsertNote(int measureIndex, int noteOrder, int noteLength, int noteNumber);
    private native int nGetNoteOrder(int measureIndex, int noteIndex);
}
