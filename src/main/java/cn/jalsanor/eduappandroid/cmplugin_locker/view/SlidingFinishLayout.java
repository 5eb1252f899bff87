package cn.jalsanor.eduappandroid.cmplugin_locker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

/**
 * Root of the lock screen. A drag to the right moves the content with the finger; released past
 * half the width it calls onSlidingFinish, released short the content goes back. A drag that
 * starts on a clickable child is taken over once it moves further than the touch slop.
 */
public class SlidingFinishLayout extends RelativeLayout {
    private final int mTouchSlop;
    private int downX, downY;
    private OnSlidingFinishListener onSlidingFinishListener;

    public SlidingFinishLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnSlidingFinishListener(OnSlidingFinishListener onSlidingFinishListener) {
        this.onSlidingFinishListener = onSlidingFinishListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downX = (int) ev.getRawX();
            downY = (int) ev.getRawY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            int moveX = (int) ev.getRawX() - downX;
            if (moveX > mTouchSlop && Math.abs((int) ev.getRawY() - downY) < moveX) {
                return true;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int moveX = Math.max((int) event.getRawX() - downX, 0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                scrollTo(-moveX, 0);
                break;
            case MotionEvent.ACTION_UP:
                if (moveX > getWidth() / 2 && onSlidingFinishListener != null) {
                    onSlidingFinishListener.onSlidingFinish();
                } else {
                    scrollTo(0, 0);
                }
                break;
        }
        return true;
    }

    public interface OnSlidingFinishListener {
        void onSlidingFinish();
    }
}
