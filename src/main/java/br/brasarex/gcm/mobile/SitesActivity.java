/*
 * An Android activity that hosts an in-app browser. It checks a "url" extra, builds a toolbar, a
 * thin progress bar and a frame body, then loads that address into a WebView. Pages form a stack
 * in `pages`: createPage pushes a page and hides the one below, while back, removePage and
 * rendererGone pop a page and reveal the next. Progress, the error panel and reloads follow only
 * the top page. Each page's clients send non-web schemes elsewhere, pass certificate errors to
 * SiteCertificatePolicy, and open popups the user asked for as new stacked pages. onDestroy sets
 * `closing` and releases every page, and posted tasks check that flag.
 */
package br.brasarex.gcm.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Internal browser host. Keeps a stack of WebViews, one per page or popup window,
 * and shows only the top one.
 */
public final class SitesActivity extends ComponentActivity {
  /**
   * Stack of live pages in push order; the last element is the visible one, as returned by top().
   */
  private final ArrayList<WebView> pages = new ArrayList<>();
  /**
   * Each page's mobile user agent, captured at creation, so switching back from desktop mode can
   * restore it; releasePage removes the entry.
   */
  private final Map<WebView, String> mobileAgents = new HashMap<>();
  private SavedLogins savedLogins;
  private FrameLayout body;
  private ProgressBar progress;
  private TextView error;
  private Button desktopButton;
  /**
   * One display mode shared by every page, flipped by the PC/Celular button.
   */
  private boolean desktop;
  /**
   * Set first thing in onDestroy so that posted tasks, window callbacks and showError do nothing
   * during teardown.
   */
  private boolean closing;

  static boolean validUrl(String value) {
    if (value == null || value.length() > 4096) return false;
    Uri uri = Uri.parse(value);
    String scheme = uri.getScheme();
    return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
        && uri.getHost() != null && !uri.getHost().isEmpty() && uri.getUserInfo() == null;
  }

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    savedLogins = new SavedLogins(this);
    // Keep entered form data out of screenshots and Android Recents.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    String rawUrl = getIntent().getStringExtra("url");
    // An invalid or missing address ends the activity before any layout or WebView is built.
    if (!validUrl(rawUrl)) { finish(); return; }

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(23, 60, 80));
    getWindow().setStatusBarColor(Color.rgb(23, 60, 80));
    getWindow().setNavigationBarColor(Color.rgb(23, 60, 80));

    LinearLayout top = new LinearLayout(this);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setBackgroundColor(Color.rgb(23, 60, 80));
    // Compact fixed-width buttons; the empty weighted view between them acts as a spacer.
    compactButton(top, "←", "Voltar à página anterior", v -> back(), 40);
    compactButton(top, "↻", "Recarregar página", v -> { if (top() != null) top().reload(); }, 40);
    // Toggling reapplies the user agent to every stacked page but reloads only the visible one;
    // hidden pages pick up the change on their next load.
    desktopButton = compactButton(top, "PC", "Alternar modo desktop e celular", v -> {
      desktop = !desktop;
      desktopButton.setText(desktop ? "Celular" : "PC");
      desktopButton.setContentDescription(desktop ? "Usar modo celular" : "Usar modo desktop");
      for (WebView page : pages) applyDisplayMode(page);
      if (top() != null) top().reload();
    }, 64);
    top.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
    compactButton(top, "Senhas", "Usar senhas salvas no Android", v -> {
      if (top() != null) savedLogins.menu(top());
    }, 64);
    compactButton(top, "×", "Fechar site e voltar ao SIGMA", v -> finish(), 40);
    root.addView(top,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(2)));

    body = new FrameLayout(this);
    body.setBackgroundColor(Color.WHITE);
    // Zero height with weight 1 makes the body take all vertical space left under the 36dp toolbar
    // and 2dp progress bar.
    root.addView(body, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    // Lives inside the body under the WebViews, starts hidden, and is raised above them only by
    // showError.
    error = new TextView(this);
    error.setPadding(24, 24, 24, 24);
    error.setTextColor(Color.rgb(130, 30, 40));
    error.setBackgroundColor(Color.WHITE);
    error.setVisibility(View.GONE);
    body.addView(error, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    ImmersiveMode.install(this, root);
    getOnBackPressedDispatcher().addCallback(this,
        new OnBackPressedCallback(true) { @Override public void handleOnBackPressed() { back(); } });
    // Light bar icons on the dark bars.
    root.post(() -> {
      // The posted task can run after finish() was called, so it bails out rather than touch a
      // closing window.
      if (closing || isFinishing() || isDestroyed()) return;
      WindowInsetsControllerCompat controller =
          ViewCompat.getWindowInsetsController(root);
      if (controller != null) {
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
      }
    });
    try {
      // Building a WebView can throw a RuntimeException; the activity then stays open and shows an
      // error panel instead of crashing.
      createPage().loadUrl(rawUrl);
    } catch (RuntimeException ignored) {
      showError(
          "Não foi possível iniciar a página interna. Confira se o Android System WebView está atualizado e tente novamente.");
    }
  }

  @Override public void onWindowFocusChanged(boolean focused) {
    super.onWindowFocusChanged(focused);
    // Immersive mode is applied again every time the window regains focus.
    if (focused) ImmersiveMode.apply(this, getWindow().getDecorView());
  }

  /**
   * Zero minimum sizes and padding make the button exactly widthDp by 36dp; it is returned so the
   * caller can keep it, as with desktopButton.
   */
  private Button compactButton(LinearLayout parent, String text, String description,
      View.OnClickListener listener, int widthDp) {
    Button button = new Button(this);
    button.setText(text);
    button.setTextSize(12);
    button.setTextColor(Color.WHITE);
    button.setBackgroundColor(Color.TRANSPARENT);
    button.setMinWidth(0); button.setMinimumWidth(0);
    button.setMinHeight(0); button.setMinimumHeight(0);
    button.setPadding(0, 0, 0, 0);
    button.setContentDescription(description);
    button.setOnClickListener(listener);
    parent.addView(button, new LinearLayout.LayoutParams(dp(widthDp), dp(36)));
    return button;
  }

  /**
   * Desktop mode uses a fixed desktop Chrome user agent, and mobile mode uses the page's stored
   * agent; wide viewport, overview zoom and 100% text zoom are set in both modes.
   */
  private void applyDisplayMode(WebView page) {
    WebSettings settings = page.getSettings();
    settings.setUserAgentString(desktop ? "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36"
        + " (KHTML, like Gecko) Chrome/130.0.0.0 Safari/537.36 SIGMASites/5.25"
        : mobileAgents.get(page));
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setSupportZoom(true);
    settings.setTextZoom(100);
    page.setHorizontalScrollBarEnabled(true);
    page.setVerticalScrollBarEnabled(true);
  }

  /**
   * Rounds to whole pixels, e.g. at density 2.75, dp(36) = 99 and dp(2) = round(5.5) = 6.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private WebView top() {
    return pages.isEmpty() ? null : pages.get(pages.size() - 1);
  }

  private void showError(String message) {
    // Skipped during teardown; it hides the progress bar and appends a hint on how to leave.
    if (closing || isFinishing() || isDestroyed()) return;
    progress.setVisibility(View.GONE);
    error.setText(message + "\n\nUse Voltar ou SIGMA para retornar.");
    error.setVisibility(View.VISIBLE);
    error.bringToFront();
  }

  private void fail(WebView page, String message) {
    // Errors from hidden pages are dropped so they never cover the visible page.
    if (page == top()) showError(message);
  }

  /**
   * body is null when onCreate returned early on a bad address. Each step swallows
   * RuntimeException so a failing WebView cannot stop the remaining cleanup.
   */
  private void releasePage(WebView page) {
    mobileAgents.remove(page);
    if (body != null) body.removeView(page);
    try { page.stopLoading(); } catch (RuntimeException ignored) {}
    try { page.destroy(); } catch (RuntimeException ignored) {}
  }

  private void rendererGone(WebView page) {
    // Must be read before removal, since top() changes afterwards. Unlike removePage, an empty
    // stack here does not finish the activity; the error panel is shown instead.
    boolean visiblePage = page == top();
    pages.remove(page);
    releasePage(page);
    WebView replacement = top();
    if (replacement != null) replacement.setVisibility(View.VISIBLE);
    // Only report the loss when it was the visible page.
    if (visiblePage) showError("O conteúdo deste site foi interrompido. Volte à lista e tente abrir novamente.");
  }

  /**
   * Extracts the certificate's DER bytes (via X509Certificate on API 29+, otherwise from the
   * saved-state bundle) and a bitmask with bit n set for each SslError code n present; e.g.
   * SSL_EXPIRED (1) plus SSL_UNTRUSTED (3) gives 0b1010 = 10. Any exception means rejection.
   */
  private boolean approvedCertificate(SslError error) {
    if (error == null || error.getCertificate() == null) return false;
    try {
      byte[] der;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        X509Certificate cert =
            error.getCertificate().getX509Certificate();
        if (cert == null) return false;
        der = cert.getEncoded();
      } else {
        Bundle state = SslCertificate.saveState(error.getCertificate());
        der = state == null ? null : state.getByteArray("x509-certificate");
      }
      int errors = 0;
      for (int bit = SslError.SSL_NOTYETVALID; bit <= SslError.SSL_INVALID; bit++) {
        if (error.hasError(bit)) errors |= 1 << bit;
      }
      return SiteCertificatePolicy.allows(error.getUrl(), der, errors);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Returns true to stop the WebView loading the address. Web URLs and about:blank load in place,
   * tel opens the dialer, mailto opens a send-to intent, and every other scheme, or null, is
   * blocked with no action.
   */
  private boolean route(Uri uri) {
    if (uri == null) return true;
    if (validUrl(uri.toString())) return false;
    if ("about".equals(uri.getScheme()) && "blank".equals(uri.getSchemeSpecificPart())) return false;
    if ("tel".equals(uri.getScheme()) || "mailto".equals(uri.getScheme())) {
      try {
        startActivity(new Intent("tel".equals(uri.getScheme()) ? Intent.ACTION_DIAL : Intent.ACTION_SENDTO, uri));
      } catch (RuntimeException ignored) {
        showError("Não foi possível abrir a ação solicitada por este site.");
      }
    }
    return true;
  }

  @SuppressLint("SetJavaScriptEnabled")
  private WebView createPage() {
    WebView previous = top();
    WebView page = new WebView(this);
    page.setBackgroundColor(Color.WHITE);
    AppAutofill.enable(page);
    WebSettings settings = page.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setGeolocationEnabled(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Must be captured before applyDisplayMode, which replaces the user agent string in desktop
    // mode.
    mobileAgents.put(page, settings.getUserAgentString() + " SIGMASites/5.25");
    applyDisplayMode(page);
    settings.setSupportMultipleWindows(true);
    // Scripts cannot open windows on their own; onCreateWindow also demands a user gesture.
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    CookieManager.getInstance().setAcceptThirdPartyCookies(page, false);
    pages.add(page);
    body.addView(page, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    error.setVisibility(View.GONE);
    page.setWebViewClient(new WebViewClient() {
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return route(request.getUrl());
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return route(Uri.parse(url));
      }
      @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        if (view == top()) { error.setVisibility(View.GONE); progress.setVisibility(View.VISIBLE); }
      }
      @Override public void onPageFinished(WebView view, String url) {
        // Runs for every page that finishes loading, not only the top one.
        Mind7SharedLogin.fill(SitesActivity.this, view, url);
        // In desktop mode, creates or overwrites the viewport meta tag so the page lays out 1280
        // CSS pixels wide.
        if (desktop) view.evaluateJavascript(
            "(()=>{let m=document.querySelector('meta[name=viewport]');if(!m){m=document.createElement('meta');"
            + "m.name='viewport';document.head.appendChild(m)}m.content='width=1280, user-scalable=yes';})()", null);
        if (view == top()) progress.setVisibility(View.GONE);
        // Writes cookies to persistent storage after each finished load.
        CookieManager.getInstance().flush();
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError warning) {
        // Only main-frame failures are reported; failed subresources are ignored.
        if (request.isForMainFrame()) fail(view, "Não foi possível carregar este site. Confira a conexão e o endereço.");
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError errorInfo) {
        // Every SSL error ends with proceed or cancel, so the handler is never left pending.
        if (approvedCertificate(errorInfo)) handler.proceed();
        else { handler.cancel(); fail(view, "Não foi possível validar a conexão segura deste site."); }
      }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // Returning true keeps the app process alive, and rendererGone destroys the dead WebView
        // so it is never used again.
        rendererGone(view);
        return true;
      }
    });
    page.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) {
        if (view == top()) progress.setProgress(value);
      }
      @Override public boolean onCreateWindow(WebView source, boolean dialog, boolean user, Message result) {
        // Refuses popups during teardown, without a user gesture, from a hidden page, or once six
        // pages are stacked (the first page plus at most five popups).
        if (closing || !user || source != top() || pages.size() >= 6 || result == null
            || !(result.obj instanceof WebView.WebViewTransport)) return false;
        WebView child = null;
        try {
          // The child becomes the new top and the transport hands it to the source WebView;
          // sendToTarget completes the window creation.
          child = createPage();
          ((WebView.WebViewTransport) result.obj).setWebView(child);
          result.sendToTarget();
          return true;
        } catch (RuntimeException ignored) {
          // Popping the half-built child reveals the source page again.
          if (child != null) removePage(child);
          showError("Não foi possível abrir a janela solicitada por este site.");
          return false;
        }
      }
      @Override public void onCloseWindow(WebView window) {
        // Removal is deferred to the main loop instead of destroying the WebView inside its own
        // callback; it is skipped if teardown has started.
        body.post(() -> { if (!closing) removePage(window); });
      }
    });
    if (previous != null) previous.setVisibility(View.GONE);
    return page;
  }

  /**
   * Steps back in the page's history first, then closes a popup, and finishes only when the last
   * page has no history.
   */
  private void back() {
    WebView page = top();
    if (page == null) { finish(); return; }
    error.setVisibility(View.GONE);
    if (page.canGoBack()) page.goBack();
    else if (pages.size() > 1) removePage(page);
    else finish();
  }

  private void removePage(WebView page) {
    // Returns early for pages already gone, so a repeated close is harmless; finishing follows
    // when the stack empties.
    if (!pages.remove(page)) return;
    releasePage(page);
    WebView next = top();
    if (next == null) { finish(); return; }
    next.setVisibility(View.VISIBLE);
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Only the SavedLogins.CONFIRM request is forwarded; other results are ignored.
    if (request == SavedLogins.CONFIRM) savedLogins.authResult(result);
  }

  @Override protected void onDestroy() {
    closing = true;
    if (savedLogins != null) savedLogins.close();
    // Releases every stacked page, then empties the list, before the superclass teardown.
    for (WebView page : new ArrayList<>(pages)) releasePage(page);
    pages.clear();
    super.onDestroy();
  }
}
