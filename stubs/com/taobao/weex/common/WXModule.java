// Stand-in for the Weex runtime's module base class: the host sets mWXSDKInstance before JS calls.
package com.taobao.weex.common;

import com.taobao.weex.WXSDKInstance;

public abstract class WXModule {
    public WXSDKInstance mWXSDKInstance;
}
