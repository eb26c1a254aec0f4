/*
 * Keeps the application context in a static field and sets up SoundPoolUtil with it; getContext
 * returns null until init runs.
 */
package com.ralsario.pda;

import android.app.Application;
import android.content.Context;

public class InitApp{
    private static Context mContext;

    public static void init(Application application) {
        mContext = application.getApplicationContext();
        SoundPoolUtil.init(mContext);
    }

    public static Context getContext() {
        return mContext;
    }
}
