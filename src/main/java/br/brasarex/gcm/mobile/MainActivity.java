/*
 * Hosts one WebView that opens HOME and gives page scripts a Bridge object under the name
 * SIGMAAndroid. Bridge methods move to the UI thread and drive DigitalLogin, AppUpdater, the sites
 * screen and a QR scan. The theme of that scan is stored in scanTheme until the result opens
 * DocumentOriginalActivity. DigitalLogin gets a gate that it reads when it is called, and onPause
 * cancels it; the lifecycle observer passes each resume to the updater.
 */
package br.brasarex.gcm.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;

/**
 * Shows SIGMA's web pages and lets them call the app through the SIGMAAndroid interface.
 */
public final class MainActivity extends ComponentActivity {
  private static final String HOME = "https://sigma.example/";
  private WebView web;
  private DigitalLogin digital;
  private AppUpdater updater;
  /** The theme asked for by the scan that is running, handed on to the document screen. */
  private String scanTheme;
  /**
   * Being a field initializer, the launcher is registered before the activity starts, as
   * registerForActivityResult requires; scanDocument only launches it later.
   */
  private final ActivityResultLauncher<ScanOptions> scanner =
      registerForActivityResult(new ScanContract(), result -> {
        // A cancelled scan has no contents and opens nothing.
        if (result.getContents() == null) return;
        startActivity(new Intent(this, DocumentOriginalActivity.class)
            .putExtra("url", result.getContents()).putExtra("theme", scanTheme));
      });

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    web.setWebViewClient(new WebViewClient());
    setContentView(web);
    // Only a resumed screen that shows one of SIGMA's own pages may use the fingerprint login.
    digital = new DigitalLogin(this, () -> getLifecycle().getCurrentState()
        .isAtLeast(Lifecycle.State.RESUMED) && web.getUrl() != null && web.getUrl().startsWith(HOME),
        route -> web.loadUrl(HOME + route));
    updater = new AppUpdater(this);
    // On resume, once the lifecycle is RESUMED: AppUpdater shows and installs nothing before that.
    getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
      if (event == Lifecycle.Event.ON_RESUME) updater.resume();
    });
    // Added before the first loadUrl, so the first page already finds SIGMAAndroid.
    web.addJavascriptInterface(new Bridge(), "SIGMAAndroid");
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        // Back walks the WebView history first and closes the activity only when none is left.
        if (web.canGoBack()) web.goBack(); else finish();
      }
    });
    web.loadUrl(HOME);
  }

  @Override protected void onPause() {
    // Runs on every pause, the point at which the RESUMED part of the gate also stops passing.
    digital.cancel();
    super.onPause();
  }

  /** Calls from SIGMA's page, which arrive on JavaBridge threads and run on the UI thread. */
  final class Bridge {
    @JavascriptInterface public void offerDigital(String identityJson, boolean explicit) {
      runOnUiThread(() -> {
        try {
          digital.offer(new JSONObject(identityJson), explicit);
        } catch (Exception ignored) {
          // An identity that is not JSON is dropped like any other bad identity.
        }
      });
    }

    @JavascriptInterface public void loginDigital() {
      runOnUiThread(digital::login);
    }

    /**
     * Blocks the JavaBridge thread until the UI thread has run digital.enabled, so the page gets a
     * plain boolean. An exception from enabled comes out of get wrapped in an ExecutionException.
     */
    @JavascriptInterface public boolean digitalEnabled() throws Exception {
      FutureTask<Boolean> enabled = new FutureTask<>(digital::enabled);
      runOnUiThread(enabled);
      return enabled.get();
    }

    @JavascriptInterface public void resetDigital() {
      runOnUiThread(digital::reset);
    }

    @JavascriptInterface public void checkUpdate() {
      runOnUiThread(() -> updater.check(true));
    }

    @JavascriptInterface public void openSite(String url, String login) {
      runOnUiThread(() -> startActivity(new Intent(MainActivity.this, SitesActivity.class)
          .putExtra("url", url).putExtra("login", login)));
    }

    @JavascriptInterface public void scanDocument(String theme) {
      runOnUiThread(() -> {
        // Set before launch and read by the result callback, so the latest scanDocument call
        // decides the document screen's theme.
        scanTheme = theme;
        scanner.launch(new ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setCaptureActivity(DocumentQrCaptureActivity.class));
      });
    }
  }
}
