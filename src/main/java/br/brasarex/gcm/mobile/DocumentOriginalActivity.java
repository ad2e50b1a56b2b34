/*
 * Downloads a PDF from the intent's "url" extra, saves it to a cache file and shows one page at a
 * time as a bitmap with page and zoom buttons. A single-thread executor runs the download, every
 * page render and the final cleanup in submission order, so the PdfRenderer is only used from that
 * thread, and results return via runOnUiThread. The busy flag, raised when a render starts and
 * cleared when its result or error is posted back, blocks further renders and button actions
 * meanwhile. The volatile closed flag, set in onDestroy, makes pending work stop or discard its
 * result. Page and zoom survive recreation through the saved-state bundle.
 */
package br.brasarex.gcm.mobile;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DocumentOriginalActivity extends Activity {
    /**
     * Byte cap of 30 MiB (31,457,280), checked against the declared Content-Length and again
     * against the bytes actually read.
     */
    private static final int LIMIT = 30 * 1024 * 1024;
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private TextView status;
    private Button previous, next, zoomOut, zoomIn;
    private PdfRenderer pdf;
    private ParcelFileDescriptor descriptor;
    private File temporary;
    /**
     * Bitmap currently in the ImageView, kept so it can be recycled once a newer page replaces it
     * or the activity is destroyed.
     */
    private Bitmap shown;
    private ImageView image;
    private int page;
    private float zoom = 1f;
    private boolean busy;
    /**
     * Volatile because the worker thread reads it between network reads and before posting
     * results.
     */
    private volatile boolean closed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE keeps the document out of screenshots and the recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The restored page is clamped later in load, once the page count is known.
        if (state != null) { page = state.getInt("page", 0); zoom = state.getFloat("zoom", 1f); }
        String theme = getIntent().getStringExtra("theme");
        // Because && binds tighter than ||, an explicit "dark" forces dark, an explicit "light"
        // forces light, and any other value or a missing extra follows the system night mode.
        boolean dark = "dark".equals(theme) || !"light".equals(theme)
                && (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(12, 12, 12, 12);
        root.setBackgroundColor(Color.parseColor(dark ? "#102D36" : "#F3F5F0"));
        setContentView(root);
        Button close = new Button(this);
        close.setText("Fechar documento");
        close.setAllCaps(false);
        close.setOnClickListener(v -> finish());
        root.addView(close);
        status = new TextView(this);
        status.setTextColor(dark ? Color.WHITE : Color.BLACK);
        status.setText("Consultando o original no SIGMA…");
        status.setPadding(8, 8, 8, 8);
        root.addView(status);
        LinearLayout nav = new LinearLayout(this);
        root.addView(nav);
        // These lambdas only run through button's guard, and enabled keeps page and zoom inside
        // their ranges by disabling buttons at the ends.
        previous = button(nav, "Anterior", () -> { page--; render(); });
        next = button(nav, "Próxima", () -> { page++; render(); });
        zoomOut = button(nav, "−", () -> { zoom = Math.max(1f, zoom - .5f); render(); });
        zoomIn = button(nav, "+", () -> { zoom = Math.min(3f, zoom + .5f); render(); });
        enabled(false);
        ScrollView vertical = new ScrollView(this);
        HorizontalScrollView horizontal = new HorizontalScrollView(this);
        image = new ImageView(this);
        image.setAdjustViewBounds(false);
        horizontal.addView(image);
        vertical.addView(horizontal);
        // Height 0 with weight 1 gives the scroll area the space left below the controls; the
        // nested scroll views allow panning both ways when zoomed.
        root.addView(vertical, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        String url = getIntent().getStringExtra("url");
        // The address is checked before any network work; if it fails, nothing is queued on the
        // executor.
        if (!trusted(url)) { status.setText("Endereço de documento inválido."); return; }
        io.execute(() -> load(url));
    }

    private Button button(LinearLayout bar, String text, Runnable action) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        // Clicks are ignored while a render is pending or before the PDF is open.
        b.setOnClickListener(v -> { if (!busy && pdf != null) action.run(); });
        bar.addView(b, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return b;
    }

    /**
     * Accepts only a URL whose scheme and host match the base case-insensitively, whose port
     * matches, and which has no user-info; path and query are not checked. getPort is -1 when
     * absent, so an explicit ":443" does not equal the base's -1 and is rejected.
     */
    private static boolean trusted(String value) {
        if (value == null) return false;
        Uri base = Uri.parse("https://portal.example"); Uri candidate = Uri.parse(value);
        return base.getScheme().equalsIgnoreCase(candidate.getScheme()) && base.getHost().equalsIgnoreCase(candidate.getHost())
            && base.getPort() == candidate.getPort() && candidate.getUserInfo() == null;
    }

    private void load(String address) {
        try {
            // Removes PDFs left in the cache by earlier runs, matched by the same prefix and
            // suffix used for the temp file below.
            File[] old = getCacheDir().listFiles((dir, name) -> name.startsWith("sigma-qr-original-") && name.endsWith(".pdf"));
            if (old != null) for (File file : old) file.delete();
            String current = address;
            // Redirects are followed by hand so every hop is checked against the trusted host.
            for (int redirect = 0; redirect < 5; redirect++) {
                if (closed) return;
                if (!trusted(current)) throw new IOException();
                HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
                connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(15000); connection.setReadTimeout(30000);
                connection.setRequestProperty("User-Agent", "SIGMAAndroid/5.32"); connection.setRequestProperty("Accept", "application/pdf");
                // Reuses the WebView cookie store, so the request carries the same session as the
                // web login.
                String cookie = CookieManager.getInstance().getCookie(current); if (cookie != null) connection.setRequestProperty("Cookie", cookie);
                try {
                    int response = connection.getResponseCode();
                    if (response == 301 || response == 302 || response == 303 || response == 307 || response == 308) {
                        String location = connection.getHeaderField("Location"); if (location == null) throw new IOException();
                        // The Location is resolved relative to the current URL and re-checked at
                        // the top of the next pass; after five hops the loop ends and falls
                        // through to the throw below.
                        current = new URL(new URL(current), location).toString(); continue;
                    }
                    // Only a 200 with a PDF content type is accepted. getContentLengthLong is -1
                    // when unknown, which passes here and leaves the running total below to
                    // enforce LIMIT.
                    String type = connection.getContentType(); if (response != HttpURLConnection.HTTP_OK || type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/pdf")
                        || connection.getContentLengthLong() > LIMIT) throw new IOException();
                    temporary = File.createTempFile("sigma-qr-original-", ".pdf", getCacheDir());
                    int total = 0; byte[] buffer = new byte[32768];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temporary)) {
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            if (closed) return;
                            // The total is checked before writing, so the chunk that crosses LIMIT
                            // is never written.
                            total += read; if (total > LIMIT) throw new IOException(); out.write(buffer, 0, read);
                        }
                    }
                    if (closed) return;
                    descriptor = ParcelFileDescriptor.open(temporary, ParcelFileDescriptor.MODE_READ_ONLY);
                    // Descriptor and renderer stay open for the page renders and are released only
                    // by closeFile.
                    pdf = new PdfRenderer(descriptor); if (pdf.getPageCount() < 1) throw new IOException();
                    // Clamps a restored page into range, e.g. saved page 7 in a 3-page document
                    // becomes 2.
                    runOnUiThread(() -> { if (!closed) { page = Math.max(0, Math.min(page, pdf.getPageCount() - 1)); render(); } });
                    return;
                } finally { connection.disconnect(); }
            }
            throw new IOException();
        } catch (Exception failed) {
            // Every failure ends here, including the bare IOExceptions for rejected responses;
            // cleanup runs on the worker thread.
            runOnUiThread(() -> { if (!closed) status.setText("Não foi possível abrir o PDF original. Confira a conexão, o login e sua permissão para este documento. Feche e leia novamente para tentar."); });
            closeFile();
        }
    }

    /**
     * Each control is enabled only when value is true and its move is possible, e.g. page 0
     * disables previous and zoom 3 disables zoomIn.
     */
    private void enabled(boolean value) {
        previous.setEnabled(value && page > 0);
        next.setEnabled(value && pdf != null && page < pdf.getPageCount() - 1);
        zoomOut.setEnabled(value && zoom > 1f);
        zoomIn.setEnabled(value && zoom < 3f);
    }

    private void render() {
        if (closed || busy || pdf == null) return;
        busy = true;
        enabled(false);
        // Page and zoom are copied so the worker and the status text use the values from request
        // time.
        int selected = page;
        float factor = zoom;
        // Screen width times zoom, capped at 2400; e.g. 1080 px at 1.5 gives 1620.
        int target = Math.min(2400, Math.round(getResources().getDisplayMetrics().widthPixels * factor));
        io.execute(() -> {
            Bitmap bitmap = null;
            try (PdfRenderer.Page rendered = pdf.openPage(selected)) {
                // Width is capped so the bitmap stays around four megapixels.
                int width = Math.max(1, Math.min(target, (int) Math.sqrt((double) 4_000_000
                        * rendered.getWidth() / rendered.getHeight())));
                // Height follows the page's aspect ratio: a 595×842 page gives width 1681 and
                // height 2379, about four million pixels.
                int height = Math.max(1, Math.round(width * (float) rendered.getHeight() / rendered.getWidth()));
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                // The page is drawn over the bitmap's existing pixels, so it is filled white first
                // instead of staying transparent.
                bitmap.eraseColor(Color.WHITE);
                rendered.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                Bitmap local = bitmap;
                runOnUiThread(() -> {
                    if (closed) { local.recycle(); return; }
                    // The new bitmap is set before the old one is recycled, so the view never
                    // draws a recycled bitmap.
                    Bitmap old = shown; shown = local; image.setImageBitmap(local);
                    // The parent HorizontalScrollView is a FrameLayout; sizing the image to the
                    // bitmap's exact pixels lets both scroll views cover it.
                    image.setLayoutParams(new FrameLayout.LayoutParams(local.getWidth(), local.getHeight()));
                    if (old != null) old.recycle();
                    busy = false;
                    status.setText("Original no SIGMA · Página " + (selected + 1)
                            + " de " + pdf.getPageCount() + " · " + Math.round(factor * 100) + "%");
                    enabled(true);
                });
            } catch (Exception failed) {
                if (bitmap != null) bitmap.recycle();
                runOnUiThread(() -> { if (!closed) { busy = false; status.setText("Não foi possível exibir esta página do documento."); enabled(true); } });
            }
        });
    }

    /**
     * Each field is closed and nulled, so a later call skips what an earlier one released.
     */
    private void closeFile() {
        if (pdf != null) { pdf.close(); pdf = null; }
        if (descriptor != null) { try { descriptor.close(); } catch (IOException ignored) {} descriptor = null; }
        if (temporary != null) temporary.delete();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state); state.putInt("page", page); state.putFloat("zoom", zoom);
    }

    @Override
    protected void onDestroy() {
        // Raised first so running downloads and renders stop or drop their results.
        closed = true;
        if (image != null) image.setImageDrawable(null);
        if (shown != null) { shown.recycle(); shown = null; }
        // Queued behind any running task on the worker thread; shutdown still lets it run but
        // refuses new tasks.
        io.execute(this::closeFile);
        io.shutdown();
        super.onDestroy();
    }
}
