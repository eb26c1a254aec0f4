// Stand-in for the uni-app runtime's weex bridge: a JavaScript callback that stays usable after a call.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}
