package com.example.cozinhawebview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.WindowManager;




import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String START_URL = "https://app.cozinha.example/login";
    private MainActivity app;
    private ShadowWebView page;

    @Before
    public void launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        page = shadowOf(app.wV);
    }

    @Test
    public void startsFullScreenOnTheLoginPageAndHidesTheSpinnerOnceLoaded() {
        assertEquals(START_URL, page.getLastLoadedUrl());
        assertTrue(app.wV.getSettings().getJavaScriptEnabled() && app.wV.getSettings().getDomStorageEnabled());
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(app.getSupportActionBar().isShowing());
        View spinner = app.findViewById(R.id.preloadSite);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        page.getWebViewClient().onPageFinished(app.wV, START_URL);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }
}
