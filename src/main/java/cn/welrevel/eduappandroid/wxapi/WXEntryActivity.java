/*
 * Reuses the inherited Weixin OAuth callback activity unchanged, under this package's wxapi path.
 */
package cn.welrevel.eduappandroid.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity { 
}
