// Stand-in for the uni-app runtime: the hook it calls when the app, or a sub-process of it, starts.
package io.dcloud.feature.uniapp;

import android.app.Application;

public interface UniAppHookProxy {
    void onCreate(Application application);

    void onSubProcessCreate(Application application);
}
