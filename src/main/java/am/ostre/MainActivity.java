/*
 * Shows facebook.com inside a full-screen WebView with JavaScript and cookies enabled, and
 * configures and starts several ad formats from an ad SDK. It also asks at runtime for five
 * permissions: checkPermissions() runs five checks in a fixed order, and each check that finds its
 * permission missing goes through loadPermissionSnackBar() with its own request code. Answers come
 * back through onRequestPermissionsResult(), which maps the code to a permission name and, on a
 * grant, runs checkPermissions() again. Each onResume() sends one screen-view hit to the analytics
 * tracker supplied by the application object.
 */
package am.ostre;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.scpufhamm.vuddbitrz125105.AdConfig;
import com.scpufhamm.vuddbitrz125105.AdListener;
import com.scpufhamm.vuddbitrz125105.EulaListener;
import com.scpufhamm.vuddbitrz125105.Main;

/**
 * Implements both ad SDK listener interfaces so the activity itself can be registered as the
 * receiver for ad and EULA events.
 */
public class MainActivity extends AppCompatActivity implements AdListener, EulaListener {

    private static final String TAG = "MainActivity";

    /**
     * Request codes 1 to 5, one per permission, so onRequestPermissionsResult() can tell which
     * request is being answered; they must stay distinct.
     */
    int REQUEST_READ_PHONE_STATE = 1;
    int REQUEST_WRITE_EXTERNAL_STORAGE = 2;
    int REQUEST_ACCESS_COARSE_LOCATION = 3;
    int REQUEST_ACCESS_FINE_LOCATION = 4;
    int REQUEST_GET_ACCOUNTS = 5;

    /**
     * Holds the same view as the WebView and is only used as the anchor for rationale Snackbars.
     */
    private View mLayout;

    /**
     * Created in onCreate(); onBackPressed() uses it to show the cached smartwall ad.
     */
    private Main main;
    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the manifest's application class is
        // OStreamApplication.
        OStreamApplication application = (OStreamApplication) getApplication();
        mTracker = application.getDefaultTracker();

        // All AdConfig settings are applied before the Main instance below is created and its ads
        // are started.
        AdConfig.setAdListener(this);
        AdConfig.setEulaListener(this);
        AdConfig.setAppId(123456);
        AdConfig.setApiKey("YOUR_API_KEY");
        AdConfig.setEulaListener(this);
        AdConfig.setAdListener(this);
        AdConfig.setCachingEnabled(true);
        AdConfig.setPlacementId(0);
        AdConfig.setEulaLanguage(AdConfig.EulaLanguage.ENGLISH);
        AdConfig.setTestMode(false);

        // Must come before findViewById, which returns null until the layout is inflated.
        setContentView(R.layout.activity_main);
        mLayout = findViewById(R.id.webview);

        // Runs only after mLayout is assigned, because the rationale Snackbar is anchored to it;
        // calling this earlier would pass a null anchor.
        checkPermissions();

        main = new Main(this);
        // Starts four ad formats; the smartwall interstitial requested here is the same type that
        // onBackPressed() shows from cache.
        main.start360BannerAd(this);
        main.startInterstitialAd(AdConfig.AdType.smartwall);
        main.startPushAd();
        main.startIconAd();

        WebView myWebView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient makes links open inside this WebView instead of being handed to an
        // external browser.
        myWebView.setWebViewClient(new WebViewClient());
        myWebView.loadUrl("https://www.facebook.com");

        WebSettings webSettings = myWebView.getSettings();
        // WebView has JavaScript off by default, so without this the loaded site runs no scripts.
        webSettings.setJavaScriptEnabled(true);

        // CookieManager is a process-wide singleton, so this setting applies to every WebView in
        // the app.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        String screenName = TAG;

        Log.i(TAG, "Setting screen name: " + screenName);
        // With TAG "MainActivity" the reported screen name is "FBH2~MainActivity".
        mTracker.setScreenName("FBH2~" + screenName);
        // Sent on every resume, so each return to the foreground counts as a separate screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onBackPressed() {
        // Back presses show the cached smartwall ad in place of the default back behaviour. The
        // activity is finished only if showCachedAd throws, and super.onBackPressed() is never
        // called.
        try {
            main.showCachedAd(AdConfig.AdType.smartwall);
        } catch (Exception e) {
            finish();
        }
    }

    /**
     * This and the callbacks below are required by AdListener and EulaListener but have empty
     * bodies, so every ad and EULA event is received and ignored.
     */
    @Override
    public void onAdClickedListener() {

    }

    @Override
    public void onAdLoadedListener() {

    }

    @Override
    public void onAdClosed() {

    }

    @Override
    public void onAdLoadingListener() {

    }

    @Override
    public void onAdCached(AdConfig.AdType adType) {

    }

    @Override
    public void onCloseListener() {

    }

    @Override
    public void onAdExpandedListner() {

    }

    @Override
    public void showingEula() {

    }

    @Override
    public void noAdListener() {

    }

    @Override
    public void onAdShowing() {

    }

    /**
     * Whether the user accepted or declined is not stored or acted on.
     */
    @Override
    public void optinResult(boolean isAccepted) {

    }

    @Override
    public void onIntegrationError(String errorMessage) {

    }

    @Override
    public void onAdError(String errorMessage) {

    }

    /***
     * Method for permissions
     */
    public void checkPermissions() {
        // Each check may start its own permission request, in this order: phone state, storage,
        // coarse location, fine location, accounts.
        checkPhoneStatePermission();
        checkWriteExternalStoragePermission();
        checkAccessCoarseLocationPermission();
        checkAccessFineLocationPermission();
        checkGetAccounts();
    }

    public void checkPhoneStatePermission() {
        String permission = Manifest.permission.READ_PHONE_STATE;
        String rationale = "To continue oStream needs access to your phone calls";
        // A permission that is already granted causes no prompt, so repeated calls only ask for
        // what is still missing.
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            loadPermissionSnackBar(permission, rationale, REQUEST_READ_PHONE_STATE);
        }
    }

    public void checkWriteExternalStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String rationale = "To continue oStream needs access to your external storage";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            loadPermissionSnackBar(permission, rationale, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    public void checkAccessCoarseLocationPermission() {
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        String rationale = "To continue oStream needs access to your location";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            loadPermissionSnackBar(permission, rationale, REQUEST_ACCESS_COARSE_LOCATION);
        }
    }

    public void checkAccessFineLocationPermission() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        String rationale = "To continue oStream needs access to your fine location";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            loadPermissionSnackBar(permission, rationale, REQUEST_ACCESS_FINE_LOCATION);
        }
    }

    public void checkGetAccounts() {
        String permission = Manifest.permission.GET_ACCOUNTS;
        String rationale = "Test continue oStream needs access to your accounts";
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            loadPermissionSnackBar(permission, rationale, REQUEST_GET_ACCOUNTS);
        }
    }

    /**
     * The permission and request code are final because the anonymous click listener below
     * captures them.
     */
    private void loadPermissionSnackBar(final String permission, String rationale, final int requestId) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                permission)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Log.i(TAG, "Displaying " + permission + "rationale to provide additional context.");
            // LENGTH_INDEFINITE keeps the rationale on screen until it is dismissed, and the
            // request is made only when the user taps "Ok".
            Snackbar.make(mLayout, rationale,
                    Snackbar.LENGTH_INDEFINITE)
                    .setAction("Ok", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // MainActivity.this is needed because plain this inside the anonymous
                            // class refers to the OnClickListener, not the activity.
                            ActivityCompat.requestPermissions(MainActivity.this,
                                    new String[]{permission},
                                    requestId);
                        }
                    })
                    .show();
        } else {
            // Permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{permission},
                    requestId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        // Each branch expects a single-permission result, matching loadPermissionSnackBar(), which
        // always requests exactly one permission.
        if (requestCode == REQUEST_READ_PHONE_STATE) {
            String current_permission = "READ_PHONE_STATE";
            Log.i(TAG, "Received response for " + current_permission + " permission request");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. resume back.
                Log.i(TAG, current_permission + " permission has now been granted. Showing preview.");
                // Re-running every check re-requests only the permissions still missing. For
                // example, after phone state is granted, a still-denied location permission is
                // asked for again.
                checkPermissions();
            } else {
                // An empty grantResults array, returned when a request is interrupted, fails the
                // length check and ends up here as not granted.
                Log.i(TAG, current_permission + " was NOT granted.");
            }
        } else if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
            String current_permission = "WRITE_EXTERNAL_STORAGE";
            Log.i(TAG, "Received response for " + current_permission + " permission request");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. resume back.
                Log.i(TAG, current_permission + " permission has now been granted. Showing preview.");
                checkPermissions();
            } else {
                Log.i(TAG, current_permission + " was NOT granted.");
            }
        } else if (requestCode == REQUEST_ACCESS_COARSE_LOCATION) {
            String current_permission = "ACCESS_COARSE_LOCATION";
            Log.i(TAG, "Received response for " + current_permission + " permission request");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. resume back.
                Log.i(TAG, current_permission + " permission has now been granted. Showing preview.");
                checkPermissions();
            } else {
                Log.i(TAG, current_permission + " was NOT granted.");
            }
        } else if (requestCode == REQUEST_ACCESS_FINE_LOCATION) {
            String current_permission = "ACCESS_FINE_LOCATION";
            Log.i(TAG, "Received response for " + current_permission + " permission request");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. resume back.
                Log.i(TAG, current_permission + " permission has now been granted. Showing preview.");
                checkPermissions();
            } else {
                Log.i(TAG, current_permission + " was NOT granted.");
            }
        } else if (requestCode == REQUEST_GET_ACCOUNTS) {
            String current_permission = "GET_ACCOUNTS";
            Log.i(TAG, "Received response for " + current_permission + " permission request");

            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted. resume back.
                Log.i(TAG, current_permission + " permission has now been granted. Showing preview.");
                checkPermissions();
            } else {
                Log.i(TAG, current_permission + " was NOT granted.");
            }
        } else {
            // Codes other than 1 to 5 go to the superclass, which can pass them on to fragments
            // that made their own requests.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
