/*
 * Persists a user-recorded motif as a row of the Motifs table, which holds its title, creation
 * date, tempo, length, measure count and input type, while its note data goes to a ".mid" file in
 * the app's files directory named after the row id. Both constructors load the native library
 * "sssg" and take the shared CPlayer, so every instance can reach the native score and the player
 * settings. saveUserMotif saves the row before writing the file, so that the file path already
 * contains the new id. restore loads the file back and pushes the saved settings into the player,
 * and makeScore and the note methods then read and edit the score held natively.
 */
package jp.co.dradania.emiapp.chordanacomposer.motif;

import android.util.Log;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;
import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.song.Song;

/**
 * Each instance is one row, and Song rows point back to it through their Motif column.
 */
@Table(name = "Motifs")
public class Motif extends Model {
    @Column(name = "Title")
    public String title;
    @Column(name = "CreateDate")
    public Date createDate;
    @Column(name = "Tempo")// current tempo of saved motif
    public int tempo;
    @Column(name = "Length")// current motif length of saved motif
    public int length;
    @Column(name = "Measure")// current motif measure setting of saved motif
    public int measure;
    @Column(name = "InputType")// input type of saved motif
    public int inputType;

    /**
     * Returns the Song rows whose Motif column holds this motif's id; deleteMotif uses them to
     * clear those links.
     */
    public List<Song> getSongs(){
        return getMany(Song.class, "Motif");
    }
    private CPlayer player;

    /**
     * Leaves every column field unset; only the native library and the player reference are
     * prepared.
     */
    public Motif() {
        super();
        System.loadLibrary("sssg");
        player = CPlayer.getInstance();
    }
    /**
     * Builds a new, unsaved motif from the player's current recording settings: the default title
     * string, the current time, the recording tempo, the motif length and the measure count. type
     * is kept as inputType, which the list maps to an icon (0, 10, 11, 12).
     */
    public Motif(int type){
        super();
        System.loadLibrary("sssg");
        player = CPlayer.getInstance();
        title = MyApp.getAppContext().getString(R.string.default_motif_name);
        createDate = new Date();
        tempo = player.getRecTempo();
        length = player.getMotifLength();
        measure = player.getMotifMeasure();

        inputType = type;
    }

    public String getFormattedCreateDate(){
        // Uses 24-hour time in the device's default locale, for example "yyyy-MM-dd HH:mm:ss" with
        // zero-padded fields.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(createDate);
    }

    /**
     * For row id 7 this gives "<files dir>/usermotif7.mid"; an unsaved motif gets
     * "usermotif0.mid", so all unsaved motifs share one path.
     */
    private String getFilePath(){
        String filePath = "";
        String path = MyApp.getAppContext().getFilesDir().getPath();
        // an unsaved motif has no id; unboxing it fails and 0 is used
        long id = 0L;
        try{id = getId();   }catch(Exception e){}
        filePath = path + "/" +"usermotif"+id+".mid";

        return filePath;
    }

    /**
     * Stores the player's play tempo, not the recording tempo, then saves the row so getId is set,
     * and then writes the notes to the id-based path. Writing the file before save would target
     * usermotif0.mid. Returns the id that save produced.
     */
    public final Long saveUserMotif() {
        tempo = player.getPlayTempo();
        Long id = this.save();
        String filepath = getFilePath();
        Log.d("motif",  filepath);
        nSaveUserMotif(filepath);
        return id;
    }
    /**
     * Unlinks and saves every related song first, so the songs remain with a null motif. It then
     * deletes the row and the file, and a failure in either is only logged.
     */
    public void deleteMotif(){
        // remove song's relation
        List<Song> songs = getSongs();
        for(int i=0; i<songs.size();i++){
            Song song = songs.get(i);
            song.motif = null;
            song.save();
        }
        // delete motif
        String path = getFilePath();
        File file = new File(path);
        try {
            this.delete();
            if(file.exists()) file.delete();
        }catch(Exception e){
            Log.e("motif", "error delete");
        }
    }

    public int restore() {
        // A nonzero result counts as loaded; on 0 the player's tempo, length and measure count are
        // left as they were.
        int result = nRestoreUserMotif(getFilePath());
        if (result != 0) {
            // apply the saved tempo, length and measure to the player
            player.setPlayTempo(tempo);
            player.setMotifLength(length);
            player.maxMeasureMotif = this.measure;
        }
        return result;
    }

    /**
     * With restoreFirst false, loading is skipped and the score is built from the data already
     * held natively. The score is built only on a result of exactly 1: if restore returned 2, the
     * player settings are applied but that 2 is returned without building.
     */
    public int makeScore(boolean restoreFirst) {
        int result;
        if(restoreFirst){
            result = restore();
        }else{
            result = 1;
        }
        if (result == 1) {
            result = nMakeScoreData(this.measure);
        }
        return result;
    }

    /**
     * Fills result[0], result[1] and result[2] with the note number, length and start offset at
     * (measureIdx, noteIdx), so result needs at least three slots.
     */
    public void readScoreNote(int measureIdx, int noteIdx, int[] result){
        result[0] = nGetScoreNoteNum(measureIdx, noteIdx);
        result[1] = nGetScoreNoteLength(measureIdx, noteIdx);
        result[2] = nGetScoreNoteStartBefore(measureIdx, noteIdx);
    }

    public native void nMoveUpNote();
    public native void nMoveDownNote();
    public native void nMoveLeftNote();
    public native void nMoveRightNote();

    private native int nRestoreUserMotif(String filename);
    private native int nSaveUserMotif(String filename);
    private native int nMakeScoreData(int measure);
    private native int nGetScoreNoteNum(int measureIdx, int noteIdx);
    private native int nGetScoreNoteStartBefore(int measureIdx, int noteIdx);
    private native int nGetScoreNoteLength(int measureIdx, int noteIdx);

    public void setEditTarget(int measureIdx, int noteIdx){
        // The caller's noteIdx (a step index) is mapped through nGetNoteOrder before the edit
        // target is set.
        nSetEditTarget(measureIdx, nGetNoteOrder(measureIdx, noteIdx));
    }
    private native int  nGetNoteOrder(int measureIdx, int noteIdx);
    private native void nSetEditTarget(int measureIdx, int noteOrder);
    private native void nResetEditTarget();
    private native void nDeleteNote(int measureIdx, int noteOrder);

    /**
     * Maps the step index to a note order in the same way as setEditTarget, then clears the edit
     * target so it no longer points at the removed note.
     */
    public void deleteNote(int measureIdx, int noteIdx){
        nDeleteNote(measureIdx, nGetNoteOrder(measureIdx, noteIdx));
        nResetEditTarget();
    }

    /**
     * Inserts only when startBefore is 0 or more and the step holds no note (note number 0 or
     * less). For example, startBefore -1 or an occupied step returns false and leaves the score
     * unchanged.
     */
    public boolean insertNote(int measureIdx, int startBefore, int noteLength, int noteNumber){
        boolean result = false;
        if(startBefore >= 0 && nGetScoreNoteNum(measureIdx, startBefore) <= 0){
            nInsertNote(measureIdx, startBefore, noteLength, noteNumber);
            nResetEditTarget();
            result = true;
        }
        return result;
    }
    private native void nInsertNote(int measureIdx, int startBefore, int noteLength, int noteNumber);
}
