/*
 * Draws one measure of a motif or a song onto a layout whose note, accidental, dot, ledger and
 * lyric views already exist, and slides a view across that measure during playback. A constructor
 * asks the model to prepare its score data, then init fetches the shared helpers and the reference
 * pitch. drawMeasure clears the views, then walks the measure through fillNoteInfo. Each note gets
 * its glyph first, then its vertical position, then its ledger lines. For a song, chord names go
 * into the lyric views. Every drawing method shares the motif/song fields, noteHelper and
 * baseNote, so init must have run before any of them.
 */
package jp.co.dradania.emiapp.chordanacomposer.uiparts;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.dradania.emiapp.chordanacomposer.R;
import jp.co.dradania.emiapp.chordanacomposer.motif.Motif;
import jp.co.dradania.emiapp.chordanacomposer.player.CPlayer;
import jp.co.dradania.emiapp.chordanacomposer.song.Song;

public class ScoreMaker {

	private Context context;
	
	private Motif motif;
	private Song song;
	
	//Notes
	private int[] noteViewIds = {
			R.id.note1, R.id.note2, R.id.note3, R.id.note4,
			R.id.note5, R.id.note6, R.id.note7, R.id.note8,
			R.id.note9, R.id.note10, R.id.note11, R.id.note12,
			R.id.note13, R.id.note14, R.id.note15, R.id.note16};
	/**
	 * Indexed by the same slot (0 to 15) as noteViewIds, so one slot's note, accidental and dot
	 * views always share an index.
	 */
	private int[] accidentalViewIds = {
			R.id.accidental1, R.id.accidental2, R.id.accidental3, R.id.accidental4,
			R.id.accidental5, R.id.accidental6, R.id.accidental7, R.id.accidental8,
			R.id.accidental9, R.id.accidental10, R.id.accidental11, R.id.accidental12,
			R.id.accidental13, R.id.accidental14, R.id.accidental15, R.id.accidental16};
	private int[] dotViewIds = {
			R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4,
			R.id.dot5, R.id.dot6, R.id.dot7, R.id.dot8,
			R.id.dot9, R.id.dot10, R.id.dot11, R.id.dot12,
			R.id.dot13, R.id.dot14, R.id.dot15, R.id.dot16};
	/**
	 * Five high ledger views per slot: slot i owns entries i*5 to i*5+4, which is why there are
	 * 16*5 = 80.
	 */
	private int[] highLedgerViewIds = {
			R.id.high_ledger1, R.id.high_ledger2, R.id.high_ledger3, R.id.high_ledger4, R.id.high_ledger5,
			R.id.high_ledger6, R.id.high_ledger7, R.id.high_ledger8, R.id.high_ledger9, R.id.high_ledger10,
			R.id.high_ledger11, R.id.high_ledger12, R.id.high_ledger13, R.id.high_ledger14, R.id.high_ledger15,
			R.id.high_ledger16, R.id.high_ledger17, R.id.high_ledger18, R.id.high_ledger19, R.id.high_ledger20,
			R.id.high_ledger21, R.id.high_ledger22, R.id.high_ledger23, R.id.high_ledger24, R.id.high_ledger25,
			R.id.high_ledger26, R.id.high_ledger27, R.id.high_ledger28, R.id.high_ledger29, R.id.high_ledger30,
			R.id.high_ledger31, R.id.high_ledger32, R.id.high_ledger33, R.id.high_ledger34, R.id.high_ledger35,
			R.id.high_ledger36, R.id.high_ledger37, R.id.high_ledger38, R.id.high_ledger39, R.id.high_ledger40,
			R.id.high_ledger41, R.id.high_ledger42, R.id.high_ledger43, R.id.high_ledger44, R.id.high_ledger45,
			R.id.high_ledger46, R.id.high_ledger47, R.id.high_ledger48, R.id.high_ledger49, R.id.high_ledger50,
			R.id.high_ledger51, R.id.high_ledger52, R.id.high_ledger53, R.id.high_ledger54, R.id.high_ledger55,
			R.id.high_ledger56, R.id.high_ledger57, R.id.high_ledger58, R.id.high_ledger59, R.id.high_ledger60,
			R.id.high_ledger61, R.id.high_ledger62, R.id.high_ledger63, R.id.high_ledger64, R.id.high_ledger65,
			R.id.high_ledger66, R.id.high_ledger67, R.id.high_ledger68, R.id.high_ledger69, R.id.high_ledger70,
			R.id.high_ledger71, R.id.high_ledger72, R.id.high_ledger73, R.id.high_ledger74, R.id.high_ledger75,
			R.id.high_ledger76, R.id.high_ledger77, R.id.high_ledger78, R.id.high_ledger79, R.id.high_ledger80};
	/**
	 * Four low ledger views per slot: slot i owns entries i*4 to i*4+3, giving 16*4 = 64.
	 */
	private int[] lowLedgerViewIds = {
			R.id.low_ledger1, R.id.low_ledger2, R.id.low_ledger3, R.id.low_ledger4, R.id.low_ledger5,
			R.id.low_ledger6, R.id.low_ledger7, R.id.low_ledger8, R.id.low_ledger9, R.id.low_ledger10,
			R.id.low_ledger11, R.id.low_ledger12, R.id.low_ledger13, R.id.low_ledger14, R.id.low_ledger15,
			R.id.low_ledger16, R.id.low_ledger17, R.id.low_ledger18, R.id.low_ledger19, R.id.low_ledger20,
			R.id.low_ledger21, R.id.low_ledger22, R.id.low_ledger23, R.id.low_ledger24, R.id.low_ledger25,
			R.id.low_ledger26, R.id.low_ledger27, R.id.low_ledger28, R.id.low_ledger29, R.id.low_ledger30,
			R.id.low_ledger31, R.id.low_ledger32, R.id.low_ledger33, R.id.low_ledger34, R.id.low_ledger35,
			R.id.low_ledger36, R.id.low_ledger37, R.id.low_ledger38, R.id.low_ledger39, R.id.low_ledger40,
			R.id.low_ledger41, R.id.low_ledger42, R.id.low_ledger43, R.id.low_ledger44, R.id.low_ledger45,
			R.id.low_ledger46, R.id.low_ledger47, R.id.low_ledger48, R.id.low_ledger49, R.id.low_ledger50,
			R.id.low_ledger51, R.id.low_ledger52, R.id.low_ledger53, R.id.low_ledger54, R.id.low_ledger55,
			R.id.low_ledger56, R.id.low_ledger57, R.id.low_ledger58, R.id.low_ledger59, R.id.low_ledger60,
			R.id.low_ledger61, R.id.low_ledger62, R.id.low_ledger63, R.id.low_ledger64};	
	/**
	 * drawMeasure writes a chord at position p into entry p-2, so only chord positions 2 to 17 can
	 * be shown.
	 */
	private int[] lyricViewIds = {
			R.id.lyric1, R.id.lyric2, R.id.lyric3, R.id.lyric4,
			R.id.lyric5, R.id.lyric6, R.id.lyric7, R.id.lyric8,
			R.id.lyric9, R.id.lyric10, R.id.lyric11, R.id.lyric12,
			R.id.lyric13, R.id.lyric14, R.id.lyric15, R.id.lyric16};
	
	/**
	 * Note number of F3, the pitch whose vertical offset in placeNote is zero before any
	 * whole-note adjustment.
	 */
	private int baseNote;
	
	/**
	 * Staff steps for 0 to 11 semitones above baseNote, where negative means upward; placeNote
	 * turns each step into 4dp. For example, 2 semitones up gives -1 step, which is -4dp.
	 */
	private int[] sharpSemitoneOffsets = {0, 0, -1, -2, -2, -3, -3, -4, -4, -5, -6, -6};
	/**
	 * Staff steps for 0 to 11 semitones below baseNote, where positive means downward. For
	 * example, 3 semitones down gives 2 steps, which is 8dp.
	 */
	private int[] flatSemitoneOffsets = {0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6, 7};
	NoteHelper noteHelper;
	
	private CPlayer player;
	
	/**
	 * A song with an id prepares its score data with true, and one without an id with false. A
	 * null song is skipped, and drawMeasure then sees an all-zero noteInfo and draws a whole rest.
	 */
	public ScoreMaker(Context context, Song song){
		this.context = context;
		this.song = song;
		if(song != null){
			if(song.getId() != null){
				song.prepareScoreData(true);
			}else{
				song.prepareScoreData(false);
			}
		}
		this.init();
	}
	
	/**
	 * Same preparation as the song constructor, but through makeScore on the motif.
	 */
	public ScoreMaker(Context context, Motif motif){
		this.context = context;
		this.motif = motif;
		if(motif != null){
			if(motif.getId() != null){
				motif.makeScore(true);
			}else{
				motif.makeScore(false);
			}
		}
		this.init();
	}
	
	
	/**
	 * baseNote depends on noteHelper, so noteHelper has to be assigned first.
	 */
	public void init(){
		noteHelper = NoteHelper.getInstance();
		baseNote = noteHelper.getNoteNumber("F3");
		player = CPlayer.getInstance();
	}
	
	/**
	 * Unlike the constructor, there is no null check here, so motif must not be null. The song
	 * field is left as it was, but fillNoteInfo prefers the motif.
	 */
	public void setMotif(Motif motif){
		this.motif = motif;
		if(motif.getId() != null){
			motif.makeScore(true);
		}else{
			motif.makeScore(false);
		}
	}
	
	public void drawMeasure(View v, int measureIndex, boolean selectable){

		// A fresh all-zero array on each call, so a data source that fills nothing reads as "no
		// notes".
		int[] noteInfo = new int[3];
		// Layout views are reused between measures, so every glyph from the previously drawn
		// measure has to be hidden before drawing.
		this.clearNotes(v, selectable);
		((TextView)v.findViewById(R.id.measure_num)).setText(String.valueOf(measureIndex+1));		

		// a measure is 16 units long
		int i=0;
		// i advances by each note's length, so it is always the start unit of the current note,
		// and that note is drawn in view slot i.
		while(i<16){
			this.fillNoteInfo(measureIndex, i, noteInfo);

			// All three values zero means the measure has no more notes. If that happens at unit
			// 0, the measure is empty and gets a whole rest.
			if((noteInfo[0] == 0) & (noteInfo[1] == 0) & (noteInfo[2] == 0)){
				if(i == 0){
					this.setRestSymbol(v, i, 16);
				}
				break;
			}
			
			// A pitch of -1 marks a rest, and noteInfo[1] then holds the rest's length.
			if(noteInfo[0] != -1){
				// setNoteSymbol must come before placeNote, because placeNote compares the glyph
				// text with the whole-note symbol and only moves the dot if it is already visible.
				this.setNoteSymbol(v, i, noteInfo[0], noteInfo[1]);
				this.placeNote(v, i, noteInfo[0]);
				this.showLedgerLines(v, i, noteInfo[0]);
			}else{
				this.setRestSymbol(v, i, noteInfo[1]);
			}
			
			i = i + noteInfo[1];
			// A zero length would leave i unchanged and loop forever, so drawing of this measure
			// stops here.
			if(noteInfo[1] == 0){
				Log.e("scoremaker", "mes:"+measureIndex+" no Length");
				break;
			}
		}
		
		// Chord names are only drawn for a song; a motif leaves the lyric views as they were.
		if(song != null){
			int chordNum = song.getChordNum(measureIndex);
			String[] chordNames = new String[chordNum];

			this.clearLyrics(v);
			for(int j=0;j<chordNum;j++){
				chordNames[j] = song.getChordName(measureIndex, j);
			}
			for(int j=0;j<chordNum;j++){
				int index = song.getChordPosition(measureIndex, j);
				// Chords at positions 0 and 1 have no lyric view and are skipped.
				if(index >= 2){
					TextView tv = (TextView)v.findViewById(lyricViewIds[index-2]);
					tv.setText(chordNames[j]);
					tv.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	
	/**
	 * Picks the glyph from the length in sixteenth units. Pitches at or above Bf3 get stem-down
	 * forms. Lengths 3, 6 and 12 reuse the glyphs for 2, 4 and 8 and also show the dot. Any other
	 * length returns early and leaves the note view hidden.
	 */
	public void setNoteSymbol(View v, int index, int note, int length){
		MusicNoteTextView noteTV = (MusicNoteTextView)v.findViewById(noteViewIds[index]);
		MusicNoteTextView dotTV = (MusicNoteTextView)v.findViewById(dotViewIds[index]);
		
		switch (length) {
		case 1:
			if(note < noteHelper.getNoteNumber("Bf3")){
				noteTV.setText(R.string.noteSixteenth);
			}else{
				noteTV.setText(R.string.noteSixteenthStemDown);
			}
			break;
		case 2:
			if(note < noteHelper.getNoteNumber("Bf3")){
				noteTV.setText(R.string.noteEighth);
			}else{
				noteTV.setText(R.string.noteEighthStemDown);
			}
			break;
		case 3:
			if(note < noteHelper.getNoteNumber("Bf3")){
				noteTV.setText(R.string.noteEighth);
			}else{
				noteTV.setText(R.string.noteEighthStemDown);
			}
			dotTV.setText(R.string.noteDot);
			dotTV.setVisibility(View.VISIBLE);
			break;
		case 4:
			if(note < noteHelper.getNoteNumber("Bf3")){
				noteTV.setText(R.string.noteQuarter);
			}else{
				noteTV.setText(R.string.noteQuarterStemDown);
			}
			break;
		case 6:
			if(note < noteHelper.getNoteNumber("Bf3")){
				noteTV.setText(R.string.noteQuarter);
			}else{
				noteTV.setText(R.string.noteQuarterStemDown);
			}
			dotTV.setText(R.string.noteDot);
			dotTV.setVisibility(View.VISIBLE);
			break;
		case 8:
			if(note < noteHelper.getNoteNumber("Bf3")){
				noteTV.setText(R.string.noteHalf);
			}else{
				noteTV.setText(R.string.noteHalfStemDown);
			}
			break;
		case 12:
			if(note < noteHelper.getNoteNumber("Bf3")){
				noteTV.setText(R.string.noteHalf);
			}else{
				noteTV.setText(R.string.noteHalfStemDown);
			}
			dotTV.setText(R.string.noteDot);
			dotTV.setVisibility(View.VISIBLE);
			break;
		case 16:
			// A whole note has no stem, so pitch is not checked.
			noteTV.setText(R.string.noteWhole);
			break;
		default:
			return;
		}
		noteTV.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Uses the same length table as setNoteSymbol, including the dotted rest forms. An unsupported
	 * length returns before the view is made visible.
	 */
	public void setRestSymbol(View v, int index, int length){
		
		MusicNoteTextView noteTV = (MusicNoteTextView)v.findViewById(noteViewIds[index]);
		
		switch (length) {
		
		case 1:
			noteTV.setText(R.string.restSixteenth);
			break;
		case 2:
			noteTV.setText(R.string.restEighth);
			break;
		case 3:
			noteTV.setText(R.string.restEighthD);
			break;
		case 4:
			noteTV.setText(R.string.restQuarter);
			break;
		case 6:
			noteTV.setText(R.string.restQuarterD);
			break;
		case 8:
			noteTV.setText(R.string.restHalf);
			break;
		case 12:
			noteTV.setText(R.string.restHalfD);
			break;
		case 16:
			noteTV.setText(R.string.restWhole);
			break;
		default:
			return;
		
		}
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)noteTV.getLayoutParams();

		// Converts -16dp to pixels; at density 2 this is a top margin of -32px, which lifts the
		// rest by a fixed amount whatever the pitch.
		int margin = (int) (-16 * this.getResources().getDisplayMetrics().density);
		rp.setMargins(rp.leftMargin, margin, rp.rightMargin, rp.bottomMargin); 
		noteTV.setLayoutParams(rp);
		noteTV.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Turns the pitch's distance from baseNote into a top margin in dp. Java division and
	 * remainder truncate toward zero, so the absolute values work for notes below baseNote too.
	 * Trace: halfTone 14 gives octaves 1 and semitones 2, so (-1 - 7) * 4 = -32dp. halfTone -15
	 * gives octaves 1 and semitones 3, so (2 + 7) * 4 = 36dp.
	 */
	public void placeNote(View v, int index, int note){
		MusicNoteTextView noteTV = (MusicNoteTextView)v.findViewById(noteViewIds[index]);
		MusicNoteTextView accidentalTV = (MusicNoteTextView)v.findViewById(accidentalViewIds[index]);
		MusicNoteTextView dotTV = (MusicNoteTextView)v.findViewById(dotViewIds[index]);
		
		int halfTone = note - baseNote;
		
		//オクターブ上下音の数
		int octaves = Math.abs(halfTone/12);
		
		//オクターブ上/下の合計半音数
		int semitones = Math.abs(halfTone%12);

		//baseNoteとの位置関係
		int offsetDp;
		
		// halfTone 0 falls into the else branch, where flatSemitoneOffsets[0] + 0 gives an offset
		// of 0.
		if(halfTone > 0){
			//高い判定↓
			offsetDp = sharpSemitoneOffsets[semitones] + (-7*octaves);
			offsetDp = offsetDp * 4;
		}else{
			//低い判定↓
			offsetDp = flatSemitoneOffsets[semitones] + (7*octaves);
			offsetDp = offsetDp * 4;
		}
		
		
		// Shifts a whole note 4dp further up than a stemmed note at the same pitch. This check
		// relies on setNoteSymbol having already set the glyph.
		String wholeNote = getResources().getString(R.string.noteWhole);
		if(noteTV.getText().equals(wholeNote)){
			offsetDp -= 4;
		}
		RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)noteTV.getLayoutParams();
		rp.setMargins(rp.leftMargin, (int)(offsetDp * this.getResources().getDisplayMetrics().density), rp.rightMargin, rp.bottomMargin); 
		noteTV.setLayoutParams(rp);
		
		
		// Sharp is tested before flat, so a note that is both gets a sharp. The accidental sits
		// 4dp above the note's offset.
		if(noteHelper.isSharp(note)){
			rp = (RelativeLayout.LayoutParams)accidentalTV.getLayoutParams();
			rp.setMargins(rp.leftMargin, (int)((offsetDp-4)*this.getResources().getDisplayMetrics().density), rp.rightMargin, rp.bottomMargin); 
			accidentalTV.setText(R.string.accSharp);
			accidentalTV.setVisibility(View.VISIBLE);
			accidentalTV.setLayoutParams(rp);
		}else if(noteHelper.isFlat(note)){
			rp = (RelativeLayout.LayoutParams)accidentalTV.getLayoutParams();
			rp.setMargins(rp.leftMargin, (int)((offsetDp-4)*this.getResources().getDisplayMetrics().density), rp.rightMargin, rp.bottomMargin); 
			accidentalTV.setText(R.string.accFlat);
			accidentalTV.setVisibility(View.VISIBLE);
			accidentalTV.setLayoutParams(rp);
		}
		
		// The dot only follows the note when setNoteSymbol has made it visible for a dotted
		// length.
		if(dotTV.getVisibility() == View.VISIBLE){
			rp = (RelativeLayout.LayoutParams)dotTV.getLayoutParams();
			rp.setMargins(rp.leftMargin, (int)(offsetDp* this.getResources().getDisplayMetrics().density), rp.rightMargin, rp.bottomMargin); 
			dotTV.setLayoutParams(rp);
		}
		
	}
	
	
	/**
	 * Thresholds are checked independently and nest, so lower notes show more lines. A note at A2
	 * passes the Cs3 and A2 checks and shows two low ledgers; one at C5 passes the Af4 and C5
	 * checks and shows two high ledgers. The slot's lines are chosen with index*4 for low ledgers
	 * and index*5 for high ones.
	 */
	public void showLedgerLines(View v, int index, int note){
		if(note <= noteHelper.getNoteNumber("Cs3")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(lowLedgerViewIds[index*4+0]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note <= noteHelper.getNoteNumber("A2")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(lowLedgerViewIds[index*4+1]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note <= noteHelper.getNoteNumber("Fs2")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(lowLedgerViewIds[index*4+2]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note <= noteHelper.getNoteNumber("D2")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(lowLedgerViewIds[index*4+3]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note >= noteHelper.getNoteNumber("Af4")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(highLedgerViewIds[index*5+0]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note >= noteHelper.getNoteNumber("C5")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(highLedgerViewIds[index*5+1]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note >= noteHelper.getNoteNumber("Ef5")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(highLedgerViewIds[index*5+2]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note >= noteHelper.getNoteNumber("G5")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(highLedgerViewIds[index*5+3]);
			mntv.setVisibility(View.VISIBLE);
		}
		if(note >= noteHelper.getNoteNumber("Bf5")){
			MusicNoteTextView mntv = (MusicNoteTextView)v.findViewById(highLedgerViewIds[index*5+4]);
			mntv.setVisibility(View.VISIBLE);
		}


	}
	
	/**
	 * Hides all 16 slots with their 4 low and 5 high ledger views. With clickable set, it also
	 * resets their selected state so a previous selection does not carry over.
	 */
	public void clearNotes(View v, boolean clickable){

		for(int i=0;i<16;i++){
			MusicNoteTextView noteTV = (MusicNoteTextView)v.findViewById(noteViewIds[i]);
			MusicNoteTextView accidentalTV = (MusicNoteTextView)v.findViewById(accidentalViewIds[i]);
			MusicNoteTextView dotTV = (MusicNoteTextView)v.findViewById(dotViewIds[i]);
			noteTV.setVisibility(View.INVISIBLE);
			accidentalTV.setVisibility(View.INVISIBLE);
			dotTV.setVisibility(View.INVISIBLE);

			if(clickable){
				noteTV.setSelected(false);
				accidentalTV.setSelected(false);
				dotTV.setSelected(false);
			}
			
			for(int j=0;j<4;j++){
				MusicNoteTextView lowLedgerTV = (MusicNoteTextView)v.findViewById(lowLedgerViewIds[i*4+j]);
				lowLedgerTV.setVisibility(View.INVISIBLE);
				if(clickable){
					lowLedgerTV.setSelected(false);
				}
			}
			
			for(int j=0;j<5;j++){
				MusicNoteTextView highLedgerTV = (MusicNoteTextView)v.findViewById(highLedgerViewIds[i*5+j]);
				highLedgerTV.setVisibility(View.INVISIBLE);
				if(clickable){
					highLedgerTV.setSelected(false);
				}
			}

		}
	}
	
	/**
	 * Slides v horizontally from the x of the first accidental view to the x of the last dot view
	 * in scoreView. The total playback time is multiplied by 1000 for setDuration, which takes
	 * milliseconds, and divided by the measure count. For example, a total of 8 over 4 measures
	 * gives 2000ms. With neither a motif nor a song, the duration stays 0.
	 */
	public void startPlayback(View v, View scoreView){
		
		MusicNoteTextView start = (MusicNoteTextView)scoreView.findViewById(this.accidentalViewIds[0]);
		MusicNoteTextView end = (MusicNoteTextView)scoreView.findViewById(this.dotViewIds[15]);

		// getX reads the laid-out positions, so scoreView needs to have been laid out for the
		// sweep to cover the measure.
		Animation animation = new TranslateAnimation(start.getX(), end.getX(), 0, 0);
		long duration = 0;	
		if(motif != null){
			duration = (long)(((double)player.getMotifTotalTime()*1000) / (double)motif.measure);
		}else if(song != null){
			duration = (long)(((double)player.getSongTotalTime()*1000) / (double)song.measure);
		}
		animation.setDuration(duration);
		animation.setInterpolator( new LinearInterpolator() );
		
		v.startAnimation(animation);
	}
	
	
	private Resources getResources(){
		return this.context.getResources();
	}
	
	public void fillNoteInfo(int measureIndex, int noteIndex, int[] noteInfo){
		// A motif takes precedence when both are set. With neither, noteInfo is left unchanged.
		if(motif != null){
			motif.readScoreNote(measureIndex, noteIndex, noteInfo);
		}else if(song != null){
			song.getScoreNote(measureIndex, noteIndex, noteInfo);
		}
	}
	
	/**
	 * Runs before new chord names are written, so chords from a previously drawn measure are not
	 * left in the reused lyric views.
	 */
	private void clearLyrics(View v){
		for(int i=0;i<16;i++){
			TextView tv = (TextView)v.findViewById(lyricViewIds[i]);
			tv.setText(null);
			tv.setVisibility(View.INVISIBLE);
		}
	}
	
}
