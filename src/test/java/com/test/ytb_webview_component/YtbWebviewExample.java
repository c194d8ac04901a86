package com.test.ytb_webview_component;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the uni-app host's part for one page, under Robolectric, which stands in for Android.
 * Every onStatusChange event (tag UniComponent) and the component's log lines go to standard output.
 * Not a test: it asserts nothing; run it alone with `mvn -q test -Dtest=YtbWebviewExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class YtbWebviewExample {

    @Test
    public void page() {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        YtbWebview component = new YtbWebview(new UniSDKInstance(activity), null, null);
        LinearLayout view = component.initComponentHostView(activity);
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();

        component.loadUrl("https://example.com/");
        component.showHtml(JSON.parseObject("{css:[],js:[],style:[],mathjaxConfig:[],base_url:'https://example.com/',"
                + "html:[{html_id:'q1',title:'Question 1',content:'1 + 1 = ?'},{html_id:'q2',title:'Question 2',content:'2 + 2 = ?'}]}"));
        component.getCurrentUrl();
        component.evaluateJavascript("", data -> System.out.println("evaluateJavascript callback: " + data));
        component.destroy();
    }
}
