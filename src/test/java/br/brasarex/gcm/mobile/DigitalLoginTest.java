/*
 * Robolectric tests of the fingerprint login reached through the page Bridge. setUp grants the
 * fingerprint permission, starts MainActivity and gives the shadow FingerprintManager hardware and
 * one enrolled finger. register logs in with a password at SigmaServer, offers that identity, and
 * accepts both the dialog and the fingerprint. The tests cover login after a failed read, reset, a
 * device the server forgot, a route the app refuses, and offers that must be dropped or asked only
 * once.
 */
package br.brasarex.gcm.mobile;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import stubs.SigmaServer;

@RunWith(RobolectricTestRunner.class)
public class DigitalLoginTest {
  private MainActivity activity;
  private MainActivity.Bridge page;
  private ShadowFingerprintManager sensor;

  @Before public void setUp() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.USE_FINGERPRINT");
    activity = Host.start();
    page = Host.page(activity);
    sensor = Shadow.extract(activity.getSystemService(FingerprintManager.class));
    sensor.setIsHardwareDetected(true);
    sensor.setDefaultFingerprints(1);
  }

  private static AlertDialog dialog() {
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /** The page offers the fingerprint login after a password login; the user accepts it. */
  private void register(String user, String password, String name) throws Exception {
    page.offerDigital(Host.passwordLogin(user, password), false);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Ativar login com digital?", shadowOf(dialog()).getTitle());
    dialog().getButton(BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The sensor succeeds only after the accept click has been processed, so the fingerprint
    // request it starts already exists.
    sensor.authenticationSucceeds();
    Host.await(() -> ("Login com digital ativado para " + name).equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Starts a fingerprint login and waits for the sensor's prompt. */
  private void startLogin() throws Exception {
    // Clearing old dialogs makes the await match only the prompt this login opens.
    ShadowAlertDialog.reset();
    page.loginDigital();
    Host.await(() -> dialog() != null && "Entrar com digital".contentEquals(shadowOf(dialog()).getTitle()));
  }

  @Test public void registersLogsInAndTurnsOff() throws Exception {
    register("maria", "segredo1", "Maria Souza");
    assertTrue(page.digitalEnabled());

    startLogin();
    sensor.authenticationFails();
    // A failed read keeps the prompt open with this retry message, and the success that follows
    // still completes the login.
    assertEquals("Digital não reconhecida. Tente novamente ou use senha.", shadowOf(dialog()).getMessage());
    sensor.authenticationSucceeds();
    // Success loads a page under HOME through the route callback that MainActivity gives
    // DigitalLogin.
    Host.await(() -> "https://sigma.example/area_trabalho.php".equals(shadowOf(Host.web(activity)).getLastLoadedUrl()));

    page.resetDigital();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(page.digitalEnabled());
  }

  @Test public void deviceThatTheServerForgotIsDropped() throws Exception {
    register("joao", "segredo2", "João Lima");
    // Once the server forgets the device, the next login shows this toast and also clears the
    // local registration.
    SigmaServer.forgetDevices();
    ShadowToast.reset();
    page.loginDigital();
    Host.await(() -> ShadowToast.getTextOfLatestToast() != null);
    assertEquals("Este aparelho não está mais cadastrado. Entre com senha.", ShadowToast.getTextOfLatestToast());
    assertFalse(page.digitalEnabled());
  }

  @Test public void routeOutsideTheAllowedListIsNotFollowed() throws Exception {
    register("ana", "segredo3", "Ana Reis");
    startLogin();
    sensor.authenticationSucceeds();
    Host.await(() -> "Acesso não liberado. Use senha.".equals(ShadowToast.getTextOfLatestToast()));
    // The refused route loads nothing, so the WebView stays on HOME.
    assertEquals("https://sigma.example/", shadowOf(Host.web(activity)).getLastLoadedUrl());
  }

  @Test public void offerIsAskedOncePerAccountAndBadIdentityDropped() throws Exception {
    // An identity without the fields a password login returns, and a string that is not JSON, open
    // no dialog even with explicit true.
    page.offerDigital("{\"conta\":\"xyz\",\"token\":\"abc\",\"nome\":\"X\"}", true);
    page.offerDigital("not json", true);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(dialog());

    String identity = Host.passwordLogin("maria", "segredo1");
    page.offerDigital(identity, false);
    shadowOf(Looper.getMainLooper()).idle();
    // After the user declines once, a later non-explicit offer of the same identity asks no more.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowAlertDialog.reset();
    page.offerDigital(identity, false);
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(dialog());
  }
}
