// Stand-in for the host app's WeChat sign-in callback base (a sign-in service, not rebuilt):
// a plain Activity that finishes once it has started.
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public class AbsWXCallbackActivity extends Activity {
    @Override
    protected void onStart() {
        super.onStart();
        finish();
    }
}
