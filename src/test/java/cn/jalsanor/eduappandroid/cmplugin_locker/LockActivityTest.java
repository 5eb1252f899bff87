/*
 * Drives LockActivity under Robolectric on the WeexHost harness. Each test opens the lock screen
 * from the intent that screen off produces, then checks the track it shows, what its control
 * button sends to JS, how it follows the play, pause and change broadcasts, how slides and taps
 * close it, and that its receiver goes away on destroy. Covers load in the background, so those
 * checks poll with waitFor.
 */
package cn.jalsanor.eduappandroid.cmplugin_locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LockActivityTest extends WeexHost {
    ActivityController<LockActivity> controller;
    LockActivity lock;

    /** Starts the lock screen from the intent that the module builds on screen off. */
    void lockScreen(String cover) {
        init("Song", cover);
        // setup takes the activity through create, start and resume and makes it visible; the
        // intent carries the title, author, cover and play-state extras that screen off put in.
        controller = Robolectric.buildActivity(LockActivity.class, screenOff()).setup();
        lock = controller.get();
    }

    String text(int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    ImageView image(int id) {
        return (ImageView) lock.findViewById(id);
    }

    /**
     * The same extras ride along with every action, though only change is checked against them;
     * idle lets the lock screen's receiver handle the broadcast before the asserts.
     */
    void send(String action) {
        activity.sendBroadcast(new Intent(action).setPackage(activity.getPackageName())
                .putExtra(Util.TITLE, "Other").putExtra(Util.AUTHOR, "Singer").putExtra(Util.COVER, url + "cover.png"));
        idle();
    }

    @Test
    public void showsTheTimeDateTrackAndCover() throws Exception {
        lockScreen("cover.png");
        assertTrue(text(R.id.lock_time).matches("\\d\\d:\\d\\d"));
        // The date reads as month 月 day 日, with a second two-digit day and one more word after a
        // space.
        assertTrue(text(R.id.lock_date).matches("\\d{1,2}月\\d\\d日 \\S+"));
        // The title is wrapped in 《》 while the author is shown as given.
        assertEquals("《Song》", text(R.id.tv_title));
        assertEquals("Author", text(R.id.tv_author));
        waitFor(() -> cover(lock.getWindow().getDecorView()) != null);
    }

    @Test
    public void aFailingCoverLeavesTheImageEmpty() throws Exception {
        lockScreen("missing.png");
        // There is nothing to poll for when the load fails, so a fixed sleep and an idle let the
        // attempt and any posted result finish before the check.
        Thread.sleep(300);
        idle();
        assertNull(cover(lock.getWindow().getDecorView()));
    }

    @Test
    public void theButtonAsksTheModuleToPlayOrPause() {
        lockScreen(null);
        // A freshly initialised module is not playing, so the button starts on play_xl.
        assertEquals(R.mipmap.play_xl, iconOf(image(R.id.iv_ctrl)));
        image(R.id.iv_ctrl).performClick();
        idle();
        // This plays the part of JS starting playback; the module's broadcast is what turns the
        // icon to pause_xl, so the next click asks for pause.
        module.play(track("Song", "Author", null));
        idle();
        assertEquals(R.mipmap.pause_xl, iconOf(image(R.id.iv_ctrl)));
        image(R.id.iv_ctrl).performClick();
        idle();
        // received keeps the callback data in order, each printing as JSON with a single action
        // key.
        assertEquals("[{\"action\":\"play\"}, {\"action\":\"pause\"}]", received.toString());
    }

    @Test
    public void followsThePlayPauseAndChangeBroadcasts() throws Exception {
        lockScreen(null);
        send(Util.RECEIVE_PLAY_ACTION);
        assertEquals(R.mipmap.pause_xl, iconOf(image(R.id.iv_ctrl)));
        send(Util.RECEIVE_PAUSE_ACTION);
        assertEquals(R.mipmap.play_xl, iconOf(image(R.id.iv_ctrl)));
        send(Util.RECEIVE_CHANGE_ACTION);
        assertEquals("《Other》", text(R.id.tv_title));
        assertEquals("Singer", text(R.id.tv_author));
        waitFor(() -> cover(lock.getWindow().getDecorView()) != null);
    }

    @Test
    public void aMissingPlayStateShowsPlaying() {
        // No extras at all, so no ISPLAY; the pause icon means a missing play state is read as
        // playing.
        lock = Robolectric.buildActivity(LockActivity.class, new Intent(activity, LockActivity.class)).setup().get();
        assertEquals(R.mipmap.pause_xl, iconOf(image(R.id.iv_ctrl)));
    }

    /** A touch on the lock screen's root, near its bottom, where ly_layout lies. */
    void touch(int action, int x) {
        View root = lock.findViewById(R.id.lock_root);
        long now = SystemClock.uptimeMillis();
        // Going through the root's dispatch matters, as SlidingFinishLayout records downX in
        // onInterceptTouchEvent on the down; y sits 10 pixels above the bottom so the down lands
        // on ly_layout.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, root.getHeight() - 10, 0));
    }

    @Test
    public void closesOnALongSlideOrATapButNotOnAShortSlideOrBack() {
        lockScreen(null);
        View root = lock.findViewById(R.id.lock_root);
        int width = root.getWidth();
        touch(MotionEvent.ACTION_DOWN, 0);
        // Provided width/3 is past the touch slop, this first move is only intercepted and the
        // child gets a cancel; the second move reaches onTouchEvent and scrolls to -width/3.
        touch(MotionEvent.ACTION_MOVE, width / 3);
        touch(MotionEvent.ACTION_MOVE, width / 3);
        assertEquals(-width / 3, root.getScrollX());
        // Released at a third of the width, under half, so the content scrolls back to 0 rather
        // than finishing.
        touch(MotionEvent.ACTION_UP, width / 3);
        // Back is expected to leave the lock screen open.
        lock.onBackPressed();
        assertFalse(lock.isFinishing());
        assertEquals(0, root.getScrollX());
        touch(MotionEvent.ACTION_DOWN, 0);
        // One move is enough here: it is intercepted, and the up then reaches onTouchEvent with
        // moveX of width - 5, more than half, so the activity finishes.
        touch(MotionEvent.ACTION_MOVE, width - 5);
        touch(MotionEvent.ACTION_UP, width - 5);
        assertTrue(lock.isFinishing());
        // A fresh lock screen, since the last one is finishing.
        lockScreen(null);
        lock.findViewById(R.id.ly_layout).performClick();
        assertTrue(lock.isFinishing());
    }

    @Test
    public void itsReceiverGoesWithIt() {
        lockScreen(null);
        controller.pause().stop().destroy();
        // The check goes by action, not by count, so receivers that others registered do not
        // affect it.
        for (var wrapper : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            assertFalse(wrapper.getIntentFilter().hasAction(Util.RECEIVE_PLAY_ACTION));
        }
    }
}
