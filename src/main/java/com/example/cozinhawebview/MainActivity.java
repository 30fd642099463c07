/*
 * Shows a full-screen WebView that opens a fixed start URL and keeps the page state when the
 * activity is recreated, using saveState and restoreState. The page reaches native code through
 * the object registered as "Android". Through it the page can show toasts, start a QR scan and
 * stop the pull-to-refresh spinner. A scan result comes back in onActivityResult, which stores it
 * in the static barcode field and dispatches a qrCodeIsLido event into the page. Pulling to
 * refresh reloads the page only when verificaConexao reports a connected network; in that branch
 * the spinner keeps running until the page calls removeSwipeRefresh.
 */
package com.example.cozinhawebview;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.zxing.integration.android.IntentIntegrator;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds the last scanned code; it is static, so it is shared by every instance, and it changes
     * only on a successful scan.
     */
    public static String barcode;
    public WebView wV;
    public SwipeRefreshLayout sp;
    private String TAG = "TEST";
    private static final String START_URL = "https://app.cozinha.example/login";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getSupportActionBar().hide();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //FULLSCREEN
        setContentView(R.layout.activity_main);
        
        wV = findViewById(R.id.wvCozinha);

        WebSettings webSettings = wV.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setDomStorageEnabled(true); //HABILITA O LOCALSTORAGE

        //SWIPEREFRESHLAYOUT
        sp = findViewById(R.id.sp);
        sp.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(verificaConexao()){
                    // Reloading through JavaScript reloads the page currently shown, not
                    // START_URL, so the user stays where they navigated.
                    wV.loadUrl("javascript:window.location.reload(true)");
                }else {
                    Toast.makeText(getApplicationContext(), "Sem Conexão com a internet.", Toast.LENGTH_LONG).show();
                    // Without a connection no reload happens, and the page would never call
                    // removeSwipeRefresh, so the spinner is stopped here.
                    sp.setRefreshing(false);
                }
            }
        });

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        wV.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished (WebView view, String url) {
                // Runs after every finished load, including reloads; nothing here makes the
                // preload indicator visible again.
                ProgressBar loadingAnimation = MainActivity.this.findViewById(R.id.preloadSite);
                loadingAnimation.setVisibility(View.INVISIBLE);
            }

        });


        wV.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Grants every requested resource only when the page origin matches START_URL's
                // scheme, host and port; other origins and a null origin are denied.
                if (isAppOrigin(request.getOrigin())) {
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });



        // Add the interface to the WebView.
        wV.addJavascriptInterface(new WebAppInterface(this), "Android");



        // if there is no instance we load the url inside the webView
        if( savedInstanceState == null){

            // On a fresh start the page loads START_URL; after recreation the history saved in
            // onSaveInstanceState is rebuilt instead.
            wV.loadUrl(START_URL);

        } else {

            wV.restoreState(savedInstanceState);

        }

    }



    private static boolean isAppOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri start = Uri.parse(START_URL);
        return start.getScheme().equalsIgnoreCase(String.valueOf(origin.getScheme()))
                && start.getHost().equalsIgnoreCase(String.valueOf(origin.getHost()))
                && start.getPort() == origin.getPort();
    }



    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        wV.saveState(outState );    // Save the state of the WebView
    }



    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
        wV.restoreState(savedInstanceState );   // Restore the state of the WebView
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Get scan result.
        IntentIntegrator.parseActivityResult(requestCode, resultCode, i);
        // A cancelled scan changes neither barcode nor the page.
        if (resultCode==RESULT_OK)  {
                // JSONObject.quote turns the code into a JavaScript string literal, so a scanned
                // a"b is sent as "a\"b" and cannot break the script.
                barcode = i.getStringExtra("SCAN_RESULT");
                // Hand the scanned code to the page as a 'qrCodeIsLido' event
                wV.evaluateJavascript("var event = new CustomEvent('qrCodeIsLido', { 'detail': {monitorID:" + JSONObject.quote(barcode) + "} }); window.dispatchEvent(event);", null);
                Toast.makeText(MainActivity.this, barcode, Toast.LENGTH_SHORT).show();
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        }
    }




    //////////////////////////////////////////////////////////////////////////////////////////
    //                                     INJEÇÃO DE CÓDIGO NATIVO ANDROID NA PÁGINA WEB   //
    //////////////////////////////////////////////////////////////////////////////////////////
    public class WebAppInterface {
        /**
         * The activity passed in at construction, used as the toast context.
         */
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }


        public void closeMyActivity(){
            finish();
        }

        @JavascriptInterface
        public void scanBarcode() {
            // Limits the scan to QR codes on camera id 0, with a beep and without a saved image,
            // and leaves orientation unlocked through CaptureActivityAnyOrientation. The result
            // returns through onActivityResult.
            IntentIntegrator qrScan = new IntentIntegrator(MainActivity.this);
            qrScan.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE_TYPES);
            qrScan.setCaptureActivity(CaptureActivityAnyOrientation.class);
            qrScan.setCameraId(0);
            qrScan.setBeepEnabled(true);
            qrScan.setBarcodeImageEnabled(false);
            qrScan.setOrientationLocked(false);
            qrScan.initiateScan();
        }

        @JavascriptInterface
        public void removeSwipeRefresh(){
            // Called from JavaScript on a WebView thread, not the UI thread, so the spinner is
            // stopped on the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.sp.setRefreshing(false);
                }
            });
        }


        public void scanBarcode2() {
            // Starts the separate ZXing app's SCAN action with request code 0; its SCAN_RESULT
            // extra is read by the same onActivityResult.
            Intent intent = new Intent("com.google.zxing.client.android.SCAN");
            intent.setPackage("com.google.zxing.client.android");
            MainActivity.this.startActivityForResult(intent, 0);
        }

    }

    /////////////////////////////////////////////////////
    /// VERIFICA SE ESTÁ COM ALGUMA INTERNET ATIVA DISPONÍVEL (USADO NO SWIPE-REFRESH LAYOUT)
    //////////////////////////////////////////////////////////////////////////////

    public boolean verificaConexao() {

        // Returns true only when an active network exists and reports itself both available and
        // connected.
        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (conectivtyManager.getActiveNetworkInfo() != null && conectivtyManager.getActiveNetworkInfo().isAvailable() && conectivtyManager.getActiveNetworkInfo().isConnected()) {
            return true;
        }
        return false;
    }
}
