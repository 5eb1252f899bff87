// Stand-in for the Weex runtime's page instance (not served by any registry here): only what the
// plug-in calls. The host makes it on the page's Context.
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context mContext;

    public WXSDKInstance(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }
}
