/*
 * Hooks uni-app startup in the main process and in each sub-process, running the same InitApp
 * setup in both.
 */
package com.ralsario.pda;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

public class HdAppProxy implements UniAppHookProxy {
    private static final String TAG="HdAppProxy";
    private static final String SCAN_ACTION = "com.scanner.result"; //扫描完成广播消息行为


    @Override
    public void onCreate(Application application) {
        InitApp.init(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        InitApp.init(application);
    }
}
