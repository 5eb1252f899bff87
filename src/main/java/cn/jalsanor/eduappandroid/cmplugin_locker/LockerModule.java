/*
 * Runs a custom notification and a lock-screen page for playback controlled from a Weex script.
 * init must come first: it stores the track, builds the notification and its button intents,
 * registers one receiver and posts notification 1. Later, change, play and pause reuse those
 * fields. Notification buttons and the lock page's play button send package-scoped broadcasts, and
 * the receiver forwards previous, next, play and pause to the script's callback. Screen-off opens
 * LockActivity with the current track; after that, changeLock sends receive broadcasts to keep
 * that page in step.
 */
package cn.jalsanor.eduappandroid.cmplugin_locker;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class LockerModule extends WXModule {
    String TAG = "LockerModule";
    /**
     * Set up by init_notification. Every later post reuses this builder and the same RemoteViews
     * under notification id 1.
     */
    private NotificationManager mNotificationManager;
    private RemoteViews mRemoteViews;
    private Notification.Builder mBuilder;
    private BroadcastReceiver mReceiver = null;

    private Context mContext;
    /**
     * Current track, replaced by init_params from the script's JSON.
     */
    private String cover,title,author;
    /**
     * Null until the first screen-off and never cleared afterwards. changeLock treats a non-null
     * value as proof that the lock page has been started at least once.
     */
    private Intent lockActivity;
    /**
     * Last downloaded cover, written on the download thread by setImage.
     */
    private Bitmap bitmap=null;
    /**
     * Shown on the notification and handed to the lock page at screen-off. Only play and pause
     * change it.
     */
    private Boolean isplay=false;

    /**
     * Must be the first call, since the other methods rely on the context, manager, builder and
     * remote views it sets. jscb is kept and receives every forwarded button action.
     */
    @JSMethod(uiThread = true)
    public void init(JSONObject obj, JSCallback jscb) {
        Log.e(TAG,"Init--"+obj);
        init_params(obj);
        init_notification();
        init_receiver(jscb);
    }

    /**
     * Swaps in a new track without touching the playing state. The notification is posted again
     * when its cover download ends, and an open lock page redraws on the change broadcast.
     */
    @JSMethod(uiThread = true)
    public void change(JSONObject obj) {
        Log.e(TAG,"setLocker--"+obj);
        init_params(obj);
        init_remoteView();
        changeLock(Util.RECEIVE_CHANGE_ACTION);
    }

    /**
     * Marks playback as on. If the title differs, the whole track is reloaded and the post waits
     * for the cover download; with the same title the notification is posted at once.
     * TextUtils.equals treats two nulls as equal. Either way, a change broadcast is sent without a
     * playing flag, which LockActivity reads as playing.
     */
    @JSMethod(uiThread = true)
    public void play(JSONObject obj) {
        isplay = true;
        if(!TextUtils.equals(obj.getString(Util.TITLE), title)){
            init_params(obj);
            // Passes false so that the post is left to the cover download started by
            // init_remoteView.
            setPlayStatus(false);
            init_remoteView();
            changeLock(Util.RECEIVE_CHANGE_ACTION);
        }
        else{
            setPlayStatus(true);
            changeLock(Util.RECEIVE_CHANGE_ACTION);
        }


    }
    @JSMethod(uiThread = true)
    public void pause() {
        Log.e(TAG,"pause");
        isplay = false;
        setPlayStatus(true);
        changeLock(Util.RECEIVE_PAUSE_ACTION);
    }
    @JSMethod(uiThread = false)
    public JSONObject isMusicActive() {
        // Asks the Weex instance's context, so it also answers before init, change or play.
        AudioManager audioManager = (AudioManager) mWXSDKInstance.getContext().getSystemService(Context.AUDIO_SERVICE);
        Boolean isMusicActive = false;
        if (audioManager != null) {
            isMusicActive = audioManager.isMusicActive();
        }
        JSONObject obj = new JSONObject();
        // The script reads the answer, true or false, under the key action.
        obj.put("action",isMusicActive);
        return obj;
    }





    /**
     * Also refreshes mContext. init_notification and registerAppReceiver both depend on that
     * context, which is why init calls this method first.
     */
    private void init_params(JSONObject obj){
        Log.e(TAG,"InitPara");
        mContext = mWXSDKInstance.getContext();
        cover = obj.getString(Util.COVER);
        title = obj.getString(Util.TITLE);
        author = obj.getString(Util.AUTHOR);
    }
    /**
     * The receiver is built only once. A second init therefore keeps the first callback and
     * ignores the new one.
     */
    private void init_receiver(JSCallback jscb){
        Log.e(TAG,"InitReceiver"+mReceiver);
        if (mReceiver==null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context mcontext, Intent intent) {
                    String action = intent.getAction();
                    Log.e(TAG, action);
                    // Comes from the notification's delete intent. It clears the notification and
                    // is not forwarded to the script.
                    if (action.equals(Util.DELETE_NOTIFY)) {
                        action = null;
                        mNotificationManager.cancelAll();
                    }

                    else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        action = null;
                        lockActivity = new Intent(mContext, LockActivity.class);
                        //不留在历史栈中
                        lockActivity.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        lockActivity.putExtra(Util.COVER, cover);
                        lockActivity.putExtra(Util.TITLE, title);
                        lockActivity.putExtra(Util.AUTHOR, author);
                        lockActivity.putExtra(Util.ISPLAY, isplay);
                        mContext.startActivity(lockActivity);
                    } else if (!action.equals(Util.SEND_PREV_ACTION) &&
                            !action.equals(Util.SEND_PAUSE_ACTION) &&
                            !action.equals(Util.SEND_PLAY_ACTION) &&
                            !action.equals(Util.SEND_NEXT_ACTION)) {
                        if (action.equals(Util.SEND_CLOSE_ACTION)) {
                            mNotificationManager.cancelAll();
                        }
                        action = null;
                    }

                    // Trace: a tap on next sends SEND_NEXT_ACTION, which matches none of the three
                    // branches. The script then gets an object whose action is that string, and
                    // invokeAndKeepAlive lets the same callback fire again.
                    if (action != null) {
                        JSONObject obj = new JSONObject();
                        obj.put("action", action);
                        jscb.invokeAndKeepAlive(obj);
                    }
                }

            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerAppReceiver(mReceiver, filter);
            filter = new IntentFilter(Util.SEND_PLAY_ACTION);
            registerAppReceiver(mReceiver, filter);
            filter = new IntentFilter(Util.SEND_PAUSE_ACTION);
            registerAppReceiver(mReceiver, filter);
            filter = new IntentFilter(Util.SEND_NEXT_ACTION);
            registerAppReceiver(mReceiver, filter);
            filter = new IntentFilter(Util.SEND_PREV_ACTION);
            registerAppReceiver(mReceiver, filter);
            filter = new IntentFilter(Util.SEND_CLOSE_ACTION);
            registerAppReceiver(mReceiver, filter);
            filter = new IntentFilter(Util.DELETE_NOTIFY);
            registerAppReceiver(mReceiver, filter);
            // First post, made before any cover has arrived. setImage posts again when the
            // download started in init_notification finishes.
            mNotificationManager.notify(1, mBuilder.build());

        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The screen-off broadcast still arrives on a not-exported receiver, because the system
        // sends it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }
    private void init_notification(){
        // Any failure here is only logged, and init goes on to register the receiver anyway.
        try{
            Log.e(TAG,"InitNotification");
            mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder = new Notification.Builder(mContext);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Channels exist from Android 8 on; this one uses id 1 at high importance.
                NotificationChannel mChannel = new NotificationChannel("1",
                        Util.getAppName(mContext), NotificationManager.IMPORTANCE_HIGH);
                mNotificationManager.createNotificationChannel(mChannel);
                mBuilder.setChannelId("1");
            }
            mBuilder.setSmallIcon(R.mipmap.banner);
            // An ongoing notification cannot be swiped away by the user.
            mBuilder.setOngoing(true);
            Bitmap largeBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.banner);
            mBuilder.setLargeIcon(largeBitmap);
            // A tap on the notification reopens the Weex page's activity class. If the Weex
            // context is not an activity, no content intent is set.
            if (mWXSDKInstance.getContext() instanceof Activity) {
                Activity activity = (Activity) mWXSDKInstance.getContext();
                Intent intent = new Intent(activity, activity.getClass());
                PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setContentIntent(pIntent);
            }
            Intent delIntent = new Intent();
            delIntent.setAction(Util.DELETE_NOTIFY);
            delIntent.setPackage(mContext.getPackageName());
            // Request code 0 with FLAG_ONE_SHOT, so this delete intent can be sent only once.
            PendingIntent deleteIntent = PendingIntent.getBroadcast(mContext, 0, delIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setDeleteIntent(deleteIntent);

            // Wires the buttons and starts the first cover download before the view is attached to
            // the builder.
            init_remoteView();
            mBuilder.setContent(mRemoteViews);
        }catch (Throwable t ){
            Log.e(TAG,"InitNotification",t);
        }

    }

    private void init_remoteView(){
        // Buttons are wired only on the first call. Later calls refresh only the texts and the
        // cover.
        if (mRemoteViews==null){
            mRemoteViews = new RemoteViews(mContext.getPackageName(), R.layout.normal_notification);
            Intent intentnext = new Intent();
            intentnext.setAction(Util.SEND_NEXT_ACTION);
            intentnext.setPackage(mContext.getPackageName());
            intentnext.putExtra("name", "iv_next");
            // All buttons use request code 1, but their actions differ, so each gets its own
            // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras when a matching one already
            // exists.
            PendingIntent pendingIntentNext = PendingIntent.getBroadcast(mContext, 1, intentnext, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_next, pendingIntentNext);
            Intent intentprev = new Intent();
            intentprev.setAction(Util.SEND_PREV_ACTION);
            intentprev.setPackage(mContext.getPackageName());
            intentprev.putExtra("name", "iv_prev");
            PendingIntent pendingIntentPrev = PendingIntent.getBroadcast(mContext, 1, intentprev, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_pre, pendingIntentPrev);
            Intent intentclose = new Intent();
            intentclose.setAction(Util.SEND_CLOSE_ACTION);
            intentclose.setPackage(mContext.getPackageName());
            intentclose.putExtra("name", "iv_close");
            PendingIntent pendingIntentClose = PendingIntent.getBroadcast(mContext, 1, intentclose, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mRemoteViews.setOnClickPendingIntent(R.id.iv_close, pendingIntentClose);
            // Sets the play button without posting; the cover download below does the post.
            setPlayStatus(false);
        }
        mRemoteViews.setTextViewText(R.id.tv_title, title);
        mRemoteViews.setTextViewText(R.id.tv_author, author);
        // Every call starts a new download, and its completion posts the notification again.
        setImage(cover);
    }

    /**
     * The result goes into the bitmap field. On a non-200 reply the previous cover is returned and
     * posted again; on an exception null is returned and the notification is posted without it.
     */
    private void setImage(String url){
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    urlConn.setConnectTimeout(6000);
                    urlConn.setDoInput(true);
                    urlConn.setUseCaches(false);
                    urlConn.connect();
                    int responseCode = urlConn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = urlConn.getInputStream();
                        // Writes the shared field. The parameter of onPostExecute shadows it.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    }
                    urlConn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }

                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    mRemoteViews.setImageViewBitmap(R.id.iv_cover, Util.toRoundCorner(bitmap, 10));
                }
                mNotificationManager.notify(1, mBuilder.build());
            }
        }.execute(url);

    }

    /**
     * The icon shows the next action. While playing it shows pause and a tap sends
     * SEND_PAUSE_ACTION. postNow decides whether to post the notification now.
     */
    private void setPlayStatus(Boolean postNow){
        // Example: after pause, isplay is false, so the button shows play and a tap sends
        // SEND_PLAY_ACTION.
        mRemoteViews.setImageViewResource(R.id.iv_play, isplay ? R.mipmap.pause : R.mipmap.play);
        Intent intent_play = new Intent();
        intent_play.setAction(isplay ? Util.SEND_PAUSE_ACTION : Util.SEND_PLAY_ACTION);
        intent_play.setPackage(mContext.getPackageName());
        intent_play.putExtra("name", "iv_play");
        PendingIntent pendingIntent_play = PendingIntent.getBroadcast(mContext, 1, intent_play, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mRemoteViews.setOnClickPendingIntent(R.id.iv_play, pendingIntent_play);
        if(postNow){
            mNotificationManager.notify(1, mBuilder.build());
        }
    }

    /**
     * Sends nothing before the first screen-off. On a change action, the lock page takes cover,
     * title and author from these extras.
     */
    private void changeLock(String action){
        if (lockActivity!=null){
            Intent intent = new Intent();
            intent.setAction(action);
            intent.setPackage(mWXSDKInstance.getContext().getPackageName());
            intent.putExtra(Util.COVER,cover);
            intent.putExtra(Util.TITLE,title);
            intent.putExtra(Util.AUTHOR,author);
            mWXSDKInstance.getContext().sendBroadcast(intent);

        }
    }


}
