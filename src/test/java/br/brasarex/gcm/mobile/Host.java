/*
 * Helpers with which the tests act as the device, the page and the user. launch points SigmaServer
 * at an APK folder, starts it, installs the keystore provider and builds MainActivity up to
 * resumed. The other methods reach the WebView and its bridge, log in with a password, read
 * certificates from PKCS12 files, search view trees, and wait for background work.
 */
package br.brasarex.gcm.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.AndroidKeyStoreProvider;
import stubs.SigmaServer;

/** The device's, the page's and the user's part in the tests. */
final class Host {
  /**
   * Android starts the app (MainActivity created, started and resumed) with the stand-in server
   * offering the APKs of target/apks/{updates}.
   */
  static ActivityController<MainActivity> launch(String updates) throws Exception {
    // apks is static, so the folder set here stays until the next launch or until a test sets it,
    // as one AppUpdaterTest case does.
    SigmaServer.apks = Paths.get("target/apks", updates);
    SigmaServer.start();
    AndroidKeyStoreProvider.install();
    // setup creates, starts and resumes the activity, so onCreate has already registered the
    // bridge and loaded HOME.
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  static MainActivity start() throws Exception {
    return launch("current").get();
  }

  static WebView web(Activity activity) {
    // The WebView is the content frame's first child because MainActivity passes it straight to
    // setContentView.
    return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** What SIGMA's page reaches as window.SIGMAAndroid. */
  static MainActivity.Bridge page(MainActivity activity) {
    return (MainActivity.Bridge) shadowOf(web(activity)).getJavascriptInterface("SIGMAAndroid");
  }

  /** The page's password login at the stand-in server; gives its {conta, token, nome}. */
  static String passwordLogin(String user, String password) throws Exception {
    HttpURLConnection connection =
        (HttpURLConnection) new URL("https://sigma.example/login.php").openConnection();
    connection.setDoOutput(true);
    try (OutputStream out = connection.getOutputStream()) {
      out.write(("usuario=" + user + "&senha=" + password).getBytes(StandardCharsets.UTF_8));
    }
    // The response body is returned unchanged as the identity string that offerDigital takes.
    return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The certificate under alias in one of the runs' PKCS12 files (password sigmastub). */
  static Certificate certificate(String file, String alias) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(file)) {
      store.load(in, "sigmastub".toCharArray());
    }
    return store.getCertificate(alias);
  }

  /** The first view of that type under root whose text (for a TextView) is the given one, or null text for any. */
  static <T extends View> T find(View root, Class<T> type, String text) {
    // With non-null text, type must be TextView or a subclass, because root is then cast to
    // TextView.
    if (type.isInstance(root) && (text == null || text.contentEquals(((TextView) root).getText()))) {
      return type.cast(root);
    }
    if (!(root instanceof ViewGroup)) return null;
    // The search is depth-first with children in order, so the first match in layout order wins.
    for (int child = 0; child < ((ViewGroup) root).getChildCount(); child++) {
      T found = find(((ViewGroup) root).getChildAt(child), type, text);
      if (found != null) return found;
    }
    return null;
  }

  /** Runs the UI thread until the app's background work has brought it to the condition. */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // 500 rounds of idle, check and a 20 ms sleep allow about ten seconds before the
    // AssertionError.
    for (int wait = 0; wait < 500; wait++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    throw new AssertionError("timed out");
  }
}
