/*
 * Enrolls and uses a fingerprint-gated RSA key in the Android keystore as a replacement for
 * password login. offer asks the user about enrollment, and on acceptance register creates a key
 * pair, has the user sign a registration challenge through authenticate, and posts the public key
 * through send. login fetches a server challenge, checks its format, signs it after a fingerprint
 * match, and navigates only to whitelisted destinations. The busy flag blocks a second flow from
 * starting, and the generation counter shared by authenticate, send and cancel makes callbacks
 * from superseded flows do nothing.
 */
package br.brasarex.gcm.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * State is touched from dialog listeners, fingerprint callbacks and runOnUiThread tasks; only the
 * network exchange inside send runs on a background thread.
 */
final class DigitalLogin {
    private final MainActivity activity;
    private final SharedPreferences prefs;
    /**
     * Checked before a flow starts and again before any result is delivered; when it turns false,
     * pending results are dropped through cancel.
     */
    private final BooleanSupplier allowed;
    /**
     * Receives only a relative destination that login has matched against its fixed list.
     */
    private final Consumer<String> navigate;
    /**
     * Holds whichever dialog was shown last, either the enrollment question or the fingerprint
     * prompt, so cancel can dismiss it.
     */
    private AlertDialog dialog;
    /**
     * Non-null only while a fingerprint scan is pending.
     */
    private CancellationSignal cancellation;
    /**
     * Set when a flow starts and cleared on every exit path; if any path left it set, offer and
     * login would stay locked out.
     */
    private boolean busy;
    // Incremented on every new prompt or cancel so stale callbacks are ignored.
    private int generation;

    DigitalLogin(MainActivity activity, BooleanSupplier allowed, Consumer<String> navigate) {
        this.activity = activity;
        this.allowed = allowed;
        this.navigate = navigate;
        // Stores the registration under dispositivo, alias, conta and nome, plus one asked_<conta>
        // flag per account that has been prompted; reset clears all of them.
        this.prefs = activity.getSharedPreferences("sigma_digital", Context.MODE_PRIVATE);
    }

    private FingerprintManager sensor() {
        return activity.getSystemService(FingerprintManager.class);
    }

    /**
     * All four checks must pass: the service exists, USE_FINGERPRINT is granted, hardware is
     * detected, and at least one fingerprint is enrolled.
     */
    private boolean available() {
        FingerprintManager manager = sensor();
        return manager != null
                && activity.checkSelfPermission("android.permission.USE_FINGERPRINT")
                == PackageManager.PERMISSION_GRANTED && manager.isHardwareDetected()
                && manager.hasEnrolledFingerprints();
    }

    /**
     * Both conta and token must be 64 lowercase hex characters, or the call returns silently;
     * explicit marks a user request, which gets a toast when no sensor is usable and bypasses the
     * once-per-account rule.
     */
    void offer(JSONObject identity, boolean explicit) {
        if (busy || !allowed.getAsBoolean()) {
            return;
        }
        String conta = identity.optString("conta");
        String token = identity.optString("token");
        String nome = identity.optString("nome");
        if (!conta.matches("[a-f0-9]{64}") || !token.matches("[a-f0-9]{64}")) {
            return;
        }
        if (!available()) {
            if (explicit) {
                message("Cadastre uma digital nas configurações do Android ou continue usando senha.");
            }
            return;
        }
        // Without an explicit request, only ask once per account that is not already registered.
        if (!explicit && (conta.equals(prefs.getString("conta", ""))
                || prefs.getBoolean("asked_" + conta, false))) {
            return;
        }
        // The flag is written before the dialog appears, so answering "Agora não" or dismissing
        // the dialog still counts as having been asked.
        prefs.edit().putBoolean("asked_" + conta, true).apply();
        // The negative and cancel listeners clear busy; "Ativar" hands the flag over to register,
        // which clears it when it finishes.
        busy = true;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Ativar login com digital?")
                .setMessage("Conta: " + nome + ". Nos próximos acessos, a digital cadastrada no "
                        + "Android poderá substituir a senha neste aparelho. Qualquer digital "
                        + "cadastrada neste celular poderá liberar esta conta. A digital não é "
                        + "enviada ao servidor e nenhuma foto será capturada. Você pode "
                        + "desativar essa opção no SIGMA e continuar usando senha.")
                .setPositiveButton("Ativar", (clicked, which) -> register(conta, token, nome))
                .setNegativeButton("Agora não", (clicked, which) -> busy = false)
                .setOnCancelListener(clicked -> busy = false)
                .create();
        dialog.show();
    }

    private KeyStore keys() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        return store;
    }

    private Signature signature(String alias) throws Exception {
        Signature value = Signature.getInstance("SHA256withRSA");
        value.initSign((PrivateKey) keys().getKey(alias, null));
        return value;
    }

    /**
     * A random UUID without hyphens (32 hex characters) serves as both the device id and the key
     * alias suffix, so each registration creates a separate key.
     */
    private void register(String conta, String token, String nome) {
        String device = UUID.randomUUID().toString().replace("-", "");
        String alias = "sigma_digital_" + device;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA",
                    "AndroidKeyStore");
            // A validity of -1 means every signature needs its own fingerprint match, and
            // enrolling a new fingerprint invalidates the key; login later sees this as an
            // exception from signature and resets.
            generator.initialize(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    .setKeySize(2048)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationValidityDurationSeconds(-1)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            KeyPair pair = generator.generateKeyPair();
            // The X.509-encoded public key goes on one unwrapped Base64 line between PEM markers.
            String publicKey = "-----BEGIN PUBLIC KEY-----\n"
                    + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)
                    + "\n-----END PUBLIC KEY-----";
            // The signed text joins a fixed marker, the new device id and the identity's token
            // with newlines.
            String challenge = "SIGMA-REGISTER\n" + device + "\n" + token;
            authenticate(challenge, signature(alias), nome, signed -> {
                try {
                    JSONObject payload = new JSONObject()
                            .put("acao", "registrar")
                            .put("dispositivo", device)
                            .put("token", token)
                            .put("chave_publica", publicKey)
                            .put("assinatura", signed);
                    send(payload, response -> {
                        if (response.optBoolean("ok")) {
                            // The previous key is deleted only after the server accepts the new
                            // one, so a rejected registration leaves the earlier one working.
                            removeKey(prefs.getString("alias", ""));
                            prefs.edit()
                                    .putString("dispositivo", device)
                                    .putString("alias", alias)
                                    .putString("conta", conta)
                                    .putString("nome", nome)
                                    .apply();
                            message("Login com digital ativado para " + nome);
                        } else {
                            // A rejected registration deletes its freshly generated key, so unused
                            // entries do not pile up in the keystore.
                            removeKey(alias);
                            message(response.optString("erro",
                                    "Não foi possível ativar. Use senha."));
                        }
                        busy = false;
                    });
                } catch (Exception error) {
                    removeKey(alias);
                    busy = false;
                    message("Não foi possível ativar a digital.");
                }
            });
        } catch (Exception error) {
            // This catch handles failures in key generation or in signature setup, which happen
            // before any prompt is shown.
            removeKey(alias);
            busy = false;
            message("Digital indisponível neste aparelho. Continue com senha.");
        }
    }

    /**
     * Does not check whether the stored key is still usable; that only surfaces when login calls
     * signature.
     */
    boolean enabled() {
        return available() && !prefs.getString("dispositivo", "").isEmpty();
    }

    /**
     * Runs three steps in order: a desafio request, a fingerprint-unlocked signature of the
     * returned message, and an entrar request with that signature.
     */
    void login() {
        if (busy || !allowed.getAsBoolean()) {
            return;
        }
        if (!available() || prefs.getString("dispositivo", "").isEmpty()) {
            message("Entre com senha primeiro e ative a digital neste aparelho.");
            return;
        }
        busy = true;
        try {
            String device = prefs.getString("dispositivo", "");
            send(new JSONObject().put("acao", "desafio")
                    .put("dispositivo", device), challenge -> {
                String message = challenge.optString("mensagem");
                // The message must be three lines: the marker, this device's id and a 64-hex
                // nonce. A failed send yields an empty object, so the message is empty and fails
                // this test with http 0. The device id is plain hex, so inserting it into the
                // pattern is harmless.
                if (!message.matches("SIGMA-LOGIN\\n" + device + "\\n[a-f0-9]{64}")) {
                    // Only a 403 clears the stored registration; timeouts and other errors keep it
                    // for the next attempt.
                    if (challenge.optInt("http") == HttpURLConnection.HTTP_FORBIDDEN) {
                        reset();
                    }
                    busy = false;
                    message(challenge.optString("erro",
                            "Não foi possível conectar. Use senha."));
                    return;
                }
                try {
                    // signature throws here when the alias is missing or the key was invalidated
                    // by a change in enrolled fingerprints.
                    authenticate(message, signature(prefs.getString("alias", "")),
                            prefs.getString("nome", "Conta SIGMA"), signed -> {
                        try {
                            JSONObject payload = new JSONObject().put("acao", "entrar")
                                    .put("dispositivo", device)
                                    .put("assinatura", signed);
                            send(payload, response -> {
                                // Cleared before navigation so a later login is not blocked,
                                // whatever the outcome.
                                busy = false;
                                String next = response.optString("destino");
                                // A destination outside these four strings is treated as a failure
                                // even when ok is true.
                                List<String> allowedRoutes = Arrays.asList(
                                        "area_trabalho.php", "admin/", "funcionario/",
                                        "funcionario/enquete.php"
                                );
                                if (response.optBoolean("ok") && allowedRoutes.contains(next)) {
                                    navigate.accept(next);
                                } else {
                                    message(response.optString("erro",
                                            "Acesso não liberado. Use senha."));
                                }
                            });
                        } catch (Exception error) {
                            busy = false;
                            message("Não foi possível concluir. Use senha.");
                        }
                    });
                } catch (Exception error) {
                    // The key no longer works (e.g. fingerprints changed), so drop the registration.
                    reset();
                    busy = false;
                    message("Digital alterada ou indisponível. Entre com senha para ativar novamente.");
                }
            });
        } catch (Exception error) {
            busy = false;
            message("Não foi possível conectar. Use senha.");
        }
    }

    /**
     * Shows the prompt and starts a scan with the Signature inside a CryptoObject. The keystore
     * unlocks the key for that object only after a fingerprint match. On success, the UTF-8
     * message is signed and the Base64 result is passed to success.
     */
    private void authenticate(String mensagem, Signature value, String nome,
                              Consumer<String> success) {
        cancellation = new CancellationSignal();
        // Each callback compares against this captured value, so callbacks from a scan that was
        // cancelled or replaced do nothing.
        int current = ++generation;
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Entrar com digital")
                .setMessage("Conta: " + nome
                        + "\nToque no leitor de impressão digital do aparelho.")
                .setNegativeButton("Usar senha", (clicked, which) -> cancel())
                .setOnCancelListener(clicked -> cancel())
                .create();
        dialog.show();
        sensor().authenticate(new FingerprintManager.CryptoObject(value),
                cancellation, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(
                    FingerprintManager.AuthenticationResult result) {
                // A stale or no-longer-allowed success is cancelled and does not sign.
                if (current != generation || !allowed.getAsBoolean()) {
                    cancel();
                    return;
                }
                dialog.dismiss();
                // Cleared because the scan has finished; a later cancel then has no scan to stop.
                cancellation = null;
                try {
                    // Uses the Signature carried by the result, which is the instance the
                    // fingerprint match unlocked.
                    Signature signature = result.getCryptoObject().getSignature();
                    signature.update(mensagem.getBytes(StandardCharsets.UTF_8));
                    success.accept(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
                } catch (Exception error) {
                    busy = false;
                    message("Não foi possível validar a digital. Use senha.");
                }
            }

            @Override
            public void onAuthenticationFailed() {
                // A failed attempt does not end the scan; only the prompt text changes so the user
                // can retry.
                if (current == generation) {
                    dialog.setMessage("Digital não reconhecida. Tente novamente ou use senha.");
                }
            }

            @Override
            public void onAuthenticationError(int code, CharSequence text) {
                // Pressing "Usar senha" calls cancel, which bumps generation first; the error that
                // follows from the cancelled scan is then stale and shows no toast.
                if (current == generation) {
                    cancel();
                    message("Não foi possível validar a digital. Use senha.");
                }
            }
        }, null);
    }

    /**
     * Every failure produces an empty object without an http key, so callers fall through their
     * optBoolean and optString defaults to an error message.
     */
    private void send(JSONObject payload, Consumer<JSONObject> callback) {
        // Cookies are read on the calling thread so the request carries the WebView's current
        // session.
        String cookies = CookieManager.getInstance().getCookie("https://sigma.example");
        // If cancel runs during the request, the response, including its cookies, is discarded.
        final int current = generation;
        new Thread(() -> {
            JSONObject response;
            HttpURLConnection connection = null;
            List<String> newCookies = null;
            try {
                connection = (HttpURLConnection) new URL("https://sigma.example/api/login_digital.php")
                        .openConnection();
                // Redirects are not followed; a 3xx is below 400, so its body is read from the
                // normal input stream and parsed as JSON.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setRequestProperty("User-Agent", "SIGMAAndroid/5.32");
                if (cookies != null) {
                    connection.setRequestProperty("Cookie", cookies);
                }
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                // Declaring the exact body length sends a Content-Length header instead of chunked
                // encoding.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int code = connection.getResponseCode();
                // Bodies of 4xx and 5xx responses are read too, so a server's erro text and the
                // status code still reach callers such as login's 403 check.
                InputStream input = code < 400 ? connection.getInputStream()
                        : connection.getErrorStream();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(input, StandardCharsets.UTF_8))) {
                    StringBuilder text = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Refuse oversized responses.
                        if (text.length() > 16000) {
                            throw new IOException();
                        }
                        // Lines are joined without separators, which leaves JSON text intact.
                        text.append(line);
                    }
                    response = new JSONObject(text.toString()).put("http", code);
                }
                // The status-line entry has a null key, which equalsIgnoreCase rejects; if several
                // entries match, the last one read wins.
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields()
                        .entrySet()) {
                    if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                        newCookies = header.getValue();
                    }
                }
            } catch (Exception error) {
                response = new JSONObject();
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            List<String> finalCookies = newCookies;
            JSONObject finalResponse = response;
            activity.runOnUiThread(() -> {
                // A stale response also skips the callback's busy reset; this works because the
                // cancel that made it stale has already cleared busy.
                if (current != generation || activity.isFinishing()) {
                    return;
                }
                // Cookies are stored for the WebView and flushed so that the page opened by
                // navigate sees the session.
                if (finalCookies != null) {
                    for (String cookie : finalCookies) {
                        CookieManager.getInstance().setCookie("https://sigma.example", cookie);
                    }
                    CookieManager.getInstance().flush();
                }
                if (!allowed.getAsBoolean()) {
                    cancel();
                    return;
                }
                callback.accept(finalResponse);
            });
        }).start();
    }

    /**
     * The counter is bumped first, so any pending scan or request becomes stale before its state
     * is torn down; with nothing pending, only the counter and busy change.
     */
    void cancel() {
        generation++;
        if (cancellation != null) {
            cancellation.cancel();
            cancellation = null;
        }
        if (dialog != null) {
            dialog.dismiss();
        }
        busy = false;
    }

    /**
     * Also clears every asked_ flag, so after the next password login the enrollment question can
     * appear again.
     */
    void reset() {
        cancel();
        removeKey(prefs.getString("alias", ""));
        prefs.edit().clear().apply();
    }

    /**
     * An empty alias means nothing is registered; failures to delete are ignored so callers can
     * continue with their cleanup.
     */
    private void removeKey(String alias) {
        if (alias.isEmpty()) {
            return;
        }
        try {
            keys().deleteEntry(alias);
        } catch (Exception ignored) {
        }
    }

    /**
     * Uses a long toast so the fallback instructions stay readable.
     */
    private void message(String value) {
        Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
    }
}
