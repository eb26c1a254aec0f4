// Stand-in for the uni-app runtime: a JavaScript callback handed to a module method.
package io.dcloud.feature.uniapp.bridge;

import com.taobao.weex.bridge.JSCallback;

public interface UniJSCallback extends JSCallback {
}
