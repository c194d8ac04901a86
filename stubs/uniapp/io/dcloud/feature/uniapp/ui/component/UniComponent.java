// Stands in for the uni-app host: the base of a native component on a uni-app page.
// fireEvent hands the event to the page; here it writes it out through android.util.Log
// (tag "UniComponent", message "<event> <data as JSON>").
package io.dcloud.feature.uniapp.ui.component;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;

import java.util.Map;

public abstract class UniComponent<T extends View> {

    public static final String TAG = "UniComponent";

    protected UniSDKInstance mUniSDKInstance;

    public UniComponent(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        mUniSDKInstance = instance;
    }

    protected abstract T initComponentHostView(Context context);

    public void fireEvent(String type, Map<String, Object> params) {
        Log.i(TAG, type + " " + JSON.toJSONString(params));
    }

    public void destroy() {
    }
}
