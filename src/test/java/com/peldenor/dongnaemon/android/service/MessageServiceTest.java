/*
 * These tests follow pushes from the server to the device. A server action such as a follow, a
 * like or a message leads MessageService to show a notification, which is read from the
 * notification manager. The tests then either hand its content intent to MainActivity, as a tap
 * does, or hand the service's next started-activity intent as a refresh. The helpers share this
 * order: wait for the notification or the refresh, deliver the intent, then let the main thread
 * run. The last test starts the service directly and listens on its MQTT push topic through a
 * second client.
 */
package com.peldenor.dongnaemon.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.activity.MainActivity;
import com.peldenor.dongnaemon.android.activity.SettingsActivity;
import com.peldenor.dongnaemon.android.fragments.FollowListFragment;
import com.peldenor.dongnaemon.android.fragments.MessageListFragment;
import com.peldenor.dongnaemon.android.fragments.SayDetailFragment;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Store;

public class MessageServiceTest extends AppTest {

    // A follow pushed to my device shows a notification; the running app refreshes its badges;
    // a tap opens my followers.
    @Test
    public void followPushNotifiesAndOpensMyFollowers() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User fan = member("fan@example.com", "팬");
        MainActivity main = launchAs(me);
        // The decor view reaches the header and badges outside any fragment.
        View root = main.getWindow().getDecorView();

        server.post("/user/follow", "user_id", "" + fan.id, "follow_id", "" + me.id);
        Notification shown = notification("팬님이 회원님을 팔로우합니다.");
        assertEquals("새 팔로워", shadowOf(shown).getContentTitle().toString());

        // A follow leads to a refresh intent of type USER, and delivering it updates the badges.
        assertEquals("USER", refresh(main).getStringExtra("type"));
        waitFor("the follower badge", () -> root.findViewById(R.id.main_badge_user).getVisibility() == View.VISIBLE);
        assertEquals("1", text(root, R.id.main_badge_user));

        tap(main, shown);
        // The listed helper returns −1 until a follow list is on top with an adapter, so the wait
        // holds until exactly one row shows.
        waitFor("my followers", () -> listed(main) == 1);
        // The tag begins with "follower_", then my id and "_".
        assertTrue(top(main).getTag().startsWith("follower_" + me.id + "_"));
        assertEquals(main.getString(R.string.txt_my) + " " + main.getString(R.string.txt_follower),
                text(top(main).getView(), R.id.txt_follow_ab_title));
    }

    // Tapping a like opens the say, a message the conversation list, a new friend the friend list.
    @Test
    public void tappedNotificationsOpenTheirScreens() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        loggedInBefore(me.email, me.password);
        int say = server.post("/say/post", "email", me.email, "sess", me.sess, "say_body", "산책 가요")
                .getJSONObject("data").getInt("id");
        server.post("/user/follow", "user_id", "" + me.id, "follow_id", "" + other.id);
        MainActivity main = launchAs(me);

        server.post("/say/like", "user_id", "" + other.id, "say_id", "" + say);
        tap(main, notification("이웃님이 회원님의 소문을 좋아합니다."));
        waitFor("the say", () -> top(main) instanceof SayDetailFragment);
        assertTrue(top(main).getTag().startsWith("say_detail_" + say + "_"));

        // The neighbour logs in before sending, and the message goes out with their session.
        server.post("/user/login", "email", other.email, "password", other.password, "cid", "", "did", "");
        server.post("/msg/send", "email", other.email, "sess", other.sess, "sender_id", "" + other.id,
                "receiver_id", "" + me.id, "message", "같이 가요", "code", "m1");
        tap(main, notification("같이 가요"));
        waitFor("the conversation list", () -> top(main) instanceof MessageListFragment);

        // This follow completes a mutual pair, so the notification reports a new friend rather
        // than a follower.
        server.post("/user/follow", "user_id", "" + other.id, "follow_id", "" + me.id);
        tap(main, notification("이웃님과 친구가 되었습니다."));
        waitFor("my friends", () -> listed(main) == 1);
        assertTrue(top(main).getTag().startsWith("friend_" + me.id + "_"));
    }

    // Rules: the settings screen turns a kind of notification off, and a push for an account that used this
    // device before is not shown; others still show.
    @Test
    public void settingsFilterNotifications() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        Store.User before = member("before@example.com", "예전계정");
        // This login registers the earlier account with this device's id as cid.
        server.post("/user/login", "email", before.email, "password", before.password, "cid", deviceId, "did", "");
        int theirs = server.post("/say/post", "email", before.email, "sess", before.sess, "say_body", "예전 소문")
                .getJSONObject("data").getInt("id");
        loggedInBefore(me.email, me.password);
        int say = server.post("/say/post", "email", me.email, "sess", me.sess, "say_body", "산책 가요")
                .getJSONObject("data").getInt("id");
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_setting);
        SettingsActivity settings = follow(main, SettingsActivity.class);
        ListView prefs = settings.getListView();
        // The loop clicks the preference titled "새 팔로워", turning follower notifications off.
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            Object row = prefs.getAdapter().getItem(i);
            if (row instanceof Preference && "새 팔로워".equals(String.valueOf(((Preference) row).getTitle()))) {
                shadowOf(prefs).performItemClick(i);
            }
        }

        // Three pushes go out: a follow, whose kind is off; a like on the earlier account's say;
        // and a like on mine.
        server.post("/user/follow", "user_id", "" + other.id, "follow_id", "" + me.id);
        server.post("/say/like", "user_id", "" + other.id, "say_id", "" + theirs);
        server.post("/say/like", "user_id", "" + other.id, "say_id", "" + say);
        notification("이웃님이 회원님의 소문을 좋아합니다.");
        // The first refresh must be for my say. A refresh from the follow or from the earlier
        // account's like would have come first and failed the check.
        Intent shown = refresh(main);
        assertEquals("only the like of my say was shown", "SAY " + say,
                shown.getStringExtra("type") + " " + shown.getIntExtra("target_id", 0));
    }

    // Hearts and coins refresh from the server when the app asks, and the header and the menu show them.
    @Test
    public void heartsAndCoinsRefresh() throws Exception {
        Store.User me = member("me@example.com", "나");
        MainActivity main = launchAs(me);
        View root = main.getWindow().getDecorView();
        // The header shows 5 hearts at launch.
        assertEquals(" x 5 ", text(root, R.id.main_cnt_heart));
        // The server's values are changed under the store lock, and the account is marked
        // inactive.
        synchronized (server.store()) {
            me.hearts = 2;
            me.coins = 7;
            me.active = false;
        }
        // Tapping the post button makes the app ask the server. The header then shows 2 hearts,
        // the menu shows 2 and 7, and the server marks me active again.
        click(main, R.id.btn_main_say_post);
        waitFor("the header's hearts", () -> text(root, R.id.main_cnt_heart).equals(" x 2 "));
        assertEquals("2", text(root, R.id.mnu_txt_heart));
        assertEquals("7", text(root, R.id.mnu_txt_coin));
        synchronized (server.store()) {
            assertTrue(me.active);
        }
    }

    // The message service, started again in the same process, connects again; its keep-alive
    // pings the broker; pushes show while the app has no task.
    @Test
    public void aServiceStartedAgainKeepsAliveAndNotifies() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User fan = member("fan@example.com", "팬");
        Store.User other = member("other@example.com", "이웃");
        loggedInBefore(me.email, me.password);
        // My login registers this device's id as cid, so pushes for me reach this device.
        server.post("/user/login", "email", me.email, "password", me.password, "cid", deviceId, "did", "");
        // The first service is started and destroyed, so the second must connect again in the same
        // process.
        connected().destroy();
        ServiceController<MessageService> service = connected();

        // The MQTT listener adds from the client's own thread while waitFor reads on the test
        // thread, which is why a copy-on-write list is used.
        List<String> heard = new CopyOnWriteArrayList<>();
        // The peer client listens on this device's push topic to hear what the service publishes.
        MqttClient peer = new MqttClient("tcp://push.example:1883", "peer-" + deviceId, new MemoryPersistence());
        peer.connect();
        peer.subscribe("dongnaemon/push/" + deviceId, new IMqttMessageListener() {
            @Override
            public void messageArrived(String topic, MqttMessage m) {
                heard.add(new String(m.getPayload(), StandardCharsets.UTF_8));
            }
        });
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The saved intent of the next scheduled alarm goes to onStartCommand with start id 2, as
        // if the keep-alive alarm had fired.
        service.get().onStartCommand(shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent(), 0, 2);
        // The keep-alive payload is the device id.
        waitFor("the keep-alive ping", () -> heard.contains(deviceId));
        peer.disconnect();

        // With no activity launched, each follow must still show a notification.
        server.post("/user/follow", "user_id", "" + fan.id, "follow_id", "" + me.id);
        notification("팬님이 회원님을 팔로우합니다.");
        server.post("/user/follow", "user_id", "" + other.id, "follow_id", "" + me.id);
        notification("이웃님이 회원님을 팔로우합니다.");
        service.destroy();
    }

    /** A message service started as the host does, once connected (its keep-alive alarm is set). */
    private ServiceController<MessageService> connected() {
        // The service is created and started with start id 1, the way the host starts it.
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        awaitConnection(service);
        return service;
    }

    /** The notification on show, once it says this. */
    private Notification notification(String text) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification in the manager's list is checked for the text.
        waitFor("a notification saying " + text, () -> !shadowOf(nm).getAllNotifications().isEmpty()
                && text.equals(String.valueOf(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText())));
        return shadowOf(nm).getAllNotifications().get(0);
    }

    /** Rows in the follow list on top, once loaded. */
    private static int listed(MainActivity main) {
        if (!(top(main) instanceof FollowListFragment)) {
            // −1 tells "not on top yet" apart from an empty list.
            return -1;
        }
        ListAdapter rows = ((ListView) top(main).getView().findViewById(R.id.list_follow)).getAdapter();
        // A null adapter means the list has not loaded.
        return rows == null ? -1 : rows.getCount();
    }

    /** The user taps the notification: the host hands its intent to the main screen on top. */
    private static void tap(MainActivity main, Notification n) {
        // A tap delivers the intent saved in the notification's pending intent.
        main.onNewIntent(shadowOf(n.contentIntent).getSavedIntent());
        idle();
    }

    /** Hands the service's next refresh intent to the running main screen, as the host does. */
    private Intent refresh(MainActivity main) {
        Intent[] next = new Intent[1];
        // The array holds the polled intent, because each call takes it out of the
        // started-activity queue.
        waitFor("the service's refresh", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Only an intent from the service counts as a refresh.
        assertEquals("service", next[0].getStringExtra("from"));
        main.onNewIntent(next[0]);
        idle();
        return next[0];
    }
}
