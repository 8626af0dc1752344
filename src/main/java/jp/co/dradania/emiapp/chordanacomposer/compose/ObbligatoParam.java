package jp.co.dradania.emiapp.chordanacomposer.compose;

public class ObbligatoParam {
	public int trackNo;
	public int volume;
	public int pan;
	public int transpose;
	public int delay;
	public int length;
	
	/**
	 * Every value except the track number starts at 0.
	 */
	public ObbligatoParam(int trackNo) {
		this.trackNo = trackNo;
		volume = 0;
		pan = 0;
		transpose = 0;
		delay = 0;
		length = 0;
	}
}
