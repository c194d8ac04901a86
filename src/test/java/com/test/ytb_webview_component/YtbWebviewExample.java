package com.test.ytb_webview_component;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The start: does the uni-app host's part for one page, under Robolectric, which stands in for Android
 * (a phone screen of 1080 x 2400 px; the page, drawn by the renderer stand-in, is as large).
 * Every onStatusChange event (tag UniComponent) and the component's log lines go to standard output.
 * Not a test: it asserts nothing; run it alone with `mvn -q test -Dtest=YtbWebviewExample`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class YtbWebviewExample {

    @Test
    public void page() throws IOException {
        ShadowLog.stream = System.out;
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        YtbWebview component = new YtbWebview(new UniSDKInstance(activity), null, null);
        LinearLayout view = component.initComponentHostView(activity);
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();

        component.setLoadUrl("https://example.com/");
        shadowOf(getMainLooper()).idle();
        component.getCurrentUrl();
        component.loadUrl("https://example.com/second");
        shadowOf(getMainLooper()).idle();
        component.back();
        component.getCurrentUrl();
        component.forword();
        component.getCurrentUrl();
        component.getCurrentSize();

        component.getFullPicture();
        component.getCurrentPicture();
        component.getCapturePicture_2();
        printPictures();

        component.showHtml(JSON.parseObject("{css:[],js:[],style:[],mathjaxConfig:[],base_url:'https://example.com/',"
                + "html:[{html_id:'q1',title:'Question 1',content:'1 + 1 = ?'},{html_id:'q2',title:'Question 2',content:'2 + 2 = ?'}]}"));
        shadowOf(getMainLooper()).idle();
        component.changeShowStatus(JSON.parseArray("[{html_id:'q1',show:false},{html_id:'q2',show:true}]"));
        component.getCurrentUrl();
        component.evaluateJavascript("", data -> System.out.println("evaluateJavascript callback: " + data));
        component.evaluateJavascript("[1 + 1, 'two']", data -> System.out.println("evaluateJavascript callback: " + data));
        shadowOf(getMainLooper()).idle();
        component.destroy();
    }

    /** the size of each JPEG that a type 3 event reports */
    private static void printPictures() throws IOException {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UniComponent.TAG)) {
            JSONObject detail = JSON.parseObject(item.msg.substring(item.msg.indexOf(' ') + 1)).getJSONObject("detail");
            if (detail.getIntValue("type") == 3) {
                File jpeg = new File(detail.getString("path"));
                BufferedImage picture = ImageIO.read(jpeg);
                System.out.println("picture " + jpeg + ": " + picture.getWidth() + " x " + picture.getHeight()
                        + " px, " + jpeg.length() + " bytes");
            }
        }
    }
}
