/*
 * Sets up process-wide state once when the application starts: the application context, the
 * display density used by the dp and px helpers, the ActiveAndroid database, and a Google
 * Analytics tracker that other classes reach through the static field. All of these statics are
 * assigned in onCreate.
 */
package jp.co.dradania.emiapp.chordanacomposer;

import android.app.Application;
import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class MyApp extends Application {
    static float displayDensity;

    static public GoogleAnalytics analytics;
    static public Tracker tracker;

    private static Context appContext;

    public void onCreate() {
        this.appContext = getApplicationContext();

        displayDensity = getResources().getDisplayMetrics().density;

        ActiveAndroid.initialize(this);

        analytics = GoogleAnalytics.getInstance(this);
        analytics.setLocalDispatchPeriod(R.integer.ga_dispatchPeriod);

        tracker = analytics.newTracker("UA-XXXXXXXX-X");
        tracker.enableExceptionReporting(true);
        tracker.enableAdvertisingIdCollection(true);
        tracker.enableAutoActivityTracking(true);
    }

    public void onTerminate() {
        super.onTerminate();
        ActiveAndroid.dispose();
    }

    public static Context getAppContext(){
        return appContext;
    }

    public static float getDisplayDensity() {
        return displayDensity;
    }
    /**
     * Rounds to the nearest pixel. With a density of 2.75, 10 dp gives 27.5, which rounds to 28.
     */
    public static int dpToPx(int dp) {
        return Math.round(dp * displayDensity);
    }
    /**
     * The division is in float because the density is a float. At 2.75, 28 px gives about 10.18,
     * which rounds to 10.
     */
    public static int pxToDp(int px) {
        return Math.round(px / displayDensity);
    }
}
