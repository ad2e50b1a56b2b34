/*
 * A signer set by a test is answered first and the parsed details only after it; the platform
 * class has only the parsed ones.
 */
package stubs;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * Stand-in for the part of Robolectric's SigningInfo shadow that answers a package parser's signers:
 * that shadow answers only what a test set on it, so the signers that Android's own parser read from
 * an APK came back null. This one answers those, and keeps what a test set (the installed app's
 * signer, as the device knows it). Registered in robolectric.properties.
 */
@Implements(SigningInfo.class)
public class ShadowParsedSigningInfo extends ShadowSigningInfo {
  @RealObject private SigningInfo real;

  @Implementation
  @Override
  protected Signature[] getApkContentsSigners() {
    Signature[] set = super.getApkContentsSigners();
    SigningDetails parsed = real.getSigningDetails();
    return set != null || parsed == null ? set : parsed.getSignatures();
  }
}
