/*
 * Checks a server for a newer build of this app, downloads the APK into the cache directory,
 * verifies it and hands it to the system installer. check fetches a small JSON descriptor on a
 * worker thread and, on the UI thread, offers a dialog; download streams the file while hashing
 * it, then checks its SHA-256, package name, version code and signing certificates; install opens
 * it through the FileProvider. The busy flag keeps one network task at a time, and pending carries
 * a verified file across the trip to the install-permission settings until resume finds permission
 * granted.
 */
package br.brasarex.gcm.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

final class AppUpdater {
	private final MainActivity activity;
	/**
	 * Set before a worker thread starts and cleared on the UI thread when it reports, so a check
	 * and a download never overlap.
	 */
	private boolean busy;
	/**
	 * Verified APK awaiting installation; cleared by install or by choosing "Depois".
	 */
	private File pending;
	private long lastCheck;
	/**
	 * Version code last offered; automatic checks skip it, manual checks offer it again.
	 */
	private int offered;

	AppUpdater(MainActivity mainActivity) {
		activity = mainActivity;
	}

	/**
	 * Results arrive asynchronously, so dialogs and the installer are only shown while the
	 * activity is resumed and not finishing or destroyed.
	 */
	private boolean visible() {
		return !activity.isFinishing() && !activity.isDestroyed() && activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
	}

	/**
	 * With a file pending, no check runs; if permission is still missing the file stays pending
	 * for a later resume.
	 */
	void resume() {
		if (pending != null) {
			if (activity.getPackageManager().canRequestPackageInstalls()) {
				install();
			}
		} else {
			check(false);
		}
	}

	void check(boolean manual) {
		// Automatic checks are throttled to one per ten minutes: started at t, a call at t+9 min
		// returns, one at t+10 min proceeds. Manual checks skip the interval but not busy.
		if (busy || !manual && System.currentTimeMillis() - lastCheck < 10L * 60L * 1000L) {
			return;
		}

		lastCheck = System.currentTimeMillis();
		busy = true;
		new Thread(() -> {
			JSONObject version = null;
			try {
				HttpURLConnection connection = open(BuildConfig.SERVER_URL + "/api/app_atualizacao.php");
				try {
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException();
					}

					ByteArrayOutputStream payload = new ByteArrayOutputStream();
					try (InputStream input = connection.getInputStream()) {
						byte[] bytes = new byte[4096];
						for (int read; (read = input.read(bytes)) != -1; ) {
							// Caps the descriptor at 32768 bytes before writing: with 30000 bytes
							// buffered, a 4096-byte read gives 34096 and aborts.
							if (payload.size() + read > 32768) {
								throw new IOException();
							}
							payload.write(bytes, 0, read);
						}
					}

					JSONObject update = new JSONObject(payload.toString("UTF-8"));
					int remoteCode = update.optInt("versionCode", 0);
					// Accepts only a code above the built-in VERSION_CODE, not already offered
					// unless manual, a minSdk at or below the device (default O), a file name tied
					// to the code, and a 64-character lowercase hex hash matching hex(). Any
					// failure leaves version null.
					if (remoteCode > BuildConfig.VERSION_CODE && (manual || remoteCode != offered) && update.optInt("minSdk", Build.VERSION_CODES.O) <= Build.VERSION.SDK_INT && update.optString("arquivo").equals("sigma-" + remoteCode + ".apk") && update.optString("sha256").matches("[a-f0-9]{64}")) {
						version = update;
					}
				} finally {
					connection.disconnect();
				}
			} catch (Exception ignored) {
			}

			JSONObject available = version;
			activity.runOnUiThread(() -> {
				// Cleared even when not visible, so a later check can run.
				busy = false;
				if (!visible()) {
					return;
				}

				if (available != null) {
					// Recorded when shown, even if the user picks "Depois", so automatic checks do
					// not repeat the offer.
					offered = available.optInt("versionCode");
					new AlertDialog.Builder(activity).setTitle("Atualização SIGMA " + available.optString("versionName")).setMessage("Há uma versão nova no servidor. Deseja baixar e abrir a instalação? Suas configurações serão mantidas. O Android pedirá a confirmação para instalar.").setNegativeButton("Depois", null).setPositiveButton("Atualizar", (dialog, which) -> download(available)).show();
				} else if (manual) {
					Toast.makeText(activity, "Sem nova versão disponível ou servidor indisponível", Toast.LENGTH_LONG).show();
				}
			});
		}).start();
	}

	/**
	 * Redirects are not followed, so a 3xx response fails the HTTP_OK test in both callers.
	 */
	private static HttpURLConnection open(String address) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		return connection;
	}

	/**
	 * Emits two lowercase hex digits per byte; masking with 255 turns byte -1 into "ff", matching
	 * the format check() requires.
	 */
	static String hex(byte[] bytes) {
		StringBuilder hexadecimal = new StringBuilder();
		for (byte value : bytes) {
			hexadecimal.append(String.format(Locale.ROOT, "%02x", value & 255));
		}
		return hexadecimal.toString();
	}

	/**
	 * Throws when no signers are found, so the comparison in download fails instead of matching
	 * two empty sets.
	 */
	private Set<String> signers(PackageInfo information) throws Exception {
		Signature[] signingEntries;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			if (information.signingInfo == null) {
				throw new IOException();
			}
			signingEntries = information.signingInfo.getApkContentsSigners();
		} else {
			signingEntries = information.signatures;
		}
		if (signingEntries == null || signingEntries.length == 0) {
			throw new IOException();
		}

		Set<String> fingerprints = new HashSet<>();
		for (Signature signature : signingEntries) {
			fingerprints.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
		}
		return fingerprints;
	}

	private void download(JSONObject version) {
		if (busy) {
			return;
		}

		busy = true;
		Toast.makeText(activity, "Baixando atualização…", Toast.LENGTH_LONG).show();
		new Thread(() -> {
			// Fixed name, so each download overwrites the previous file.
			File apk = new File(activity.getCacheDir(), "sigma-update.apk");
			boolean ok = false;
			try {
				HttpURLConnection connection = open(BuildConfig.SERVER_URL + "/app/" + version.getString("arquivo"));
				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				try {
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						throw new IOException();
					}
					try (InputStream input = connection.getInputStream();
					     OutputStream output = new FileOutputStream(apk)) {
						int total = 0;
						byte[] bytes = new byte[16384];
						for (int read; (read = input.read(bytes)) != -1; ) {
							total += read;
							// Total is counted before writing, so the file never grows past 40 MiB
							// (41943040 bytes).
							if (total > 40 * 1024 * 1024) {
								throw new IOException();
							}
							digest.update(bytes, 0, read);
							output.write(bytes, 0, read);
						}
					}
				} finally {
					connection.disconnect();
				}

				if (!hex(digest.digest()).equals(version.getString("sha256"))) {
					throw new IOException();
				}
				// Chosen to match the branch in signers, which reads signingInfo on P and later
				// and signatures before.
				int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
				PackageInfo downloaded = activity.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flag);
				PackageInfo installed = activity.getPackageManager().getPackageInfo(activity.getPackageName(), flag);
				// The APK must be this package, the offered newer version, and signed like the installed app
				if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName) || downloaded.versionCode != version.getInt("versionCode") || downloaded.versionCode <= BuildConfig.VERSION_CODE || !signers(installed).equals(signers(downloaded))) {
					throw new IOException();
				}
				ok = true;
			} catch (Exception ignored) {
				// Any failure, including a mismatch, deletes the partial or rejected file.
				apk.delete();
			}

			boolean verified = ok;
			activity.runOnUiThread(() -> {
				busy = false;
				if (!verified) {
					if (visible()) {
						Toast.makeText(activity, "Não foi possível baixar ou validar a atualização", Toast.LENGTH_LONG).show();
					}
					return;
				}

				// Set before the visibility check so resume can still install it after the user
				// returns.
				pending = apk;
				if (!visible()) {
					return;
				}

				if (activity.getPackageManager().canRequestPackageInstalls()) {
					install();
				} else {
					// "Depois" drops the pending file, so resume goes back to checking; the other
					// button opens this app's install-source setting, and install runs on the next
					// resume once permission is granted.
					new AlertDialog.Builder(activity).setTitle("Permitir atualização pelo SIGMA").setMessage("Abra a configuração do Android e permita instalar apps desta fonte. Depois volte ao SIGMA para confirmar a instalação.").setNegativeButton("Depois", (dialog, which) -> pending = null).setPositiveButton("Abrir configuração", (dialog, which) -> {
						try {
							activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
						} catch (Exception ignoredIntent) {
							Toast.makeText(activity, "Abra as permissões do SIGMA nas configurações do Android", Toast.LENGTH_LONG).show();
						}
					}).show();
				}
			});
		}).start();
	}

	private void install() {
		if (pending == null || !visible()) {
			return;
		}

		File apk = pending;
		// Cleared before launching, so the installer is opened once even if it fails.
		pending = null;
		try {
			// The file is shared through this package's FileProvider authority, with read
			// permission granted to the installer.
			Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", apk);
			activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		} catch (Exception ignored) {
			Toast.makeText(activity, "Não foi possível abrir o instalador do Android", Toast.LENGTH_LONG).show();
		}
	}
}
