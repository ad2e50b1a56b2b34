/*
 * Robolectric tests of the document screen and of the QR scan that leads to it. open builds
 * DocumentOriginalActivity with a url, the light theme and optional saved state. root, text and
 * click reach into its layout by position and by button label. The tests follow a scan from the
 * page to a drawn first page, then paging and zoom. They check that a cancelled scan opens
 * nothing, and that a foreign host, a missing file and an out-of-range saved page are handled.
 */
package br.brasarex.gcm.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentOriginalActivityTest {
  private static DocumentOriginalActivity open(String url, Bundle state) {
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DocumentOriginalActivity.class)
        .putExtra("url", url).putExtra("theme", "light");
    ActivityController<DocumentOriginalActivity> document =
        Robolectric.buildActivity(DocumentOriginalActivity.class, intent);
    // setup(state) passes the Bundle as saved instance state, as when the screen is re-created.
    return (state == null ? document.setup() : document.setup(state)).get();
  }

  /** The screen's own layout, the one that DocumentOriginalActivity builds in code. */
  private static ViewGroup root(Activity document) {
    return (ViewGroup) ((ViewGroup) document.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static String text(Activity document) {
    // The status line is taken as the layout's second child; a change in child order breaks every
    // text check.
    return ((TextView) root(document).getChildAt(1)).getText().toString();
  }

  private static void click(Activity document, String label) {
    Host.find(document.getWindow().getDecorView(), Button.class, label).performClick();
  }

  @Test public void scannedDocumentOpensPageByPage() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
    MainActivity main = Host.start();
    // The theme given here must reach the document screen: the dark background checked below comes
    // from it, although open uses light.
    Host.page(main).scanDocument("dark");
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(DocumentQrCaptureActivity.class.getName(), scan.intent.getComponent().getClassName());
    assertEquals("QR_CODE", scan.intent.getStringExtra(Intents.Scan.FORMATS));
    Activity capture = Robolectric.buildActivity(DocumentQrCaptureActivity.class, scan.intent).setup().get();
    // The capture screen must set FLAG_SECURE on its window.
    assertTrue((capture.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

    // The camera read the document's QR code.
    shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK,
        new Intent().putExtra(Intents.Scan.RESULT, "https://portal.example/d/contrato"));
    Intent opened = shadowOf(main).getNextStartedActivity();
    assertEquals(DocumentOriginalActivity.class.getName(), opened.getComponent().getClassName());
    DocumentOriginalActivity document =
        Robolectric.buildActivity(DocumentOriginalActivity.class, opened).setup().get();
    ViewGroup root = root(document);
    assertEquals(Color.parseColor("#102D36"), ((ColorDrawable) root.getBackground()).getColor());
    // The status line shows the page only once the PDF has opened, so the test waits. It reads
    // page, page count and zoom.
    Host.await(() -> text(document).equals("Original no SIGMA · Página 1 de 3 · 100%"));
    Bitmap page = ((BitmapDrawable) Host.find(root, ImageView.class, null).getDrawable()).getBitmap();
    int dark = 0;
    // Every second pixel of the top quarter is sampled; more than 50 non-white ones show the page
    // was drawn with content, not left blank.
    for (int x = 0; x < page.getWidth(); x += 2) {
      for (int y = 0; y < page.getHeight() / 4; y += 2) if (page.getPixel(x, y) != Color.WHITE) dark++;
    }
    assertTrue("text drawn on the page", dark > 50);

    click(document, "Próxima");
    Host.await(() -> text(document).equals("Original no SIGMA · Página 2 de 3 · 100%"));
    // One "+" raises the zoom from 100% to 150% and keeps page 2.
    click(document, "+");
    Host.await(() -> text(document).equals("Original no SIGMA · Página 2 de 3 · 150%"));
  }

  @Test public void cancelledScanOpensNothing() throws Exception {
    MainActivity main = Host.start();
    Host.page(main).scanDocument("dark");
    shadowOf(Looper.getMainLooper()).idle();
    // A cancelled result has null contents, so the callback returns before startActivity.
    shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
    assertNull(shadowOf(main).getNextStartedActivity());
  }

  @Test public void refusesOtherHostsAndMissingDocumentsAndClampsThePage() throws Exception {
    Host.start();
    // This host only begins with a pinned name. It is refused at once, without waiting.
    DocumentOriginalActivity other = open("https://portal.example.evil/documentos/contrato.pdf", null);
    assertEquals("Endereço de documento inválido.", text(other));

    DocumentOriginalActivity missing = open("https://portal.example/documentos/nenhum.pdf", null);
    Host.await(() -> text(missing).startsWith("Não foi possível abrir o PDF original."));

    Bundle state = new Bundle();
    // Saved page 9 of a three-page document is clamped to the last page, shown as page 3 of 3.
    state.putInt("page", 9);
    DocumentOriginalActivity restored = open("https://portal.example/documentos/contrato.pdf", state);
    Host.await(() -> text(restored).equals("Original no SIGMA · Página 3 de 3 · 100%"));
  }
}
