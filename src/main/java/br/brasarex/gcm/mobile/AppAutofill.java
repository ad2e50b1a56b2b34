/*
 * Connects a WebView's login forms to the Android autofill service so the user's password manager
 * can fill and save credentials. enable marks the WebView for autofill, offer shows a dialog whose
 * buttons depend on whether a service is enabled, settings sends the user to system Settings, and
 * commit tells an enabled service that the current form is done so it may offer to save what was
 * typed.
 */
package br.brasarex.gcm.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.autofill.AutofillManager;
import android.webkit.WebView;
import android.widget.Toast;

final class AppAutofill {
    static void enable(WebView web) {
        web.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * Does nothing when the service is absent or disabled, so it can be called after any login
     * attempt.
     */
    static void commit(Activity a) {
        AutofillManager m = a.getSystemService(AutofillManager.class);
        if (m != null && m.isEnabled()) m.commit();
    }

    /**
     * If no activity handles the Settings intent, the early return is skipped and a fallback toast
     * is shown instead of the guidance toast.
     */
    static void settings(Activity a) {
        try {
            a.startActivity(new Intent(Settings.ACTION_SETTINGS));
            Toast.makeText(a, "Procure Senhas ou Preenchimento automático e escolha seu gerenciador",
                Toast.LENGTH_LONG).show();
            return;
        } catch (ActivityNotFoundException ignored) {}
        Toast.makeText(a, "Configure o preenchimento automático nas configurações do Android",
            Toast.LENGTH_LONG).show();
    }

    static void offer(Activity a, WebView web) {
        AutofillManager m = a.getSystemService(AutofillManager.class);
        // Readiness is read once, when the dialog is built; the fill button is only added when m
        // is non-null.
        boolean ready = m != null && m.isEnabled();

        AlertDialog.Builder d = new AlertDialog.Builder(a)
            .setTitle("Senhas salvas")
            .setMessage(ready
                ? "Toque no campo de usuário ou senha e escolha uma credencial salva no gerenciador do Android. Ao fazer login, o gerenciador poderá oferecer salvar os dados para a próxima vez. Cada site usa suas próprias credenciais."
                : "Escolha um gerenciador de senhas no Android para salvar e preencher os próximos logins. Depois volte ao aplicativo e toque no campo de usuário ou senha.")
            .setNegativeButton("Voltar", null)
            .setNeutralButton("Configurar", (dialog, which) -> settings(a));
        if (ready) {
            // The script picks the field in priority order: an input marked autocomplete=username,
            // then a text, email or tel input in the password field's form, then the password
            // field itself, then any email input. requestAutofill runs in the script callback, so
            // it fires only after the focus change.
            d.setPositiveButton("Preencher", (dialog, which) -> {
                web.requestFocus();
                // Focus the most likely login field, then ask the autofill service to fill it
                web.evaluateJavascript(
                    "(function(){var p=document.querySelector('input[type=password]'),"
                    + "f=document.querySelector('input[autocomplete=username]')"
                    + "||(p&&p.form&&p.form.querySelector('input[type=text],input[type=email],input[type=tel]'))"
                    + "||p||document.querySelector('input[type=email]');"
                    + "if(f)f.focus();})()",
                    ignored -> m.requestAutofill(web));
            });
        } else {
            d.setPositiveButton("Escolher gerenciador", (dialog, which) -> settings(a));
        }
        d.show();
    }
}
