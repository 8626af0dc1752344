/*
 * Holds one track's obbligato settings as plain public integers, with parts, fuga and variation
 * all starting at zero.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

public class ObbligatoParam {
	public int trackNo;
	public int partA;
	public int partB;
	public int partC;
	public int fuga;
	public int variation;
	
	public ObbligatoParam(int trackNo) {
		this.trackNo = trackNo;
		partA = 0;
		partB = 0;
		partC = 0;
		fuga = 0;
		variation = 0;
	}
}
