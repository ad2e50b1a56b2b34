/*
 * Robolectric tests of SitesActivity, opened the way the page's openSite opens it. Answer records
 * whether the WebViewClient proceeded or cancelled an SSL error, and answer passes one to the
 * client. The tests check hidden system bars, the pinned-certificate rule and the error message,
 * that saved passwords wait for the screen lock, and that the shared login is filled only on HOST
 * pages with its quotes escaped.
 */
package br.brasarex.gcm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SitesActivityTest {
  /** SIGMA's page opens a site as MainActivity's openSite does; gives the internal browser. */
  private static SitesActivity open(String url, String login) throws Exception {
    MainActivity main = Host.start();
    Host.page(main).openSite(url, login);
    shadowOf(Looper.getMainLooper()).idle();
    return Robolectric.buildActivity(SitesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
  }

  private static WebView page(Activity sites) {
    return Host.find(sites.getWindow().getDecorView(), WebView.class, null);
  }

  private static final class Answer extends SslErrorHandler {
    /**
     * Null until the client decides; answer unboxes it, so a client that neither proceeds nor
     * cancels fails the test with a NullPointerException.
     */
    Boolean proceeded;

    @Override public void proceed() { proceeded = true; }

    @Override public void cancel() { proceeded = false; }
  }

  private static boolean answer(WebViewClient client, WebView web, SslError error) {
    Answer handler = new Answer();
    client.onReceivedSslError(web, handler, error);
    return handler.proceeded;
  }

  @Test public void approvesOnlyThePinnedCertificateOnItsHosts() throws Exception {
    SitesActivity sites = open("https://sigma.example/", "");
    WebView web = page(sites);
    assertEquals("https://sigma.example/", shadowOf(web).getLastLoadedUrl());
    WindowInsetsController bars = sites.getWindow().getInsetsController();
    // Neither status nor navigation bars remain among the requested visible types once
    // ImmersiveMode.apply has run.
    assertEquals(0, bars.getRequestedVisibleTypes()
        & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars.getSystemBarsBehavior());
    X509Certificate standIn = (X509Certificate) Host.certificate("stubs/trust.p12", "sigma");
    WebViewClient client = shadowOf(web).getWebViewClient();

    // The pinned certificate on a pinned host, with only SSL_UNTRUSTED, proceeds; the same
    // certificate on a host missing from PINS is cancelled.
    assertTrue(answer(client, web, new SslError(SslError.SSL_UNTRUSTED, standIn, "https://portal.example/a")));
    assertEquals(false, answer(client, web, new SslError(SslError.SSL_UNTRUSTED, standIn, "https://other.example/")));
    SslError expiredToo = new SslError(SslError.SSL_UNTRUSTED, standIn, "https://sigma.example/");
    expiredToo.addError(SslError.SSL_EXPIRED);
    // The added SSL_EXPIRED bit is outside what the pin tolerates, so even a pinned host is
    // cancelled.
    assertEquals(false, answer(client, web, expiredToo));
    TextView error = Host.find(sites.getWindow().getDecorView(), TextView.class,
        "Não foi possível validar a conexão segura deste site.\n\nUse Voltar ou SIGMA para retornar.");
    assertEquals(View.VISIBLE, error.getVisibility());
  }

  @Test public void savedPasswordsNeedTheScreenLock() throws Exception {
    SitesActivity sites = open("https://sigma.example/", "");
    // A secure device makes the Senhas button ask for confirmation instead of offering at once.
    shadowOf(sites.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
    Button passwords = Host.find(sites.getWindow().getDecorView(), Button.class, "Senhas");
    ShadowActivity shadow = shadowOf(sites);

    passwords.performClick();
    ShadowActivity.IntentForResult confirm = shadow.getNextStartedActivityForResult();
    assertEquals("android.app.action.CONFIRM_DEVICE_CREDENTIAL", confirm.intent.getAction());
    // 76 is SavedLogins.CONFIRM.
    assertEquals(76, confirm.requestCode);
    shadow.receiveResult(confirm.intent, Activity.RESULT_CANCELED, null);
    // A cancelled confirmation opens no dialog; the confirmed one below opens the saved-passwords
    // dialog.
    assertNull(ShadowAlertDialog.getLatestAlertDialog());

    passwords.performClick();
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    assertEquals("Senhas salvas", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
  }

  @Test public void fillsTheSharedMind7LoginOnlyOnMind7() throws Exception {
    // The user holds a double quote, and the password holds a closing script tag and a single
    // quote, to exercise the escaping.
    SitesActivity sites = open("https://mind7.example/login", "{\"usuario\":\"equipe\\\"7\",\"senha\":\"s</script>'1\"}");
    WebView web = page(sites);
    WebViewClient client = shadowOf(web).getWebViewClient();

    // A page on another host gets no script at all.
    client.onPageFinished(web, "https://other.example/login");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    client.onPageFinished(web, "https://www.mind7.example/login");
    String script = shadowOf(web).getLastEvaluatedJavascript();
    // JSONObject.quote escapes the double quote and the slash of "</" and leaves the single quote,
    // which cannot end a double-quoted literal.
    assertTrue(script, script.contains("u.value=\"equipe\\\"7\";p.value=\"s<\\/script>'1\";if(f)f.submit();"));
  }
}
