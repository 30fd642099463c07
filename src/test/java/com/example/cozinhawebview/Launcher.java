/*
 * Starts the app the way a phone's launcher would and prints what the user would first see. It
 * looks up the package's launch intent and starts the activity named there. That activity is
 * driven through create, start and resume. The test then reads its WebView shadow, window flags,
 * action bar and spinner. It asserts nothing.
 */
package com.example.cozinhawebview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Robolectric launches the app as a phone's launcher does, and this prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Application phone = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // and then the next line throws a NullPointerException.
        Intent launch = phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher entry is not
        // MainActivity or a subclass of it, because the fields read below exist only there.
        Class<? extends MainActivity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(MainActivity.class);
        // Runs onCreate through onResume, so everything the activity sets up on launch is in place
        // before anything is read.
        MainActivity app = Robolectric.buildActivity(main, launch).create().start().resume().get();
        // The shadow records the last URL handed to loadUrl. The full-screen check tests the
        // single FLAG_FULLSCREEN bit of the window's flags.
        System.out.println("Loaded URL: " + shadowOf(app.wV).getLastLoadedUrl()
                + "\nFull screen: " + ((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0)
                + "\nAction bar hidden: " + !app.getSupportActionBar().isShowing()
                + "\nSpinner visible: " + (app.findViewById(R.id.preloadSite).getVisibility() == View.VISIBLE));
    }
}
