/*
 * A uni-app native component that hosts a WebView inside a vertical LinearLayout and reports
 * everything back to the page through a single "onStatusChange" event. The host view is built once
 * in initComponentHostView, and the loadUrl property and the @UniJSMethod calls then drive the
 * same WebView field. Each result (init, page finished, size, URL info, screenshots, custom prompt
 * messages) is a params map tagged with a numeric "type" and wrapped by fireStatusChange. The
 * three capture methods share Tools.getSavePath for the output file. destroy tears the WebView
 * down and nulls it.
 */
package com.test.ytb_webview_component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.test.ytb_webview_component.utils.HtmlHandle;
import com.test.ytb_webview_component.utils.Tools;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class YtbWebview extends UniComponent<LinearLayout> {

    private String TAG = "YTB_WEBVIEW";

    private LinearLayout linearLayout;

    /**
     * The only WebView this component owns; every JS method reads it, and destroy sets it to null.
     */
    private WebView webView;

    private Context context;

    public YtbWebview(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        Tools.checkSdkVersion();
        Log.i(TAG, "YtbWebview: ");
    }

    @Override
    public LinearLayout initComponentHostView(Context context) {

        this.context = context;
        linearLayout = new LinearLayout(context);
        // The container is given a hardware layer so the WebView it holds is drawn through
        // hardware rendering.
        linearLayout.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // 初始化webview
        webView = new WebView(context);
        //隐藏滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        WebSettings webSetting = webView.getSettings();
        webSetting.setAllowFileAccess(true);
        webSetting.setJavaScriptEnabled(true);
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);
        webSetting.setAllowFileAccessFromFileURLs(false);
        webSetting.setAllowUniversalAccessFromFileURLs(false);
        webSetting.setDomStorageEnabled(true);
        webSetting.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSetting.setLoadsImagesAutomatically(true);
        webSetting.setGeolocationEnabled(true);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSetting.setAppCacheEnabled(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setSupportZoom(true);
        webSetting.setUserAgentString("User-Agent: MQQBrowser/26 Mozilla/5.0 (Linux; U; Android 2.3.7; zh-cn; MB200 Build/GRJ22; CyanogenMod-7) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1");
        webView.requestFocusFromTouch();
        // Returning true consumes every long press, so the WebView never starts its own long-press
        // handling such as text selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return true;
            }
        });
        webView.setLongClickable(false);
        //浏览器自动适配屏幕
        webSetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webSetting.setLoadWithOverviewMode(true);

        //通过 prompt 接收 wtx:// 自定义消息
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                Uri uri = Uri.parse(message);
                if("wtx".equals(uri.getScheme())){
                    if("heightChange".equals(uri.getAuthority())){
                        getCurrentSize();
                        result.confirm("YES");
                    }else {
                        Map<String, Object> params = new HashMap<>();
                        params.put("code", 0);
                        params.put("type", 6);
                        params.put("authority", uri.getAuthority());
                        params.put("msg", "自定义消息通知触发");
                        fireStatusChange(params);
                        result.confirm();
                    }
                    return true;
                }else {
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }

            }
        });

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e(TAG, "shouldOverrideUrlLoading: 1111111111"+url );
                try {
                    if(url.startsWith("http:") || url.startsWith("https:") ) {
                        view.loadUrl(url);
                        return true;
                    }else if(url.startsWith("wtx")){
                        return true;
                    }
                    Intent intent= new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    mUniSDKInstance.getContext().startActivity(intent);
                    return true;
                }catch (Exception e){
                    // If starting the intent throws, for example when no activity can handle the
                    // scheme, the error is logged and false lets the WebView handle the URL
                    // itself.
                    Log.i(TAG, "shouldOverrideUrlLoading: "+e.getMessage());
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG, "onPageFinished: "+url);
                Map<String, Object> params = new HashMap<>();
                params.put("code", 0);
                params.put("type", 2);
                params.put("msg", "webview onPageFinished");
                // The height sent here is the view's current laid-out height, not the page's
                // content height.
                params.put("height", webView.getHeight());
                fireStatusChange(params);
            }
        });


        Log.i(TAG, "initComponentHostView: ");
        // The type 1 "init complete" event is fired before the host view has even been returned to
        // the framework.
        Map<String, Object> params = new HashMap<>();
        params.put("code",0);
        params.put("type", 1);
        params.put("msg", "组件初始化完成");
        fireStatusChange(params);
        //计算布局
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        webView.setLayoutParams(layoutParams);
        linearLayout.addView(webView);

        return linearLayout;
    }

    @UniComponentProp(
            name = "loadUrl"
    )
    public void setLoadUrl(String value) {
        change_url(value);
    }

    /**
     * 截取网页全屏
     * */
    @UniJSMethod
    public void getFullPicture(){
        getCapturePicture();
    }

    /**
     * 截取当前页面
     * */
    @UniJSMethod
    public void getCurrentPicture(){
        getCapturePicture_3();
    }

    /**
     * 加载新网页
     * */
    @UniJSMethod
    public void loadUrl(String url){
        Log.i(TAG, "loadUrl: "+url);
        change_url(url);
    }

    /**
     * 获取当前加载网页的宽高
     * */
    @UniJSMethod
    public void getCurrentSize(){
        // measure(0,0) passes an UNSPECIFIED spec for both sides, so the measured size is the size
        // the WebView wants, not the one it was given; it also overwrites the measured height that
        // getCapturePicture checks.
        webView.measure(0,0);
        int measuredWidth = webView.getMeasuredWidth();
        int measuredHeight = webView.getMeasuredHeight();
        Log.i("zzz", "measuredWidth=" + measuredWidth);
        Log.i("zzz", "measuredHeight=" + measuredHeight);
        Map<String, Object> params = new HashMap<>();
        params.put("code", 0);
        params.put("type", 5);
        params.put("width", measuredWidth);
        params.put("height", measuredHeight);
        params.put("msg", "网页尺寸");
        fireStatusChange(params);
    }

    /**
     * 获取当前网页网址
     * */
    @UniJSMethod
    public void getCurrentUrl(){
        // getUrl is the current entry and getOriginalUrl is the URL first requested for it, so the
        // two differ after a redirect; all three values may be null before any page loads.
        String current_url = webView.getUrl();
        String current_title = webView.getTitle();
        String original_url = webView.getOriginalUrl();
        Log.i(TAG, "current_url: "+current_url);
        Log.i(TAG, "current_title: "+current_title);
        Log.i(TAG, "original_url: "+original_url);
        Map<String, Object> params = new HashMap<>();
        params.put("code", 0);
        params.put("type", 4);
        params.put("current_url", current_url);
        params.put("current_title", current_title);
        params.put("original_url", original_url);
        params.put("msg", "当前网页网址");
        fireStatusChange(params);
    }

    @UniJSMethod
    public void back(){
        if(webView.canGoBack()){
            webView.goBack();
        }
    }

    @UniJSMethod
    public void forword(){
        if(webView.canGoForward()){
            webView.goForward();
        }
    }

    /**
     * 改变网页字体大小
     * */
    @UniJSMethod
    public void changeFontSize(String fontSize){
        Log.i(TAG, "changeFontSize: "+fontSize);
        // Builds a javascript: URL that calls jQuery on the element with id "container", e.g. "16"
        // sets its font size to 16px; it only has an effect on pages that define $ and that
        // element.
        webView.loadUrl("javascript:$(\"#container\").css('fontSize','"+fontSize+"px')");
    }

    /**
     * 执行js语句
     * */
    @UniJSMethod
    public void execJavascript(String javascriptString){
        // The string is passed to loadUrl unchanged, so callers must supply the "javascript:"
        // prefix themselves to run script.
        webView.loadUrl(javascriptString);
    }

    @UniJSMethod
    public void evaluateJavascript(String javascriptString, UniJSCallback callback){
        JSONObject callbackData = new JSONObject();
        // An empty script, or a device below KitKat where evaluateJavascript does not exist, is
        // answered at once with code -1; otherwise the callback is invoked later from
        // onReceiveValue.
        if(javascriptString==null||javascriptString.length()==0||Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT){
            callbackData.put("code", -1);
            callbackData.put("flag", 1);
            callbackData.put("value", "");
            callbackData.put("msg","js语句不能为空");
            callback.invoke(callbackData);
        }else {
            webView.evaluateJavascript(javascriptString, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    callbackData.put("code", 0);
                    callbackData.put("flag", 1);
                    // The WebView hands the script's result back as a JSON-encoded string, e.g.
                    // "\"abc\"" for a string result or "null" when there is none.
                    callbackData.put("value", value);
                    callbackData.put("msg","js执行成功");
                    callback.invoke(callbackData);
                    Log.i(TAG, "onReceiveValue: 111");
                }
            });
        }
    }

    private void fireStatusChange(Map<String, Object> params){
        // Every event reaches JS as onStatusChange with the payload under "detail", so listeners
        // read e.detail.type to tell events apart.
        Map<String, Object> data = new HashMap<>();
        data.put("detail", params);
        fireEvent("onStatusChange", data);
    }

    @UniJSMethod
    public void changeShowStatus(JSONArray values){
        // An empty array returns without loading anything, so no bare "javascript:" URL is ever
        // loaded.
        if(values.isEmpty()){
            return;
        }
        StringBuilder js = new StringBuilder("javascript:");
        for (int i = 0; i < values.size(); i++) {
            JSONObject value = values.getJSONObject(i);
            // JSON.toJSONString quotes and escapes the id; for
            // [{"html_id":"a","show":true},{"html_id":"b"}] the script becomes
            // getElementById("a")...'block';getElementById("b")...'none';, since a missing "show"
            // reads as false.
            js.append("document.getElementById(" + JSON.toJSONString(value.getString("html_id")) + ").style.display='"
                    + (value.getBooleanValue("show") ? "block" : "none") + "';");
        }
        Log.i(TAG, "changeShowStatus: "+js);
        webView.loadUrl(js.toString());
    }

    /**
     * 改变url并加载
     * */
    private void change_url(String url){
        Log.i(TAG, "change_url: "+url);
        if(url==null||"".equals(url)){
            return;
        }
        webView.loadUrl(url);
    }

    /**
     * 通过json加载html, base_url 可选
     * */
    @UniJSMethod
    public void showHtml(JSONObject data){
        // The HTML comes from HtmlHandle; base_url is optional, and without it baseUrl stays null
        // when the page is loaded.
        String html = HtmlHandle.getHtml(data);
        String baseUrl = null;
        String base_url_key = "base_url";
        if(data.containsKey(base_url_key)){
            baseUrl = data.getString(base_url_key);
        }
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * 截取整个网页内容的图片
     * */
    @UniJSMethod
    public void getCapturePicture(){
        // A measured height above 100000 px is rejected with a type 301 event asking the user to
        // shrink the font, before any picture is recorded.
        int measuredHeight = webView.getMeasuredHeight();
        if(measuredHeight>100000){
            Map<String, Object> params = new HashMap<>();
            params.put("code", 0);
            params.put("type", 301);
            params.put("msg", "系统检测到, 生成的图片过大, 请缩放字体后再来操作吧!");
            fireStatusChange(params);
            return;
        }
        Picture picture = webView.capturePicture();
        int picture_width = picture.getWidth();
        int picture_height = picture.getHeight();
        if(picture_width<=0||picture_height<=0){
            return;
        }

        // Tall pages are redrawn at a fixed width with the height scaled by the same ratio: above
        // 62000 px the width becomes 900, up to 80000 it is 800, up to 90000 it is 700, beyond
        // that 600. Example: width 1080, height 75000 gives rate 800/1080 and a bitmap of 800 x
        // 55555.
        if(picture_height>62000){
            float scale = 900f;
            if(picture_height>70000){
                if(picture_height<=80000){
                    scale = 800f;
                }
                else if(picture_height<=90000){
                    scale = 700f;
                }
                else if (picture_height>90000){
                    scale = 600f;
                }
            }
            float rate = scale/picture_width; //防止图片尺寸过大
            picture_width = (int) scale;
            picture_height = (int)(picture_height*rate);
        }
        Bitmap bitmap = null;
        try {
            // RGB_565 uses two bytes per pixel, half of ARGB_8888, which keeps very tall bitmaps
            // smaller.
            bitmap = Bitmap.createBitmap(picture_width, picture_height, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas(bitmap);
            // Drawing into a Rect of the scaled size shrinks the recorded picture to fit the
            // bitmap.
            canvas.drawPicture(picture, new Rect(0, 0, picture_width, picture_height));
            String path = Tools.getSavePath(mUniSDKInstance);
            try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
            }
            Log.i(TAG, "restLoadUrl: 截图成功");
            Map<String, Object> params = new HashMap<>();
            params.put("code", 0);
            params.put("type", 3);
            params.put("msg", "截图成功");
            // scale_width reports the final bitmap width as a string, letting the page know
            // whether the image was scaled down.
            params.put("scale_width",String.valueOf(picture_width));
            params.put("path", path);
            fireStatusChange(params);
        }catch (Exception e){
            Log.i(TAG, e.getMessage());
        }finally {
            // The bitmap is recycled in every path, including when writing the file fails.
            if (bitmap != null) bitmap.recycle();
        }
    }

    /**
     * 按内容高度绘制 WebView 截图
     * */
    @UniJSMethod
    public void getCapturePicture_2(){
        float scale = webView.getScale();
        // getContentHeight is in CSS pixels, so it is multiplied by the zoom scale and rounded,
        // e.g. 2000 * 2.625 = 5250 px for the bitmap height.
        double contentHeight = webView.getContentHeight()*scale;
        Bitmap bitmap = Bitmap.createBitmap(webView.getWidth(), (int)(contentHeight + 0.5), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // draw paints the view onto the tall canvas, and the result is saved as a JPEG at quality
        // 100.
        webView.draw(canvas);
        try {
            String path = Tools.getSavePath(mUniSDKInstance);
            try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }
            Log.i(TAG, "restLoadUrl: 截图成功 draw");
            Map<String, Object> params = new HashMap<>();
            params.put("code", 0);
            params.put("type", 3);
            params.put("msg", "截图成功");
            params.put("path", path);
            fireStatusChange(params);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }finally {
            bitmap.recycle();
        }
    }

    /**
     * 截取当前布局高度的图片
     * */
    @UniJSMethod
    public void getCapturePicture_3(){
        // 允许当前窗口保存缓存信息
        webView.setDrawingCacheEnabled(true);

        // 获得 Webview 的缓存图像
        Bitmap bitmap = webView.getDrawingCache();
        // The drawing cache holds only what the view currently shows, so this captures the visible
        // area rather than the whole page.
        Log.d(TAG, "bitmap--" + bitmap);
        try {
            // 创建文件
            String path = Tools.getSavePath(mUniSDKInstance);
            try (FileOutputStream fileOutputStream = new FileOutputStream(path)) {

                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream); // 直接输出文件
            }
            // 关闭缓存窗口
            webView.setDrawingCacheEnabled(false);

            Log.i(TAG, "restLoadUrl: 截图成功 getDrawingCache");
            Map<String, Object> params = new HashMap<>();
            params.put("code", 0);
            params.put("type", 3);
            params.put("path", path);
            params.put("msg", "截图成功");
            fireStatusChange(params);
        }catch (Exception e){
            Log.e(TAG, e.getMessage());
        }
    }


    @Override
    public void destroy() {
        // Called by the framework when the component is removed.
        Log.i(TAG, "destroy: 自动执行了");
        if(webView!=null){
            // Loading an empty page first stops the current content before the history is cleared
            // and the WebView is destroyed.
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.destroy();
            // Clearing the field makes the null check skip this block if destroy is called again.
            webView = null;
        }
        super.destroy();
    }
}
