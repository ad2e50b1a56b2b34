/*
 * Fills and submits a login form in the internal browser with the account from the intent's
 * "login" extra, but only for https URLs on HOST or a subdomain of it. The user and password pass
 * through JSONObject.quote into a script. That script finds the first password field, fills the
 * first text, email or untyped input of its form (or of the document), and submits the form if
 * there is one.
 */
package br.brasarex.gcm.mobile;

import android.app.Activity;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Fills and sends the Mind7 login form with the shared account that SIGMA handed to the internal
 * browser (the intent's "login" extra, {"usuario":…,"senha":…}).
 */
final class Mind7SharedLogin {
    private static final String HOST = "mind7.example";

    static void fill(Activity activity, WebView page, String url) {
        String login = activity.getIntent().getStringExtra("login");
        if (url == null || login == null || login.isEmpty()) return;
        Uri uri = Uri.parse(url);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        // A subdomain of HOST passes. A host that merely starts with HOST, or any http URL, fills
        // nothing.
        if (!"https".equalsIgnoreCase(uri.getScheme())
            || !(host.equals(HOST) || host.endsWith("." + HOST))) return;
        try {
            JSONObject account = new JSONObject(login);
            // JSON string literals are valid JavaScript string literals, quotes and "</" escaped.
            String user = JSONObject.quote(account.getString("usuario"));
            String password = JSONObject.quote(account.getString("senha"));
            page.evaluateJavascript("(function(){var p=document.querySelector('input[type=password]');"
                + "if(!p)return;var f=p.form,u=(f||document).querySelector("
                + "'input[type=text],input[type=email],input:not([type])');"
                + "if(u)u.value=" + user + ";p.value=" + password + ";if(f)f.submit();})()", null);
        } catch (Exception ignored) {
            // A malformed extra fills nothing.
        }
    }
}
