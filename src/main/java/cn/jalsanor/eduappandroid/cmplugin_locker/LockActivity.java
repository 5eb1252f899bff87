/*
 * Shows a full-screen player page over the keyguard with the clock, date, track title, author and
 * cover. The user closes it by sliding or by tapping the track area. onCreate reads the track from
 * the launching intent, sets the window flags and layout, builds the views, and then registers one
 * receiver for play, pause and change broadcasts. The play button does not change state here; it
 * only broadcasts a play or pause request inside the app. The icon changes when a receive
 * broadcast comes back and sets isplay. A change broadcast reloads the track fields from its
 * extras and rebuilds the views, which also fetches the cover again.
 */
package cn.jalsanor.eduappandroid.cmplugin_locker;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.jalsanor.eduappandroid.cmplugin_locker.view.SlidingFinishLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LockActivity extends Activity implements SlidingFinishLayout.OnSlidingFinishListener {
    String TAG = "LockActivity";
    String cover,title,author;
    /**
     * Playing state behind the control icon. It is set from the launching intent and later by the
     * play, pause and change broadcasts.
     */
    Boolean isplay=false;
    BroadcastReceiver mReceiver;
    /**
     * The activity itself, used both to register the receiver and to unregister it in onDestroy.
     */
    Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG,"onCreate");
        super.onCreate(savedInstanceState);
        mContext = this;
        // Must run before init_view, which reads title, author, cover and isplay.
        init_params(getIntent());
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED //这个用来显示在锁屏界面之上
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD //这个用来在锁屏的时候去掉锁屏,需要权限
        );
        fullScreen(this);
        setContentView(R.layout.activity_lock);
        init_view();
        init_receiver();
    }

    /**
     * 透明状态栏，布局延伸到状态栏下方
     * @param activity
     */
    public static void fullScreen(Activity activity) {
        // Below KitKat nothing changes. From Lollipop on, the layout is drawn under a transparent
        // status bar. On KitKat the status bar is made translucent instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = activity.getWindow();
                View decorView = window.getDecorView();
                int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                decorView.setSystemUiVisibility(option);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
            } else {
                Window window = activity.getWindow();
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
                window.setAttributes(attributes);
            }
        }
    }


    /**
     * Called from onCreate and again on every change broadcast. Each call reads the clock once,
     * sets the listeners and texts again, and starts a new cover download. The time shown is not
     * refreshed while the page stays open.
     */
    private void init_view() {
        Log.e(TAG,"init_view");
        TextView time = findViewById(R.id.lock_time);
        TextView date = findViewById(R.id.lock_date);
        SlidingFinishLayout mRoot = findViewById(R.id.lock_root);
        mRoot.setOnSlidingFinishListener(this);
        RelativeLayout ly_layout = findViewById(R.id.ly_layout);
        // One pattern yields both texts. Splitting on the dash gives dt[0] as hour and minute, for
        // example 09:05, and dt[1] as month, day and weekday.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm-M月dd日 E", Locale.CHINESE);
        String dateString = formatter.format(new Date());
        String[] dt = dateString.split("-");
        time.setText(dt[0]);
        date.setText(dt[1]);
        TextView tv_title = findViewById(R.id.tv_title);
        TextView tv_author = findViewById(R.id.tv_author);
        // The title is wrapped in book-title marks. A missing extra is concatenated as the text
        // null.
        tv_title.setText("《"+title+"》");
        tv_author.setText(author);
        // Tapping the track area finishes the page, just as a completed slide does in
        // onSlidingFinish.
        ly_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TAG","ly_layout_click");
                finish();
            }
        });
        setImage(cover);
        setPlayIcon();
    }
    @Override
    public void onSlidingFinish() {
        finish();
    }

    /**
     * The click listener reads isplay when tapped, not when it was set. While playing, the page
     * shows pause and sends SEND_PAUSE_ACTION; otherwise it shows play and sends SEND_PLAY_ACTION.
     */
    public void setPlayIcon(){
        Log.e(TAG,"setPlayIcon");
        ImageView iv_ctrl = findViewById(R.id.iv_ctrl);
        iv_ctrl.setImageResource(isplay?R.mipmap.pause_xl:R.mipmap.play_xl);
        iv_ctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction(isplay?Util.SEND_PAUSE_ACTION:Util.SEND_PLAY_ACTION);
                // Keeps the broadcast inside this package. There, LockerModule's receiver, once
                // registered, forwards it to the script callback.
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
            }
        });

    }

    public void setImage(String url){
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                // Stays null on a non-200 reply or on an I/O error.
                Bitmap bitmap = null;
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                    // This limits only connecting; reading the body gets no timeout here.
                    urlConn.setConnectTimeout(6000); //设置超时
                    urlConn.setDoInput(true);
                    urlConn.setUseCaches(false); //不缓存
                    urlConn.connect();
                    int responseCode = urlConn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) { //得到输入流
                        InputStream inputStream = urlConn.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                        inputStream.close();
                    }
                    urlConn.disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                super.onPostExecute(bitmap);
                ImageView iv_cover = findViewById(R.id.iv_cover);
                iv_cover.setImageBitmap(Util.toRoundCorner(bitmap,10));
            }
        }.execute(url);

    }

    private void init_params(Intent intent) {
        cover = intent.getStringExtra(Util.COVER);
        title = intent.getStringExtra(Util.TITLE);
        author = intent.getStringExtra(Util.AUTHOR);
        // An intent without the ISPLAY extra counts as playing.
        isplay = intent.getBooleanExtra(Util.ISPLAY,true);
    }

    private void init_receiver() {
        // Prevents a second registration of the same receiver. In this class, init_receiver is
        // reached only from onCreate.
        if (mReceiver==null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context mcontext, Intent intent) {
                    String action = intent.getAction();
                    Log.e(TAG, action);
                    if (action.equals(Util.RECEIVE_PLAY_ACTION)) {
                        isplay = true;
                        setPlayIcon();

                    } else if (action.equals(Util.RECEIVE_PAUSE_ACTION)) {
                        isplay = false;
                        setPlayIcon();
                    } else if (action.equals(Util.RECEIVE_CHANGE_ACTION)) {
                            // Refills cover, title, author and isplay from this broadcast's extras
                            // before redrawing. isplay follows the same default as at launch.
                            init_params(intent);
                            init_view();

                    }
                }
            };

            // The same receiver gets three filters. The single unregisterReceiver call in
            // onDestroy removes all of them.
            IntentFilter filter = new IntentFilter(Util.RECEIVE_PLAY_ACTION);
            registerAppReceiver(mReceiver, filter);
            filter = new IntentFilter(Util.RECEIVE_PAUSE_ACTION);
            registerAppReceiver(mReceiver,filter);
            filter = new IntentFilter(Util.RECEIVE_CHANGE_ACTION);
            registerAppReceiver(mReceiver,filter);
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }
    }




    /**
     * Left empty so the back key does not close the page. In this class, finish is called only
     * from a slide or from a tap on the track area.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        // mReceiver is always set in onCreate, so it is non-null here and is unregistered exactly once.
        mContext.unregisterReceiver(mReceiver);

        super.onDestroy();
    }
}
