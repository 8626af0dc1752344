/*
 * Shows the splash layout without a title bar for one second. A Handler callback then starts
 * MainTabActivity and finishes the splash, so Back from the main screen does not return to it.
 */
package jp.co.dradania.emiapp.chordanacomposer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//タイトルを非表示にする
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		//レイアウトXMLをセット
		setContentView(R.layout.splash);

		//Handlerを使う
		handler = new Handler();

		//1秒後にhandlerを実行
		handler.postDelayed(new StartMainRunnable(), 1000);
	}

	/**
	 * Created in onCreate and cleared in onDestroy. Removing its pending callback means the main
	 * screen is never started after the splash is gone.
	 */
	private Handler handler;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving the splash within its second opens no main screen.
		handler.removeCallbacksAndMessages(null);
	}

	class StartMainRunnable implements Runnable{
		public void run(){
			//メイン画面スタート
			startMainActivity();
		}
	}
	public void startMainActivity(){
		//メイン画面へ遷移
		startActivity(new Intent(getApplication(), MainTabActivity.class));
		SplashActivity.this.finish();
	}

}
