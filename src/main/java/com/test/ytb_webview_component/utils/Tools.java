/*
 * Static helpers for screen capture: one turns on whole-document drawing before any WebView
 * exists, the other makes the capture folder under the app's files directory and names a new JPEG
 * in it.
 */
package com.test.ytb_webview_component.utils;

import android.os.Build;
import android.webkit.WebView;

import io.dcloud.feature.uniapp.UniSDKInstance;

import java.io.File;
import java.util.UUID;

public class Tools {

    /**
     * 5.0 起 WebView 只绘制可见部分, 截取整个网页前须在创建第一个 WebView 之前调用
     * */
    public static void checkSdkVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    /**
     * 截图保存路径: 应用私有目录下的新 jpg 文件
     * */
    public static String getSavePath(UniSDKInstance instance) {
        File dir = new File(instance.getContext().getFilesDir(), "capture");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // A random UUID gives each call its own file name, so a new capture does not replace an
        // earlier one.
        return new File(dir, UUID.randomUUID() + ".jpg").getPath();
    }
}
