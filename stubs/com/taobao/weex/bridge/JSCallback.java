// Stand-in for the Weex runtime's callback into JS, handed in by the host.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invokeAndKeepAlive(Object data);
}
