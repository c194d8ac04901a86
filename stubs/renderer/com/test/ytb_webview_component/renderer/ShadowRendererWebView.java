// Stands in for the WebView's renderer, which Robolectric's WebView does not have: the page is a plain
// white sheet of the view's page size (a phone page unless setPageSize says otherwise); it measures,
// lays out, draws and is captured as that sheet; a page load joins the history and runs the
// WebViewClient's page callbacks; evaluateJavascript runs the script in Rhino.
// Named in robolectric.properties, so the example and the tests run on it.
package com.test.ytb_webview_component.renderer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(WebView.class)
public class ShadowRendererWebView extends ShadowWebView {

    private int pageWidth = 1080;
    private int pageHeight = 2400;

    @RealObject
    private WebView realView;

    /** the size in px of the pages that this WebView shows */
    public void setPageSize(int width, int height) {
        pageWidth = width;
        pageHeight = height;
    }

    /** a renderer draws the page itself, as a View of its own */
    @Implementation
    @Override
    public void ensureProviderCreated() {
        super.ensureProviderCreated();
        realView.setWillNotDraw(false);
    }

    @Implementation
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        reflector(ViewReflector.class, realView).setMeasuredDimension(
                View.resolveSize(pageWidth, widthMeasureSpec), View.resolveSize(pageHeight, heightMeasureSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewReflector.class, realView).setFrame(left, top, right, bottom);
    }

    @Implementation
    protected void onDraw(Canvas canvas) {
        Paint paper = new Paint();
        paper.setColor(Color.WHITE);
        canvas.drawRect(0, 0, pageWidth, pageHeight, paper);
    }

    @Implementation
    protected Picture capturePicture() {
        Picture picture = new Picture();
        onDraw(picture.beginRecording(pageWidth, pageHeight));
        picture.endRecording();
        return picture;
    }

    @Implementation
    protected int getContentHeight() {
        return pageHeight;
    }

    @Implementation
    protected float getScale() {
        return 1f;
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        if (!url.startsWith("javascript:")) {
            open(url);
        }
    }

    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        open(historyUrl == null ? "about:blank" : historyUrl);
    }

    /** the page now shown: the current entry of the history */
    @Implementation
    protected String getUrl() {
        WebHistoryItem item = copyBackForwardList().getCurrentItem();
        return item == null ? null : item.getUrl();
    }

    @Implementation
    protected String getOriginalUrl() {
        return getUrl();
    }

    @Implementation
    protected String getTitle() {
        return getUrl();
    }

    private void open(String url) {
        pushEntryToHistory(url);
        new Handler(Looper.getMainLooper()).post(() -> {
            WebViewClient client = getWebViewClient();
            if (client != null && !wasDestroyCalled()) {
                client.onPageStarted(realView, url, null);
                client.onPageFinished(realView, url);
            }
        });
    }

    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (callback != null) {
                callback.onReceiveValue(evaluate(script));
            }
        });
    }

    /** the script's value, JSON-encoded; "null" where it fails or has none */
    private static String evaluate(String script) {
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            Object json = NativeJSON.stringify(cx, scope, cx.evaluateString(scope, script, "page", 1, null), null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RhinoException e) {
            return "null";
        } finally {
            org.mozilla.javascript.Context.exit();
        }
    }

    @ForType(View.class)
    interface ViewReflector {
        void setMeasuredDimension(int measuredWidth, int measuredHeight);

        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }
}
