/*
 * Barcode capture screen from the ZXing embedded library, only adding FLAG_SECURE after the
 * standard setup runs.
 */
package br.brasarex.gcm.mobile;

import android.os.Bundle;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class DocumentQrCaptureActivity extends CaptureActivity {
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
