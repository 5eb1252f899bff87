/*
 * Base for the module and lock screen tests. Before each test it starts a local HTTP server on a
 * free port, builds an Activity whose WXSDKInstance goes to a fresh LockerModule, and keeps the
 * NotificationManager; after each it stops the server. Helpers build track JSON with covers
 * resolved against the server, run init with a recording callback, run the main looper, send
 * screen off, and read back the posted view, icons and covers.
 */
package cn.jalsanor.eduappandroid.cmplugin_locker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Weex host's part: a WXSDKInstance on an Activity handed to a LockerModule, a JSCallback
 * that keeps what JS receives, and covers served from 127.0.0.1 (an opaque square at /cover.png, a 404 elsewhere).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class WeexHost {
    Activity activity;
    LockerModule module = new LockerModule();
    List<Object> received = new ArrayList<>();
    NotificationManager manager;
    HttpServer server;
    String url;

    @Before
    public void setUpHost() throws Exception {
        // The served cover is a 64 by 64 red PNG, encoded once per test.
        Bitmap square = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        square.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        square.compress(Bitmap.CompressFormat.PNG, 100, out);
        byte[] png = out.toByteArray();
        // Port 0 lets the system pick a free port, read back below into url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/cover.png");
            // A length of -1 sends the 404 with no body; every path but /cover.png gets it.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? png.length : -1);
            if (found) exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = activity.getSystemService(NotificationManager.class);
        // Set before init, as the Weex host does before any JS call, so the module can reach a
        // Context.
        module.mWXSDKInstance = new WXSDKInstance(activity);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    JSONObject track(String title, String author, String cover) {
        JSONObject obj = new JSONObject();
        obj.put(Util.TITLE, title);
        obj.put(Util.AUTHOR, author);
        // A null cover stays null rather than becoming the server's root.
        obj.put(Util.COVER, cover == null ? null : url + cover);
        return obj;
    }

    void init(String title, String cover) {
        module.init(track(title, "Author", cover), data -> received.add(data));
        idle();
    }

    static void idle() {
        // Robolectric holds main-looper work until it is idled, so tests call this after each
        // action to let broadcasts and posted tasks run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling each round so results handed back
        // to the main thread are applied; a last check decides between pass and timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** Screen off, as the system sends it; returns the intent that starts the lock screen. */
    Intent screenOff() {
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // Returns the most recent started activity, or null if none was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The posted notification's content view as it shows. */
    View posted() {
        Notification n = shadowOf(manager).getNotification(1);
        // Null once notification 1 is cancelled, which tests use to tell whether it is posted.
        return n == null ? null : n.contentView.apply(activity, new FrameLayout(activity));
    }

    static int iconOf(View image) {
        // The id the drawable was loaded from, so icons compare by their R.mipmap ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The bitmap that iv_cover shows below view, or null. */
    static Bitmap cover(View view) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) view.findViewById(R.id.iv_cover)).getDrawable();
        return drawable == null ? null : drawable.getBitmap();
    }
}
