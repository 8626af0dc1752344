/*
 * A singleton that wraps the native composition library and passes it the app's AssetManager on
 * each call. The instance is built eagerly when the class initializes. At that point the
 * constructor loads the native "sssg" library, runs nInit and reads the built-in mochief database.
 * MyApp.getAppContext() must therefore already return a context the first time this class is
 * touched. Every public method forwards to a native function, so results and failures come from
 * the native side.
 */
package jp.co.dradania.emiapp.chordanacomposer.compose;

import android.content.Context;
import android.content.res.AssetManager;

import jp.co.dradania.emiapp.chordanacomposer.MyApp;

/**
 * 作曲機能で必要なデータベースの読み込み、選択などを行う
 */
public class ReadCompositionDB {
	private static ReadCompositionDB instance = new ReadCompositionDB();
	private Context context;
	
	private ReadCompositionDB(){
		System.loadLibrary("sssg");

		//native関数の準備
		context = MyApp.getAppContext();
		nInit(context.getAssets());
		
		//DBの読み込み
		readMochiefDB();
	}
	public static ReadCompositionDB getInstance(){
		return instance;
	}
	
	/**
	 * ユーザーご自由DBの読み込み
	 */
	public boolean loadUserMochief() {
		// Reads the user file from the asset path "music/usermochief.mid". The boolean result
		// comes straight from the native reader.
		return nReadUserMochief(context.getAssets(), "music/usermochief.mid");
	}

	/**
	 * コード進行を選択する
	 */
	public int chooseChordProg()
	{
		// The returned int comes from the native chooser; the index or code it carries is defined
		// by the native side.
		return nChooseChordProg(context.getAssets());
	}
	
	/**
	 * Assetsに保存されている譜面を読み込む
	 */
	public void readMochiefDB(){
		nReadMochiefDB(context.getAssets());
	}
	
/*
 * Native関数の宣言
 */
	private native void nInit(AssetManager assetManager);	
	private native boolean nReadUserMochief(AssetManager assetManager, String fileName);
	private native int nChooseChordProg(AssetManager assetManager);
	private native void nReadMochiefDB(AssetManager assetManager);
	private native void nDelTrack(int iDrum, int iMelo);
	
	/**
	 * 選択したトラックを削除
	 * 
	 * @param	iDrum			[in]	Drumの選択
	 * @param	iMelo			[in]	Meloの選択
	 */
	public void deleteTrack(int iDrum, int iMelo) {
		nDelTrack(iDrum, iMelo);
	}
}
