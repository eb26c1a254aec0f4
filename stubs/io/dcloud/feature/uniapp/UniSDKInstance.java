// Stand-in for the uni-app runtime: the page instance behind UniModule.mUniSDKInstance. It holds the
// page's context, hands global events to the JS side (the host that created it) and runs work on the
// main looper.
package io.dcloud.feature.uniapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.function.BiConsumer;

public class UniSDKInstance {
    private final Context context;
    private final BiConsumer<String, Map<String, Object>> globalEvents;

    public UniSDKInstance(Context context, BiConsumer<String, Map<String, Object>> globalEvents) {
        this.context = context;
        this.globalEvents = globalEvents;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, Object> params) {
        globalEvents.accept(eventName, params);
    }

    public void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
