/*
 * Puts the saved-password offer behind the device's screen lock. menu remembers the WebView, then
 * either calls AppAutofill.offer at once when there is no secure lock, or starts the
 * confirm-credential screen under CONFIRM. authResult offers for the remembered page only on
 * RESULT_OK. close commits and forgets the page, so a late result offers nothing.
 */
package br.brasarex.gcm.mobile;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.webkit.WebView;

/**
 * The internal browser's "Senhas" button: saved passwords are offered only after the user
 * confirms the device's screen lock, when there is one.
 */
final class SavedLogins {
    /** The request code that SitesActivity.onActivityResult hands back to authResult. */
    static final int CONFIRM = 76;
    private final Activity activity;
    private WebView page;

    SavedLogins(Activity activity) {
        this.activity = activity;
    }

    void menu(WebView web) {
        page = web;
        KeyguardManager keyguard = activity.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager counts as no lock, and the offer is made without confirmation.
        Intent confirm = keyguard == null || !keyguard.isDeviceSecure() ? null
            : keyguard.createConfirmDeviceCredentialIntent("Senhas salvas",
                "Confirme o bloqueio de tela para usar as senhas salvas");
        if (confirm == null) AppAutofill.offer(activity, web);
        else activity.startActivityForResult(confirm, CONFIRM);
    }

    void authResult(int result) {
        if (result == Activity.RESULT_OK && page != null) AppAutofill.offer(activity, page);
    }

    void close() {
        AppAutofill.commit(activity);
        page = null;
    }
}
