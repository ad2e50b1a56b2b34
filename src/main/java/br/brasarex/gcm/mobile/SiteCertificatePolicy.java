/*
 * Decides whether the internal browser may go on past an SSL error. The URL's lower-cased host
 * must be an exact key of PINS, and every error bit must be one the pin tolerates. The SHA-256 of
 * the DER certificate, as text from AppUpdater.hex, must also equal the pin. A null argument, an
 * unknown host or any exception gives false.
 */
package br.brasarex.gcm.mobile;

import android.net.Uri;
import android.net.http.SslError;

import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;

/**
 * Certificates that the internal browser accepts although the device does not trust them: each
 * pinned host has the SHA-256 of its certificate and the SslError bits that the pin tolerates.
 */
final class SiteCertificatePolicy {
    private static final int UNTRUSTED = 1 << SslError.SSL_UNTRUSTED;
    /** The SIGMA stand-in server's certificate (stubs/sigma.p12), one for all its hosts. */
    private static final Pin STAND_IN =
        new Pin("6f38648313c3ec096880955c0866d312c9e154682cf13fc7b64d81e01657f6f0", UNTRUSTED);
    private static final Map<String, Pin> PINS = Map.of(
        "sigma.example", STAND_IN, "portal.example", STAND_IN, "updates.example", STAND_IN);

    private static final class Pin {
        final String sha256;
        final int tolerated;

        Pin(String sha256, int tolerated) {
            this.sha256 = sha256;
            this.tolerated = tolerated;
        }
    }

    static boolean allows(String url, byte[] der, int errors) {
        if (url == null || der == null) return false;
        try {
            String host = Uri.parse(url).getHost();
            Pin pin = host == null ? null : PINS.get(host.toLowerCase(Locale.ROOT));
            // With tolerated set to UNTRUSTED, an error set holding only the SSL_UNTRUSTED bit
            // masks to zero and goes on to the hash check. A set that also has SSL_EXPIRED keeps
            // that bit and is refused.
            if (pin == null || (errors & ~pin.tolerated) != 0) return false;
            return pin.sha256.equals(AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(der)));
        } catch (Exception ignored) {
            return false;
        }
    }
}
