/*
 * Checks LockerModule as a Weex page uses it, through the WeexHost harness. init posts ongoing
 * notification 1 on channel "1", its buttons send actions to JS through the callback, play, pause
 * and change update it and broadcast to the lock screen, screen off starts LockActivity with the
 * current track, and isMusicActive asks AudioManager. Notifications are read back by applying
 * their RemoteViews, and covers from the local server are awaited with waitFor.
 */
package cn.jalsanor.eduappandroid.cmplugin_locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;

public class LockerModuleTest extends WeexHost {

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    Intent lastBroadcast() {
        // Robolectric keeps every broadcast sent through the application in order, so the last one
        // is what the module just sent; the get throws if none was sent.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /** The immutable PendingIntent behind a notification button, or null. */
    PendingIntent immutableButton(String action) {
        Intent intent = new Intent(action).setPackage(activity.getPackageName());
        // FLAG_NO_CREATE returns an existing PendingIntent matching this action, package and
        // request code 1, or null, instead of creating one.
        return PendingIntent.getBroadcast(activity, 1, intent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    }

    @Test
    public void initPostsTheNotificationAndTheCoverWhenItArrives() throws Exception {
        init("Song", "cover.png");
        Notification n = shadowOf(manager).getNotification(1);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("1", n.getChannelId());
        View view = posted();
        assertEquals("Song", text(view, R.id.tv_title));
        assertEquals("Author", text(view, R.id.tv_author));
        // Before any play call the button shows the play icon.
        assertEquals(R.mipmap.play, iconOf(view.findViewById(R.id.iv_play)));
        // Android 12 and later refuse a PendingIntent that is neither mutable nor immutable.
        assertTrue(shadowOf(n.contentIntent).isImmutable() && shadowOf(n.deleteIntent).isImmutable());
        assertNotNull(immutableButton(Util.SEND_NEXT_ACTION));
        assertNotNull(immutableButton(Util.SEND_PLAY_ACTION));
        // The cover arrives after the first post, so the test polls the reposted view; its width
        // matches the served 64-pixel square.
        waitFor(() -> cover(posted()) != null);
        assertEquals(64, cover(posted()).getWidth());
    }

    @Test
    public void buttonsReachJsOnEveryPressAndCloseCancels() throws Exception {
        init("Song", null);
        for (int id : new int[] {R.id.iv_play, R.id.iv_next, R.id.iv_pre, R.id.iv_next}) {
            // Each click fires the button's broadcast and idle delivers it; iv_next is pressed
            // twice to show a repeated press is sent every time.
            posted().findViewById(id).performClick();
            idle();
        }
        // After play, the same button is expected to send pause instead of play.
        module.play(track("Song", "Author", null));
        posted().findViewById(R.id.iv_play).performClick();
        idle();
        assertEquals("[{\"action\":\"play\"}, {\"action\":\"next\"}, {\"action\":\"prev\"}, "
                + "{\"action\":\"next\"}, {\"action\":\"pause\"}]", received.toString());
        // Close cancels notification 1 and is not passed on to JS, so received stays at five.
        posted().findViewById(R.id.iv_close).performClick();
        idle();
        assertNull(posted());
        assertEquals(5, received.size());
    }

    @Test
    public void dismissingTheNotificationCancelsIt() throws Exception {
        init("Song", null);
        // Sent by hand, as the system does when the user clears the notification.
        shadowOf(manager).getNotification(1).deleteIntent.send();
        idle();
        assertNull(posted());
    }

    @Test
    public void screenOffStartsTheLockScreenWithTheCurrentTrack() {
        init("Song", "cover.png");
        Intent lock = screenOff();
        assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
        assertEquals("Song", lock.getStringExtra(Util.TITLE));
        assertEquals("Author", lock.getStringExtra(Util.AUTHOR));
        assertEquals(url + "cover.png", lock.getStringExtra(Util.COVER));
        // The default of true makes the check fail if the extra is missing, not only if it is
        // true.
        assertFalse(lock.getBooleanExtra(Util.ISPLAY, true));
    }

    @Test
    public void changeShowsTheNewTrackAndTellsTheLockScreen() throws Exception {
        init("Song", null);
        screenOff();
        module.change(track("Other", "Singer", "cover.png"));
        Intent sent = lastBroadcast();
        assertEquals(Util.RECEIVE_CHANGE_ACTION, sent.getAction());
        // The broadcast is limited to this app's package.
        assertEquals(activity.getPackageName(), sent.getPackage());
        assertEquals("Other", sent.getStringExtra(Util.TITLE));
        // The notification is reposted once the new cover loads, so the text is read after the
        // wait.
        waitFor(() -> cover(posted()) != null);
        assertEquals("Other", text(posted(), R.id.tv_title));
        assertEquals("Singer", text(posted(), R.id.tv_author));
    }

    @Test
    public void playSwapsInANewTrackButOnlyTheIconForTheSameTitle() throws Exception {
        init("Song", null);
        screenOff();
        // Clearing first shows whether play posts again right away.
        manager.cancelAll();
        // Same title as the current track: the icon turns to pause at once, and a change broadcast
        // still goes out.
        module.play(track("Song", "Author", null));
        assertEquals(R.mipmap.pause, iconOf(posted().findViewById(R.id.iv_play)));
        assertEquals(Util.RECEIVE_CHANGE_ACTION, lastBroadcast().getAction());
        manager.cancelAll();
        // A new title posts nothing at once; the notification comes back after the cover is
        // fetched, while the change broadcast with the new title goes out immediately.
        module.play(track("Other", "Singer", "cover.png"));
        assertNull(posted());
        assertEquals("Other", lastBroadcast().getStringExtra(Util.TITLE));
        waitFor(() -> posted() != null);
        assertEquals("Other", text(posted(), R.id.tv_title));
        assertEquals(R.mipmap.pause, iconOf(posted().findViewById(R.id.iv_play)));
    }

    @Test
    public void pauseTurnsTheIconToPlayAndTellsTheLockScreen() {
        init("Song", null);
        module.play(track("Song", "Author", null));
        screenOff();
        manager.cancelAll();
        module.pause();
        assertEquals(R.mipmap.play, iconOf(posted().findViewById(R.id.iv_play)));
        assertEquals(Util.RECEIVE_PAUSE_ACTION, lastBroadcast().getAction());
    }

    @Test
    public void isMusicActiveAsksTheAudioManager() {
        init("Song", null);
        // The result is a JSON object whose action key holds the audio manager's answer.
        assertEquals("{\"action\":false}", module.isMusicActive().toString());
        shadowOf(activity.getSystemService(AudioManager.class)).setIsMusicActive(true);
        assertEquals("{\"action\":true}", module.isMusicActive().toString());
    }

    @Test
    public void aMissingOrFailingCoverStillPostsTheTrackWithoutOne() throws Exception {
        init("Song", "missing.png");
        // The sleep and idle let the failed load end before the clear, so what posted() returns
        // later comes from the change.
        Thread.sleep(300);
        idle();
        manager.cancelAll();
        module.change(track("Other", "Singer", null));
        waitFor(() -> posted() != null);
        assertEquals("Other", text(posted(), R.id.tv_title));
        // A null cover still ends in a posted notification, with nothing in iv_cover.
        assertNull(cover(posted()));
    }
}
