package com.ralsario.pda;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.RuntimeEnvironment;

import java.util.AbstractMap.SimpleEntry;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Plays the uni-app runtime's part in the tests: hands modules their instance and keeps what reaches
 * JS, the callbacks' data and the global events, in the order it comes.
 */
class Host {
    final BlockingQueue<Object> callbacks = new LinkedBlockingQueue<>();
    final BlockingQueue<Map.Entry<String, Map<String, Object>>> events = new LinkedBlockingQueue<>();
    final UniJSCallback callback = callbacks::add;
    private final UniSDKInstance instance = new UniSDKInstance(RuntimeEnvironment.getApplication(),
            (name, params) -> events.add(new SimpleEntry<>(name, params)));

    <T extends UniModule> T create(T module) {
        module.mUniSDKInstance = instance;
        return module;
    }

    /** Calls a JS method with the callback: the data that the callback is then given. */
    JSONObject call(Consumer<UniJSCallback> method) throws InterruptedException {
        method.accept(callback);
        return next();
    }

    /** The next callback's data, running the main looper while it waits; fails after 5 s. */
    JSONObject next() throws InterruptedException {
        Object data = await(callbacks, 5000);
        if (data == null) {
            fail("no callback came");
        }
        return (JSONObject) data;
    }

    /** The next item of the queue within the time, running the main looper while it waits; or null. */
    static <T> T await(BlockingQueue<T> queue, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            T item = queue.poll(20, TimeUnit.MILLISECONDS);
            if (item != null) {
                return item;
            }
        } while (System.currentTimeMillis() < deadline);
        return null;
    }
}
