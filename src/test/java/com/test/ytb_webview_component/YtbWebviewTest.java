/*
 * Unit tests of the YtbWebview component under Robolectric, with the WebView backed by
 * ShadowRendererWebView, whose page is 1080 x 2400 px unless a test changes it. setUp builds one
 * component per test, puts its host view into a fresh Activity and keeps the inner WebView. Each
 * test calls component methods, then checks what reached the WebView (loaded URLs, data, history,
 * destroy flags) or the onStatusChange events, which the host stub writes to the log and events()
 * reads back. Anything the shadow posts to the main looper, such as page callbacks and script
 * results, shows up only after the looper is idled.
 */
package com.test.ytb_webview_component;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.test.ytb_webview_component.renderer.ShadowRendererWebView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class YtbWebviewTest {

    /**
     * Rebuilt for each test by setUp; webView is the host view's WebView, whose shadow page()
     * returns.
     */
    private Activity activity;
    private YtbWebview component;
    private LinearLayout hostView;
    private WebView webView;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        component = new YtbWebview(new UniSDKInstance(activity), null, null);
        hostView = component.initComponentHostView(activity);
        activity.setContentView(hostView);
        // The cast relies on the WebView being the first child;
        // createFiresType1WithTheWebViewInside checks it is the only one.
        webView = (WebView) hostView.getChildAt(0);
        // Runs what was posted to the main looper while the view was built and attached, so each
        // test starts with nothing pending.
        shadowOf(getMainLooper()).idle();
    }

    /** the detail of each onStatusChange event that the host got, oldest first */
    private List<JSONObject> events() {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UniComponent.TAG)) {
            // Every log line under the tag is read as an onStatusChange event: the fixed prefix is
            // cut off and the rest parsed, so only events of that name are read correctly.
            events.add(JSON.parseObject(item.msg.substring("onStatusChange ".length())).getJSONObject("detail"));
        }
        return events;
    }

    private JSONObject lastEvent() {
        List<JSONObject> events = events();
        // Throws when no event has been logged.
        return events.get(events.size() - 1);
    }

    /** the width and height of the JPEG that the last event (type 3) says was saved */
    private int[] savedPicture() throws IOException {
        // The type is checked first, so a refused capture, which has another type, fails here and
        // not on a missing path.
        assertEquals(3, lastEvent().getIntValue("type"));
        BufferedImage jpeg = ImageIO.read(new File(lastEvent().getString("path")));
        return new int[] {jpeg.getWidth(), jpeg.getHeight()};
    }

    private ShadowRendererWebView page() {
        return Shadow.extract(webView);
    }

    @Test
    public void createFiresType1WithTheWebViewInside() {
        assertEquals(1, hostView.getChildCount());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // Creating the component alone must fire the first event, type 1 with code 0.
        assertEquals(1, events().get(0).getIntValue("type"));
        assertEquals(0, events().get(0).getIntValue("code"));
    }

    @Test
    public void loadUrlLoadsAndIgnoresEmpty() {
        component.loadUrl("https://example.com/a");
        assertEquals("https://example.com/a", page().getLastLoadedUrl());
        // Empty and null URLs never reach the WebView, so the last loaded URL stays the earlier
        // one.
        component.loadUrl("");
        component.loadUrl(null);
        assertEquals("https://example.com/a", page().getLastLoadedUrl());
    }

    @Test
    public void loadUrlPropLoadsAndIgnoresEmpty() {
        component.setLoadUrl("https://example.com/a");
        assertEquals("https://example.com/a", page().getLastLoadedUrl());
        component.setLoadUrl("");
        assertEquals("https://example.com/a", page().getLastLoadedUrl());
    }

    @Test
    public void changeShowStatusSendsOneScriptThatHidesAndShowsTheBlocks() {
        component.changeShowStatus(JSON.parseArray("[]"));
        // An empty list sends no script; nothing else was loaded in this test, so the last loaded
        // URL is still null.
        assertNull(page().getLastLoadedUrl());
        component.changeShowStatus(JSON.parseArray("[{html_id:'q1',show:false},{html_id:'q2',show:true}]"));
        // Both entries go out as one javascript: URL, in list order, show false giving display
        // 'none' and show true giving 'block'.
        assertEquals("javascript:document.getElementById(\"q1\").style.display='none';"
                + "document.getElementById(\"q2\").style.display='block';", page().getLastLoadedUrl());
    }

    @Test
    public void showHtmlBuildsTheTextFormWithItsBaseUrl() {
        component.showHtml(JSON.parseObject("{css:['a.css'],js:['a.js'],style:[],mathjaxConfig:[],js_txt:'go()',"
                + "base_url:'https://example.com/',html:[{html_id:'q1',title:'T1',content:'C1'},{html_id:'q2',title:'T2',content:'C2'}]}"));
        ShadowWebView.LoadDataWithBaseURL load = page().getLastLoadDataWithBaseURL();
        assertEquals("https://example.com/", load.baseUrl);
        assertTrue(load.data.contains("<link rel=\"stylesheet\" href=\"a.css\">"));
        // Even with empty mathjaxConfig and style lists, the page gets a MathJax config and the
        // default 20px container rule.
        assertTrue(load.data.contains("MathJax.Hub.Config") && load.data.contains(".container{ font-size: 20px;"));
        // Each html entry becomes a div whose id is its html_id, holding the title at 80% size and
        // then the content.
        assertTrue(load.data.contains("<div id=\"q1\"><strong><p class=\"title\" style=\"font-size:80%\">T1</p></strong>"
                + "<div class=\"content\">C1</div></div><div id=\"q2\">"));
        assertTrue(load.data.contains("<script src=\"a.js\"></script><script>go()</script></body>"));

        // Without base_url the base is null; mathjaxConfig entries are written ahead of a style
        // block that starts with the margin/padding reset and then holds the style entries.
        component.showHtml(JSON.parseObject("{css:[],js:[],style:['.x{}'],mathjaxConfig:['<script>cfg</script>'],html:[]}"));
        load = page().getLastLoadDataWithBaseURL();
        assertNull(load.baseUrl);
        assertTrue(load.data.contains("<script>cfg</script><style> *{margin: 0;padding: 0;}.x{}</style>"));
    }

    @Test
    public void showHtmlBuildsTheImageForm() {
        // from 'image' picks a bare document: meta, css and style go straight into the head, and
        // the contents are joined in the body with no container.
        component.showHtml(JSON.parseObject("{from:'image',meta:['<meta charset=\"utf-8\">'],css:['a.css'],js:['a.js'],"
                + "style:['img{width:100%}'],js_txt:'go()',html:[{content:'<img src=\"1.png\">'},{content:'<img src=\"2.png\">'}]}"));
        String data = page().getLastLoadDataWithBaseURL().data;
        assertTrue(data.startsWith("<!DOCTYPE html><html lang='en'><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"a.css\">"
                + "<style>img{width:100%}</style></head><body><img src=\"1.png\"><img src=\"2.png\"> <script src=\"a.js\"></script><script>go()</script>"));
        assertFalse(data.contains("container"));
    }

    @Test
    public void getCurrentUrlFiresType4() {
        component.loadUrl("https://example.com/a");
        component.getCurrentUrl();
        JSONObject event = lastEvent();
        assertEquals(4, event.getIntValue("type"));
        assertEquals("https://example.com/a", event.getString("current_url"));
        // The renderer shadow reports the same value for both URLs, so both equal the loaded page.
        assertEquals("https://example.com/a", event.getString("original_url"));
    }

    @Test
    public void changeFontSizeAndExecJavascriptHandTheScriptToThePage() {
        component.changeFontSize("18");
        // The size goes into a jQuery call on #container, with px appended.
        assertEquals("javascript:$(\"#container\").css('fontSize','18px')", page().getLastLoadedUrl());
        component.execJavascript("javascript:go()");
        // execJavascript loads its argument unchanged.
        assertEquals("javascript:go()", page().getLastLoadedUrl());
    }

    @Test
    public void evaluateJavascriptAnswersAnEmptyScriptAtOnceAndAScriptWithItsValue() {
        List<Object> answers = new ArrayList<>();
        component.evaluateJavascript("", answers::add);
        // An empty script is answered at once, before any idling, with code -1.
        assertEquals(JSON.parseObject("{code:-1,flag:1,value:'',msg:'js语句不能为空'}"), answers.get(0));
        component.evaluateJavascript("'a' + 'b'", answers::add);
        // Rhino's result is posted to the main looper, so the callback runs only after idling;
        // value is the JSON encoding, here a quoted string.
        shadowOf(getMainLooper()).idle();
        assertEquals(JSON.parseObject("{code:0,flag:1,value:'\"ab\"',msg:'js执行成功'}"), answers.get(1));
    }

    @Test
    public void destroyEmptiesClearsAndDestroysTheWebView() {
        component.loadUrl("https://example.com/a");
        component.destroy();
        // destroy loads empty data, then clears the history and destroys the view.
        assertEquals("", page().getLastLoadDataWithBaseURL().data);
        assertTrue(page().wasClearHistoryCalled());
        assertTrue(page().wasDestroyCalled());
    }

    @Test
    public void wtxPromptsAreAnsweredAndTold() {
        WebChromeClient chrome = page().getWebChromeClient();
        JsPromptResult result = new JsPromptResult(r -> { });
        // True means the prompt was handled; heightChange is answered YES and fires type 5.
        assertTrue(chrome.onJsPrompt(webView, "https://example.com/", "wtx://heightChange", "", result));
        assertEquals("YES", result.getStringResult());
        assertEquals(5, lastEvent().getIntValue("type"));

        List<Object> answered = new ArrayList<>();
        assertTrue(chrome.onJsPrompt(webView, "https://example.com/", "wtx://share", "", new JsPromptResult(answered::add)));
        // The share prompt is confirmed exactly once and fires type 6 carrying the URL's
        // authority.
        assertEquals(1, answered.size());
        assertEquals(6, lastEvent().getIntValue("type"));
        assertEquals("share", lastEvent().getString("authority"));

        int count = events().size();
        // A prompt without the wtx scheme is left to the WebView: false, and no new event.
        assertFalse(chrome.onJsPrompt(webView, "https://example.com/", "your name?", "", new JsPromptResult(r -> { })));
        assertEquals(count, events().size());
    }

    @Test
    public void linksLoadHttpSwallowWtxAndOpenOtherSchemes() {
        WebViewClient client = page().getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/b"));
        // http(s) links are loaded in the same WebView and the default navigation is cancelled.
        assertEquals("https://example.com/b", page().getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(webView, "wtx://anything"));
        // wtx links are consumed without loading or starting anything.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        // Any other scheme goes to the system as a browsable ACTION_VIEW intent on the same URI.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("tel:10086", intent.getDataString());
        assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void getCurrentSizeFiresType5WithThePageSize() {
        component.getCurrentSize();
        // Whole-object equality, so the event holds only these keys; width and height are the
        // shadow's default page size.
        assertEquals(JSON.parseObject("{code:0,type:5,width:1080,height:2400,msg:'网页尺寸'}"), lastEvent());
    }

    @Test
    public void backAndForwordMoveThroughTheHistoryOnlyWhereThereIsSomewhereToGo() {
        component.loadUrl("https://example.com/a");
        component.loadUrl("https://example.com/b");
        // The history is a then b; the first back moves to a, and the second finds no earlier
        // entry and stays.
        component.back();
        assertEquals("https://example.com/a", webView.getUrl());
        component.back();
        assertEquals("https://example.com/a", webView.getUrl());
        component.forword();
        assertEquals("https://example.com/b", webView.getUrl());
        // Likewise, one forword reaches b and a second has nothing ahead.
        component.forword();
        assertEquals("https://example.com/b", webView.getUrl());
    }

    @Test
    public void getFullPictureSavesTheWholePageScalingTallPagesAndRefusingHugeOnes() throws IOException {
        component.getFullPicture();
        assertArrayEquals(new int[] {1080, 2400}, savedPicture());
        // A 1080 x 2400 page is saved at its own size, and scale_width reports 1080 as a string.
        assertEquals("1080", lastEvent().getString("scale_width"));

        page().setPageSize(1080, 63000);
        component.getFullPicture();
        // A tall page is scaled down: 1080 x 63000 becomes 900 x 52500, both sides times 900/1080.
        assertArrayEquals(new int[] {900, 52500}, savedPicture());

        page().setPageSize(1080, 100001);
        component.getCurrentSize();
        component.getFullPicture();
        // At 100001 px high the capture is refused with type 301.
        assertEquals(301, lastEvent().getIntValue("type"));
        // No file is written for the refusal, so the capture folder holds only the two earlier
        // JPEGs.
        assertEquals(2, new File(activity.getFilesDir(), "capture").list().length);
    }

    @Test
    public void getCurrentPictureSavesTheViewAsLaidOut() throws IOException {
        component.getCurrentPicture();
        // The picture matches the laid-out view, not the page; the height check rules out a match
        // of two zeros.
        assertArrayEquals(new int[] {webView.getWidth(), webView.getHeight()}, savedPicture());
        assertTrue(webView.getHeight() > 0);
    }

    @Test
    public void getCapturePicture2SavesTheContentHeight() throws IOException {
        component.getCapturePicture_2();
        // The width follows the view, but the height follows getContentHeight, here the 2400 px
        // page.
        assertArrayEquals(new int[] {webView.getWidth(), 2400}, savedPicture());
    }

    @Test
    public void pageFinishedFiresType2WithTheViewHeight() {
        component.loadUrl("https://example.com/a");
        // The shadow posts the page callbacks, so idling is needed before type 2 appears; its
        // height is the view's, not the page's.
        shadowOf(getMainLooper()).idle();
        assertEquals(2, lastEvent().getIntValue("type"));
        assertEquals(webView.getHeight(), lastEvent().getIntValue("height"));
    }
}
