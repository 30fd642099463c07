/*
 * Robolectric tests that each build a fresh, fully resumed MainActivity and then act as the web
 * page would. They call the WebView's client callbacks and the "Android" JavaScript bridge
 * directly. Results are read back through shadows: loaded and evaluated URLs, toasts, activities
 * started for a result, and the swipe layout's state. The static barcode field is the only state
 * shared between tests, so it is cleared before each one.
 */
package com.example.cozinhawebview;

import static com.google.zxing.client.android.Intents.Scan.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.PermissionRequest;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String START_URL = "https://app.cozinha.example/login";
    private ActivityController<MainActivity> controller;
    private MainActivity app;
    private ShadowWebView page;

    @Before
    public void launch() {
        // Static, so a value scanned in an earlier test would survive into the next one and break
        // the null checks in the cancel test.
        MainActivity.barcode = null;
        // setup() runs create, start, postCreate, resume and visible, leaving the activity as a
        // user would see it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        page = shadowOf(app.wV);
    }

    /**
     * Returns the object the activity registered under the JavaScript name "Android"; the cast
     * fails if something of another type was registered.
     */
    private MainActivity.WebAppInterface android() {
        return (MainActivity.WebAppInterface) page.getJavascriptInterface("Android");
    }

    @Test
    public void startsFullScreenOnTheLoginPageAndHidesTheSpinnerOnceLoaded() {
        assertEquals(START_URL, page.getLastLoadedUrl());
        assertTrue(app.wV.getSettings().getJavaScriptEnabled() && app.wV.getSettings().getDomStorageEnabled());
        assertNotEquals(0, app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertFalse(app.getSupportActionBar().isShowing());
        View spinner = app.findViewById(R.id.preloadSite);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // Robolectric's WebView loads no pages, so the test invokes the page-finished callback
        // itself.
        page.getWebViewClient().onPageFinished(app.wV, START_URL);
        assertEquals(View.INVISIBLE, spinner.getVisibility());
    }

    private void pull() throws Exception {
        // What SwipeRefreshLayout does when a pull passes its trigger: it spins, then tells its listener.
        app.sp.setRefreshing(true);
        // Reads SwipeRefreshLayout's private listener field by name; if the library renames it,
        // getDeclaredField throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(app.sp)).onRefresh();
    }

    @Test
    public void pullToRefreshReloadsOnlineAndStopsWithAToastOffline() throws Exception {
        pull();
        // Under Robolectric's default network state, a pull reloads through a javascript: URL and
        // keeps spinning until the page answers.
        assertEquals("javascript:window.location.reload(true)", page.getLastLoadedUrl());
        assertTrue(app.sp.isRefreshing());
        // The page calls the bridge on a WebView thread, not the UI thread.
        Thread bridge = new Thread(android()::removeSwipeRefresh);
        // A one-element array, because the lambda can only capture an effectively final variable.
        // An exception on another thread would not fail the test unless it is caught here.
        Throwable[] thrown = {null};
        bridge.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
        bridge.start();
        bridge.join();
        // Runs anything the bridge posted to the UI thread before the spinner is checked.
        shadowOf(app.getMainLooper()).idle();
        assertNull(thrown[0]);
        assertFalse(app.sp.isRefreshing());

        NetworkInfo disconnected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        // Both a missing active network and a disconnected one must count as offline. Loading
        // START_URL first shows that no reload URL replaced it.
        for (NetworkInfo offline : new NetworkInfo[] {null, disconnected}) {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(offline);
            app.wV.loadUrl(START_URL);
            pull();
            assertEquals(START_URL, page.getLastLoadedUrl());
            assertEquals("Sem Conexão com a internet.", ShadowToast.getTextOfLatestToast());
            assertFalse(app.sp.isRefreshing());
        }
    }

    /**
     * Returns null if the handler neither grants nor denies, and the callers'
     * assertTrue/assertFalse would then throw when unboxing.
     */
    private Boolean granted(String origin) {
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        Boolean[] answer = {null};
        page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return origin == null ? null : Uri.parse(origin); }
            public String[] getResources() { return resources; }
            // Compared by identity, so only handing back the exact array from getResources counts;
            // a copy or subset reads as false.
            public void grant(String[] granted) { answer[0] = granted == resources; }
            public void deny() { answer[0] = false; }
        });
        return answer[0];
    }

    @Test
    public void pagePermissionsAreGrantedOnlyToTheAppOrigin() {
        // Uppercase scheme and host with an extra path must still be granted, so matching ignores
        // case and path.
        assertTrue(granted("HTTPS://App.Cozinha.Example/cozinha"));
        // A different scheme, host or port, or no origin at all, must be denied.
        for (String other : new String[] {"http://app.cozinha.example", "https://outra.example", "https://app.cozinha.example:8443", null}) {
            assertFalse(other, granted(other));
        }
    }

    @Test
    public void pageShowsItsToast() {
        android().showToast("Pedido pronto");
        assertEquals("Pedido pronto", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void scanBarcodeOpensTheQrScannerForAResult() {
        android().scanBarcode();
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        Intent scan = started.intent;
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        assertEquals("QR_CODE", scan.getStringExtra(FORMATS));
        assertEquals(0, scan.getIntExtra(CAMERA_ID, -1));
        assertTrue(scan.getBooleanExtra(BEEP_ENABLED, false));
        assertFalse(scan.getBooleanExtra(BARCODE_IMAGE_ENABLED, true));
        assertFalse(scan.getBooleanExtra(ORIENTATION_LOCKED, true));
        // Resolves the scan intent through the manifest to check the scanner activity and the
        // orientation it declares.
        ActivityInfo scanner = app.getPackageManager().resolveActivity(scan, 0).activityInfo;
        assertEquals(CaptureActivityAnyOrientation.class.getName(), scanner.name);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, scanner.screenOrientation);

        // Registers a camera with id 0, matching the CAMERA_ID extra, and grants CAMERA so the
        // scanner can open and stay open after setup.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(Robolectric.buildActivity(CaptureActivityAnyOrientation.class, scan).setup().get().isFinishing());
    }

    @Test
    public void scannedCodeReachesThePageAndACancelChangesNothing() {
        android().scanBarcode();
        Intent scan = shadowOf(app).getNextStartedActivityForResult().intent;
        // A cancel with no data must leave the barcode, the page's JavaScript and the toasts
        // untouched.
        shadowOf(app).receiveResult(scan, Activity.RESULT_CANCELED, null);
        assertNull(MainActivity.barcode);
        assertNull(page.getLastEvaluatedJavascript());
        assertNull(ShadowToast.getLatestToast());

        // Quotes in the code check that they are escaped when the value is placed inside
        // JavaScript.
        String code = "mesa \"7\"";
        android().scanBarcode();
        // Reuses the intent from the first scan; the second scanBarcode call only has to run.
        shadowOf(app).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        assertEquals(code, MainActivity.barcode);
        assertEquals(code, ShadowToast.getTextOfLatestToast());
        // In Java source this text reads detail {monitorID:"mesa \"7\""}, a string with its inner
        // quotes escaped.
        assertTrue(page.getLastEvaluatedJavascript().contains("CustomEvent('qrCodeIsLido', { 'detail': {monitorID:\"mesa \\\"7\\\"\"} })"));
    }

    @Test
    public void recreationKeepsTheOpenPage() {
        // The shadow reports the last pushed history entry as the WebView's URL.
        page.pushEntryToHistory("https://app.cozinha.example/pedidos");
        // recreate() builds a new activity, whose WebView must still report the page that was
        // open.
        assertEquals("https://app.cozinha.example/pedidos", controller.recreate().get().wV.getUrl());
    }

    @Test
    public void externalScannerAnswersThroughOnActivityResultAndCloseFinishes() {
        android().scanBarcode2();
        IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // scanBarcode2 starts the external zxing app's SCAN action with request code 0.
        assertEquals(0, started.requestCode);
        assertEquals("com.google.zxing.client.android.SCAN", started.intent.getAction());
        assertEquals("com.google.zxing.client.android", started.intent.getPackage());
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "42"));
        assertEquals("42", MainActivity.barcode);
        android().closeMyActivity();
        assertTrue(app.isFinishing());
    }
}
