package cn.jalsanor.eduappandroid.cmplugin_locker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * Keys of the track JSON and of the intent extras, the broadcast actions, and two helpers.
 * The SEND_* values are what JS receives as {"action": ...}.
 */
public class Util {
    public static final String COVER = "cover";
    public static final String TITLE = "title";
    public static final String AUTHOR = "author";
    public static final String ISPLAY = "isplay";

    public static final String SEND_PLAY_ACTION = "play";
    public static final String SEND_PAUSE_ACTION = "pause";
    public static final String SEND_NEXT_ACTION = "next";
    public static final String SEND_PREV_ACTION = "prev";
    public static final String SEND_CLOSE_ACTION = "close";

    public static final String RECEIVE_PLAY_ACTION = "cn.jalsanor.eduappandroid.cmplugin_locker.RECEIVE_PLAY";
    public static final String RECEIVE_PAUSE_ACTION = "cn.jalsanor.eduappandroid.cmplugin_locker.RECEIVE_PAUSE";
    public static final String RECEIVE_CHANGE_ACTION = "cn.jalsanor.eduappandroid.cmplugin_locker.RECEIVE_CHANGE";
    public static final String DELETE_NOTIFY = "cn.jalsanor.eduappandroid.cmplugin_locker.DELETE_NOTIFY";

    /**
     * The app's label, used as the notification channel's name.
     */
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * A copy of bitmap with its corners rounded by pixels; null for a null bitmap.
     */
    public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
        if (bitmap == null) {
            return null;
        }
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), pixels, pixels, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return output;
    }
}
