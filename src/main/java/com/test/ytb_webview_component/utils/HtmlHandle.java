/*
 * Builds a complete HTML page string from a fastjson object. getHtml picks the builder from the
 * "from" key. Both builders read the "js", "css", "style" and "html" arrays and an optional
 * "js_txt" string. Each puts stylesheet links and an inline style block in the head, then the body
 * content, then external scripts and finally the inline script. The text builder also emits a
 * MathJax configuration and wraps each item in a titled block; the only shared state is the log
 * tag.
 */
package com.test.ytb_webview_component.utils;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class HtmlHandle {
    public static String TAG = "HtmlHandle";

    /**
     * Only the exact value "image" selects the image layout; a missing "from" key or any other
     * value falls through to the text layout.
     */
    public static String getHtml(JSONObject obj) {
        if (obj.containsKey("from")) {
            if ("image".equals(obj.getString("from"))) {
                return getHtmlForImage(obj);
            }
        }
        return getHtmlForText(obj);
    }

    public static String getHtmlForImage(JSONObject obj) {
        StringBuilder html = new StringBuilder();

        // These arrays are required: fastjson returns null for a missing key, and the size() calls
        // below would then throw.
        JSONArray js = obj.getJSONArray("js");
        JSONArray css = obj.getJSONArray("css");
        JSONArray style = obj.getJSONArray("style");
        JSONArray contents = obj.getJSONArray("html");

        JSONArray meta = null;
        String js_txt = null;

        // meta and js_txt are optional, so their keys are checked first; each meta entry is
        // appended raw and must be a complete tag.
        if (obj.containsKey("meta")) meta = obj.getJSONArray("meta");
        if (obj.containsKey("js_txt")) js_txt = obj.getString("js_txt");

        html.append("<!DOCTYPE html>");
        html.append("<html lang='en'>");
        html.append("<head>");

        if (meta != null && meta.size() > 0) {
            for (int i = 0; i < meta.size(); i++) {
                html.append(meta.get(i));
            }
        }

        for (int i = 0; i < css.size(); i++) {
            html.append("<link rel=\"stylesheet\" href=\"" + css.get(i) + "\">");
        }

        html.append("<style>");
        if (style.size() > 0) {
            for (int i = 0; i < style.size(); i++) {
                html.append(style.get(i));
            }
        }
        html.append("</style>");
        html.append("</head>");
        html.append("<body>");

        // Each "html" entry must be an object, and only its "content" markup is used, appended as
        // is.
        for (int i = 0; i < contents.size(); i++) {
            JSONObject content = contents.getJSONObject(i);
            html.append(content.getString("content"));
        }

        // Scripts come after the content so that the body markup is parsed before they run.
        for (int i = 0; i < js.size(); i++) {
            html.append(" <script src=\"" + js.get(i) + "\"></script>");
        }

        // isEmpty covers both an absent key (null) and an empty string, so no empty script tag is
        // emitted.
        if (!TextUtils.isEmpty(js_txt)) {
            html.append("<script>");
            html.append(js_txt);
            html.append("</script>");
        }

        html.append("</body>");
        html.append("</html>");

        return html.toString();
    }

    public static String getHtmlForText(JSONObject obj) {
        StringBuilder html = new StringBuilder();

        JSONArray js = obj.getJSONArray("js");
        JSONArray css = obj.getJSONArray("css");
        JSONArray style = obj.getJSONArray("style");
        JSONArray html_arr = obj.getJSONArray("html");
        // Unlike the image layout, this layout also requires a "mathjaxConfig" array.
        JSONArray mathjaxConfig = obj.getJSONArray("mathjaxConfig");

        String js_txt = null;
        if (obj.containsKey("js_txt")) js_txt = obj.getString("js_txt");


        html.append("<!DOCTYPE html>");
        html.append("<html lang='en'>");
        html.append("<head>");
        for (int i = 0; i < css.size(); i++) {
            html.append("<link rel=\"stylesheet\" href=\"" + css.get(i) + "\">");
        }
        html.append("<link rel=\"dns-prefetch\" href=\"//cdn.bootcss.com\" />");
        html.append("<link rel=\"dns-prefetch\" href=\"//cdn.mathjax.org\" />");

        // An empty array selects the default config. The four backslashes in the Java source
        // become two in the emitted script, which JavaScript reads as one, giving the delimiters
        // \( \) and \[ \].
        if (mathjaxConfig.size() == 0) {
            html.append("<script type=\"text/x-mathjax-config\">");
            html.append("MathJax.Hub.Config({");
            html.append("tex2jax: {inlineMath: [['$','$'], ['\\\\(','\\\\)']], displayMath: [['$$','$$'], ['\\\\[','\\\\]']]},");
            html.append("'HTML-CSS': {availableFonts: ['STIX','TeX'],showMathMenu: false}");
            html.append("});");
            html.append("</script>");
        } else {
            // Supplied entries are appended raw, so they must carry their own script tags.
            for (int i = 0; i < mathjaxConfig.size(); i++) {
                html.append(mathjaxConfig.get(i));
            }
            Log.i(TAG, "getHtml: mathjaxConfig lenght:" + mathjaxConfig.size());
        }


        html.append("<style>");
        // The margin and padding reset is always emitted, before either the default or the
        // supplied styles.
        html.append(" *{margin: 0;padding: 0;}");
        // The default rules style the container, title and content classes that the body markup
        // below uses.
        if (style.size() == 0) {
            html.append(" .container{ font-size: 20px;padding-left: 14px; padding-right: 14px;height:100%}");
            html.append(" .title{padding-top: 14px;padding-bottom: 14px;margin: 0; }");
            html.append(" .content{padding-left: 14px; padding-right: 14px;}");
        } else {
            for (int i = 0; i < style.size(); i++) {
                html.append(style.get(i));
            }
            Log.i(TAG, "getHtml: style lenght:" + style.size());
        }

        html.append("</style>");
        html.append("</head>");

        html.append("<body>");
        html.append("<div id=\"container\"  class=\"container\">");
        // For example, {"html_id":"q1","title":"Q","content":"x"} becomes a div with id q1 holding
        // a bold title paragraph "Q" at 80% font size and a content div holding x.
        for (int i = 0; i < html_arr.size(); i++) {
            JSONObject obj_html = html_arr.getJSONObject(i);
            html.append("<div id=\"" + obj_html.getString("html_id") + "\">");
            html.append("<strong><p class=\"title\" style=\"font-size:80%\">" + obj_html.getString("title") + "</p></strong>");
            html.append("<div class=\"content\">");
            html.append(obj_html.getString("content"));
            html.append("</div>");
            html.append("</div>");
            Log.i(TAG, "html_arr lenght: " + html_arr.size());
        }
        html.append("</div>");

        for (int i = 0; i < js.size(); i++) {
            html.append(" <script src=\"" + js.get(i) + "\"></script>");
        }

        if (!TextUtils.isEmpty(js_txt)) {
            html.append("<script>");
            html.append(js_txt);
            html.append("</script>");
        }

        html.append("</body>");
        html.append("</html>");

        return html.toString();

    }

}
