/*
 * Runs the module's init once without assertions, with a track parsed from the track system
 * property, printing each value handed to the JS callback and the title and author of notification
 * 1.
 */
package cn.jalsanor.eduappandroid.cmplugin_locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Weex host's part for init, with the track given as -Dtrack='{...}', and
 * prints the notification as posted and whatever JS would receive.
 */
@RunWith(RobolectricTestRunner.class)
public class LockerExample {
    @Test
    public void run() {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        LockerModule module = new LockerModule();
        module.mWXSDKInstance = new WXSDKInstance(page);
        module.init(JSONObject.parseObject(System.getProperty("track")), data -> System.out.println("JS receives " + data));
        // Idling the main looper lets the work the module posted run before the notification is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = shadowOf(page.getSystemService(NotificationManager.class)).getNotification(1);
        // contentView is a RemoteViews; applying it inflates a real view tree so the text views
        // can be read.
        View view = n.contentView.apply(page, new FrameLayout(page));
        System.out.println("Posted: " + ((TextView) view.findViewById(R.id.tv_title)).getText()
                + " - " + ((TextView) view.findViewById(R.id.tv_author)).getText());
    }
}
