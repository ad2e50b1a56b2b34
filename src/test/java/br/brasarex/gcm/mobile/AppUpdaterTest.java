/*
 * Robolectric tests of the in-app update flow against SigmaServer. setUp makes the package manager
 * report the key from target/apks/app.p12 as the installed app's signer. offered starts
 * MainActivity with a chosen APK folder and waits for the update dialog, and click presses a
 * dialog button and drains the main looper. The tests follow an accepted update through the
 * install permission to the installer intent, reject an APK with another signer or changed bytes,
 * and check a manual check that finds nothing new.
 */
package br.brasarex.gcm.mobile;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.SigmaServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
  private PackageManager packages;

  /** The device knows the installed app's signer: the key that signed the update APKs in target/apks/new. */
  @Before public void setUp() throws Exception {
    packages = RuntimeEnvironment.getApplication().getPackageManager();
    // Both signingInfo and the older signatures field get the same signer, so it is found
    // whichever field the update check reads.
    Signature signer = new Signature(Host.certificate("target/apks/app.p12", "app").getEncoded());
    SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
    shadowOf(signing).setSignatures(new Signature[] {signer});
    PackageInfo installed = shadowOf(packages).getInternalMutablePackageInfo("br.brasarex.gcm.mobile");
    installed.signingInfo = signing;
    installed.signatures = new Signature[] {signer};
  }

  /** Starts the app with the server offering the folder's APK; its update offer shows. */
  private static ActivityController<MainActivity> offered(String folder) throws Exception {
    ActivityController<MainActivity> app = Host.launch(folder);
    Host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    assertEquals("Atualização SIGMA 5.33", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    return app;
  }

  private static void click(int button) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    // Idling runs what the click posted, such as the next dialog or a started activity, before the
    // test looks.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void downloadsVerifiesAndInstallsOncePermitted() throws Exception {
    ActivityController<MainActivity> app = offered("new");
    MainActivity activity = app.get();
    click(BUTTON_POSITIVE);
    Host.await(() -> "Permitir atualização pelo SIGMA".contentEquals(
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
    // This click leads to the unknown-app-sources settings instead of the installer, because
    // installs are not yet allowed here.
    click(BUTTON_POSITIVE);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
        shadowOf(activity).getNextStartedActivity().getAction());

    // The user allows installs in the settings and comes back.
    app.pause().stop();
    shadowOf(packages).setCanRequestPackageInstalls(true);
    // Returning through restart, start and resume fires ON_RESUME, which MainActivity hands to
    // updater.resume; only then does the installer intent appear.
    app.restart().start().resume();
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    // The installer receives a FileProvider content URI under the updates path, not the cache file
    // path.
    assertEquals("content://br.brasarex.gcm.mobile.fileprovider/updates/sigma-update.apk",
        installer.getData().toString());
  }

  @Test public void rejectsAnotherSignerAndChangedBytes() throws Exception {
    MainActivity activity = offered("other").get();
    click(BUTTON_POSITIVE);
    Host.await(() -> "Não foi possível baixar ou validar a atualização".equals(ShadowToast.getTextOfLatestToast()));
    // A rejected download must leave no sigma-update.apk in the cache directory.
    assertFalse(new File(activity.getCacheDir(), "sigma-update.apk").exists());

    // Clearing the toast lets the next await match only the second attempt's toast.
    ShadowToast.reset();
    activity = offered("new").get();
    // The server's file changes between the offer and the download: its sha256 no longer matches.
    SigmaServer.apks = Paths.get("target/apks/other");
    click(BUTTON_POSITIVE);
    Host.await(() -> "Não foi possível baixar ou validar a atualização".equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(new File(activity.getCacheDir(), "sigma-update.apk").exists());
  }

  @Test public void manualCheckWithoutNewVersionSaysSo() throws Exception {
    MainActivity.Bridge page = Host.page(Host.start());
    // The page asks again until the automatic check that started with the app is done.
    Host.await(() -> {
      page.checkUpdate();
      return "Sem nova versão disponível ou servidor indisponível".equals(ShadowToast.getTextOfLatestToast());
    });
  }
}
