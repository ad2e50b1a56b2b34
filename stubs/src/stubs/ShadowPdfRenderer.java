/*
 * Loads the whole PDF into PDFBox and takes page sizes from each media box.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for Android's PDF renderer, which Robolectric can't run: a shadow of PdfRenderer (and of
 * its Page) that hands on to Apache PDFBox for the page count, each page's size in points and its
 * pixels. Registered for tests and runs in robolectric.properties.
 */
@Implements(PdfRenderer.class)
public final class ShadowPdfRenderer {
  @RealObject private PdfRenderer real;
  private PDDocument document;

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays the caller's, as with Android's renderer.
    document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getPageCount() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    // Unlike Android's renderer, which throws IllegalStateException while another page is still
    // open, this opens any number of pages at once.
    if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
    PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
        ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
    ShadowPage shadow = Shadow.extract(page);
    shadow.document = document;
    shadow.index = index;
    return page;
  }

  @Implementation
  protected void close() throws IOException {
    document.close();
  }

  @Implements(PdfRenderer.Page.class)
  public static final class ShadowPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {}

    private PDRectangle box() {
      return document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
      return Math.round(box().getWidth());
    }

    @Implementation
    protected int getHeight() {
      return Math.round(box().getHeight());
    }

    /** Draws the whole page over the bitmap, scaled to fill it (the app gives no clip or matrix). */
    @Implementation
    protected void render(Bitmap bitmap, Rect clip, Matrix transform, int mode) throws IOException {
      // Clip, transform and mode are ignored, so a bad mode or a non-affine matrix does not throw
      // as it does on Android.
      int width = bitmap.getWidth(), height = bitmap.getHeight();
      int[] pixels = new int[width * height];
      bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
      BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
      image.setRGB(0, 0, width, height, pixels, 0, width);
      Graphics2D graphics = image.createGraphics();
      graphics.scale(width / box().getWidth(), height / box().getHeight());
      new PDFRenderer(document).renderPageToGraphics(index, graphics);
      graphics.dispose();
      image.getRGB(0, 0, width, height, pixels, 0, width);
      bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {}
  }
}
