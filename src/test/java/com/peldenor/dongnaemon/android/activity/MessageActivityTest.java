/*
 * Exercises the chat screen and both conversation lists against the stub server. send posts a
 * message straight to the server as another user's device would, and listen subscribes a plain
 * Paho MQTT client to a chat topic to stand in for that device. openChat goes through a lobby
 * profile, and startChat builds the MessageActivity that MainActivity asked for from its next
 * started intent. The controller kept in chat and the peer client are torn down after each test.
 * Store fields are read and set inside blocks synchronized on server.store().
 */
package com.peldenor.dongnaemon.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.peldenor.dongnaemon.android.AppTest;
import com.peldenor.dongnaemon.android.R;
import com.peldenor.dongnaemon.android.fragments.MessageListFragment;

import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.Store;

public class MessageActivityTest extends AppTest {
    /**
     * Paho calls messageArrived on its own thread while the test thread polls size(), so the list
     * must be thread-safe.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private MqttClient peer;
    private ActivityController<MessageActivity> chat;

    @After
    public void closeChatAndPeer() throws Exception {
        if (chat != null) {
            // pause, stop and destroy are run in the order the activity lifecycle requires.
            chat.pause().stop().destroy();
        }
        // peer is only created by listen. The connected check skips a client that never connected.
        if (peer != null && peer.isConnected()) {
            peer.disconnect();
        }
    }

    // From a neighbour's profile the chat opens with the latest page of the history; older ones load on demand.
    @Test
    public void openAChatFromAProfile() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        // With 25 stored messages and a page size of 20, child 19 of the first page is message 25.
        // Loading older messages brings the count to 25, with message 1 at index 0.
        for (int i = 1; i <= 25; i++) {
            send(other, me, "예전 메시지 " + i);
        }
        MessageActivity screen = openChat(launchAs(me), other);
        waitFor("the other's name as title", () -> "이웃".equals(text(screen.getWindow().getDecorView(), R.id.txt_message_ab_title)));
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.message_list);
        waitFor("the latest page", () -> list.getChildCount() == 20);
        assertEquals("예전 메시지 25", text(list.getChildAt(19), R.id.message_body));
        click(screen, R.id.message_btn_load);
        waitFor("older messages", () -> list.getChildCount() == 25);
        assertEquals("예전 메시지 1", text(list.getChildAt(0), R.id.message_body));
        waitFor("the chat opened", () -> topicOpened(me, other));
        synchronized (server.store()) {
            assertEquals("an existing chat costs no heart", 5, me.hearts);
        }
    }

    // A message typed and sent reaches the other user's device over MQTT and the server; the reply shows.
    @Test
    public void sendAndReceive() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        // The topic is worked out and subscribed before the chat opens, so the peer hears the very
        // first message.
        String topic = topic(me, other);
        listen(topic);
        MessageActivity screen = openChat(launchAs(me), other);
        LinearLayout list = (LinearLayout) screen.findViewById(R.id.message_list);
        waitFor("the chat opened", () -> topicOpened(me, other));
        synchronized (server.store()) {
            // Unlike openAChatFromAProfile, where history existed and 5 hearts remained, this chat
            // is new and is expected to take one heart.
            assertEquals("a new chat costs a heart", 4, me.hearts);
        }

        ((TextView) screen.findViewById(R.id.txt_message_body)).setText("   ");
        // A body of spaces only is refused with error_content_required, and no bubble is added.
        click(screen, R.id.btn_message_send);
        ok(screen.getString(R.string.error_content_required));

        ((TextView) screen.findViewById(R.id.txt_message_body)).setText("안녕하세요");
        click(screen, R.id.btn_message_send);
        waitFor("my bubble", () -> list.getChildCount() == 1);
        assertEquals("안녕하세요", text(list.getChildAt(0), R.id.message_body));
        // A successful send empties the input field.
        assertEquals("", text(screen.getWindow().getDecorView(), R.id.txt_message_body));
        waitFor("the other device hears it", () -> heard.size() == 1);
        assertEquals("안녕하세요", new JSONObject(heard.get(0)).getString("message"));
        synchronized (server.store()) {
            Store.Message stored = server.store().messages.get(0);
            // The three stored fields are joined so that one assertion checks them all and prints
            // them together on failure.
            assertEquals(topic + " " + me.id + " 안녕하세요", stored.topic + " " + stored.senderId + " " + stored.text);
        }

        // the other side answers: the server stores it, the device publishes it on the topic
        send(other, me, "반가워요");
        // The JSON payload has the keys the app's messages carry: sender_id, topic, message,
        // timestamp and code. send above has already stored the same reply on the server.
        peer.publish(topic, new MqttMessage(new JSONObject().put("sender_id", other.id).put("topic", topic)
                .put("message", "반가워요").put("timestamp", "2020-01-01 10:00:00").put("code", "x")
                .toString().getBytes(StandardCharsets.UTF_8)));
        waitFor("the reply", () -> list.getChildCount() == 2);
        assertEquals("반가워요", text(list.getChildAt(1), R.id.message_body));
        // The server flag is polled because the screen marks a shown reply as read asynchronously.
        waitFor("the reply, seen, marked read", () -> {
            synchronized (server.store()) {
                return server.store().messages.get(1).read;
            }
        });
        assertEquals("이웃", text(list.getChildAt(1), R.id.message_nickname));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The chat is open on screen, so the reply must not raise a notification.
        assertTrue("no notification for the open chat", shadowOf(nm).getAllNotifications().isEmpty());
    }

    // Rules: a user I blocked is refused; the server refuses a chat with a user who blocked me, and it closes.
    @Test
    public void blockedChatsAreRefused() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User rude = member("rude@example.com", "무례한이웃");
        Store.User blocker = member("blocker@example.com", "차단한이웃");
        send(blocker, me, "안녕");
        // The blocker blocks me directly through the server, so only the server knows of this
        // block.
        server.post("/user/block", "user_id", "" + blocker.id, "block_id", "" + me.id);
        MainActivity main = launchAs(me);

        profile(main, rude);
        click(main, R.id.btn_profile_block);
        ok(main.getString(R.string.msg_user_blocked, "무례한이웃"));
        click(main, R.id.btn_profile_message);
        ok(main.getString(R.string.error_message_blocked_user));
        main.onBackPressed();

        // the old chat is still listed, but the server no longer lets it open
        click(main, R.id.btn_main_message);
        ListView list = conversations(main);
        row(list, "차단한이웃").performClick();
        // The blocker's chat is still listed, but the server refuses to open it: an alert shows
        // and the screen finishes.
        MessageActivity refused = startChat(main);
        ok(refused.getString(R.string.error_cannot_send_message));
        assertTrue(refused.isFinishing());
    }

    // Rules: without hearts a new chat is refused, while a chat already going on still opens.
    @Test
    public void aNewChatNeedsAHeart() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User friend = member("friend@example.com", "친구");
        Store.User stranger = member("stranger@example.com", "낯선이");
        send(friend, me, "잘 지내?");
        synchronized (server.store()) {
            // Hearts are set to zero under the lock. The new chat with stranger is then refused,
            // while the existing chat with friend still opens.
            me.hearts = 0;
        }
        MainActivity main = launchAs(me);

        profile(main, stranger);
        click(main, R.id.btn_profile_message);
        ok(main.getString(R.string.error_require_more_heart));
        main.onBackPressed();

        click(main, R.id.btn_main_message);
        row(conversations(main), "친구").performClick();
        MessageActivity screen = startChat(main);
        waitFor("the chat opened", () -> topicOpened(me, friend));
        assertEquals("친구", text(screen.getWindow().getDecorView(), R.id.txt_message_ab_title));
    }

    // Both conversation lists show my chats with their last text, unread ones tinted; a tap opens the chat,
    // and leaving it, its row shows the chat's last text.
    @Test
    public void conversationLists() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User writer = member("writer@example.com", "글쓴이");
        Store.User reader = member("reader@example.com", "읽는이");
        send(writer, me, "먼저 보낸 말");
        send(writer, me, "답장 주세요");
        loggedInBefore(me.email, me.password);
        send(me, reader, "잘 지내요?");
        synchronized (server.store()) {
            // Backdating the writer chat's update time places the reader chat ahead of it. That is
            // why row index 0 opens the chat titled 읽는이 further down.
            server.store().topics.get(topic(me, writer)).updatedAt = "2020-01-01 10:00:00";
        }
        MainActivity main = launchAs(me);
        View root = main.getWindow().getDecorView();
        waitFor("the message badge", () -> root.findViewById(R.id.main_badge_message).getVisibility() == View.VISIBLE);
        // Only the writer's chat holds unread messages; the reader chat was started by me, so the
        // badge shows 1.
        assertEquals("1", text(root, R.id.main_badge_message));

        click(main, R.id.btn_main_message);
        ListView panel = conversations(main);
        View unread = row(panel, "글쓴이");
        assertEquals("답장 주세요", text(unread, R.id.message_list_latest));
        // Unread rows get the ui_unread colour from resources, and read rows stay white.
        assertEquals(main.getResources().getColor(R.color.ui_unread), ((ColorDrawable) unread.getBackground()).getColor());
        assertEquals(Color.WHITE, ((ColorDrawable) row(panel, "읽는이").getBackground()).getColor());
        top(main).getView().findViewById(R.id.btn_main_message).performClick();
        idle();

        menuRow(main, R.string.mnu_message);
        ListView list = conversations(main);
        assertEquals(2, list.getAdapter().getCount());
        row(list, "글쓴이").performClick();
        LinearLayout history = (LinearLayout) startChat(main).findViewById(R.id.message_list);
        waitFor("the chat opened", () -> topicOpened(me, writer));
        // Once the chat is opened, its freshly built row is no longer tinted.
        assertEquals(Color.WHITE, ((ColorDrawable) row(list, "글쓴이").getBackground()).getColor());
        waitFor("the history", () -> history.getChildCount() == 2);
        closeChat();
        // Closing the chat leaves the row showing the chat's last text.
        assertEquals("답장 주세요", text(row(list, "글쓴이"), R.id.message_list_latest));

        // the first row's chat, closed after a message: the row shows that message
        list.getAdapter().getView(0, null, list).performClick();
        MessageActivity screen = startChat(main);
        LinearLayout bubbles = (LinearLayout) screen.findViewById(R.id.message_list);
        waitFor("the chat with its user", () -> "읽는이".equals(text(screen.getWindow().getDecorView(), R.id.txt_message_ab_title)));
        idle();
        ((TextView) screen.findViewById(R.id.txt_message_body)).setText("또 만나요");
        click(screen, R.id.btn_message_send);
        waitFor("my bubble", () -> bubbles.getChildCount() > 0
                && "또 만나요".equals(text(bubbles.getChildAt(bubbles.getChildCount() - 1), R.id.message_body)));
        closeChat();
        // After a message is sent and the chat is closed, row 0 shows that message as its latest
        // text.
        assertEquals("또 만나요", text(list.getAdapter().getView(0, null, list), R.id.message_list_latest));

        // a list added with no enter animation loads all the same
        main.getSupportFragmentManager().beginTransaction().add(R.id.main_frame, MessageListFragment.newInstance()).commitNow();
        waitFor("the list added", () -> top(main) instanceof MessageListFragment
                && ((ListView) top(main).getView().findViewById(R.id.list_messages)).getAdapter().getCount() == 2);
    }

    // A chat is left from its menu and from a long press in the list; the rows go and the server closes them.
    @Test
    public void leaveChats() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User first = member("first@example.com", "첫째");
        Store.User second = member("second@example.com", "둘째");
        send(first, me, "하나");
        send(second, me, "둘");
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_message);
        ListView list = conversations(main);

        row(list, "첫째").performClick();
        MessageActivity screen = startChat(main);
        waitFor("the chat opened", () -> topicOpened(me, first));
        click(screen, R.id.btn_message_ab_action);
        choose(R.string.action_exit_topic);
        ok(screen.getString(R.string.text_confirm_exit_chat));
        waitFor("the chat closes", screen::isFinishing);
        // The finished screen is destroyed before the list is checked.
        closeChat();
        // Leaving from the chat menu removes that chat's row, leaving only the chat with 둘째.
        waitFor("its row goes", () -> list.getAdapter().getCount() == 1);
        assertEquals("둘", text(row(list, "둘째"), R.id.message_list_latest));

        row(list, "둘째").performLongClick();
        choose(R.string.action_exit_topic);
        ok(main.getString(R.string.text_confirm_exit_chat));
        // After the last chat is left, the adapter's item 0 becomes a placeholder with type
        // "empty". It is drawn as the single text row checked below.
        waitFor("the list is empty", () -> "empty".equals(((JSONObject) list.getAdapter().getItem(0)).optString("type")));
        idle();
        assertEquals(1, list.getChildCount());
        assertEquals("아직 주고받은 메시지가 없습니다.", ((TextView) list.getChildAt(0)).getText().toString());
        synchronized (server.store()) {
            // The server records both chats as closed for me, and its topic list for me comes back
            // empty.
            assertTrue(server.store().topics.get(topic(me, first)).closed.contains(me.id));
            assertTrue(server.store().topics.get(topic(me, second)).closed.contains(me.id));
        }
        assertEquals(0, server.post("/msg/topic/list", "email", me.email).getJSONArray("data").length());
    }

    // A chat is reported from its menu (the other user) and from the list (the chat room); the server keeps both.
    @Test
    public void reportChats() throws Exception {
        Store.User me = member("me@example.com", "나");
        Store.User other = member("other@example.com", "이웃");
        send(other, me, "광고입니다");
        MainActivity main = launchAs(me);
        menuRow(main, R.string.mnu_message);
        ListView list = conversations(main);

        row(list, "이웃").performLongClick();
        choose(R.string.action_report);
        // Reporting takes two alerts: the confirmation and then the notice that the report was
        // sent.
        ok(main.getString(R.string.msg_confirm_report));
        ok(main.getString(R.string.msg_reported));

        row(list, "이웃").performClick();
        MessageActivity screen = startChat(main);
        waitFor("the chat opened", () -> topicOpened(me, other));
        click(screen, R.id.btn_message_ab_action);
        choose(R.string.action_report);
        ok(screen.getString(R.string.msg_confirm_report));
        ok(screen.getString(R.string.msg_reported));
        synchronized (server.store()) {
            assertEquals(2, server.store().reports.size());
            Store.Report fromList = server.store().reports.get(0);
            Store.Report fromChat = server.store().reports.get(1);
            // A report from the list targets the chat room by topic id. A report from the chat
            // menu targets the other user's id. Both carry the reason 대화방 신고.
            assertEquals("MESSAGE " + server.store().topics.get(topic(me, other)).id + " 대화방 신고",
                    fromList.target + " " + fromList.targetId + " " + fromList.reason);
            assertEquals("MESSAGE " + other.id + " 대화방 신고", fromChat.target + " " + fromChat.targetId + " " + fromChat.reason);
            assertEquals(me.id, fromChat.userId);
        }
        // with the server out of reach the user is told the report failed
        outOfReach(() -> {
            click(screen, R.id.btn_message_ab_action);
            choose(R.string.action_report);
            ok(screen.getString(R.string.msg_confirm_report));
            ok(screen.getString(R.string.error_occured));
        });
    }

    /** The conversation list of the panel or screen on top, once loaded. */
    private static ListView conversations(MainActivity main) {
        // top(main) is the fragment on top, whether it is the message panel or the message screen.
        ListView list = (ListView) top(main).getView().findViewById(R.id.list_messages);
        // The list must be visible and hold at least one item. A list with no chats holds the
        // "empty" placeholder, so this also passes for it.
        waitFor("the conversation list", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0);
        return list;
    }

    /** The row of the chat with this user, as the list draws it. */
    private static View row(ListView list, String nickname) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Adapter items are JSONObjects matched on their username, and the first match wins.
            if (nickname.equals(((JSONObject) list.getAdapter().getItem(i)).optString("username"))) {
                // A new view is built from the adapter's data at this moment, rather than taking
                // the one on screen.
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no row for " + nickname);
    }

    /** Picks an entry of the menu dialog on top. */
    private static void choose(int item) {
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        List<CharSequence> items = Arrays.asList(shadowOf(menu).getItems());
        // The entry is matched by its label, resolved through the dialog's own context, so the
        // pick does not depend on the order of the menu's entries.
        shadowOf(menu).clickOnItem(items.indexOf(menu.getContext().getString(item)));
        idle();
    }

    /** Opens the user's profile from the lobby and taps its message button. */
    private MessageActivity openChat(MainActivity main, Store.User user) {
        profile(main, user);
        click(main, R.id.btn_profile_message);
        return startChat(main);
    }

    /** Starts the chat screen that main asked for, as the host would. */
    private MessageActivity startChat(MainActivity main) {
        // Robolectric's getNextStartedActivity removes the intent from the queue, so each call
        // yields the next activity that main started.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible. The controller is
        // kept in chat for teardown.
        chat = Robolectric.buildActivity(MessageActivity.class, intent).setup();
        return chat.get();
    }

    /** The user leaves the chat screen. */
    private void closeChat() {
        chat.pause().stop().destroy();
        // Cleared so that the @After method does not run the lifecycle down a second time.
        chat = null;
        idle();
    }

    /** Taps the user's photo in the lobby and waits for the profile. */
    private void profile(MainActivity main, Store.User user) {
        GridView grid = ((PullToRefreshGridView) main.findViewById(R.id.main_tab1_grid)).getRefreshableView();
        waitFor("the lobby shows " + user.nickname, () -> cell(grid, user) >= 0);
        // The image inside a freshly built cell is tapped, since that image is what opens the
        // profile.
        grid.getAdapter().getView(cell(grid, user), null, grid).findViewById(R.id.grid_item_image).performClick();
        waitFor("the profile", () -> {
            View content = main.findViewById(R.id.profile_content);
            // The profile content may not exist yet, so it is checked for null before its
            // visibility.
            return content != null && content.getVisibility() == View.VISIBLE;
        });
    }

    private static int cell(GridView grid, Store.User user) {
        // The adapter is null until the grid loads. The method returns -1 then, and also when no
        // item's id matches.
        for (int i = 0; grid.getAdapter() != null && i < grid.getAdapter().getCount(); i++) {
            if (((JSONObject) grid.getAdapter().getItem(i)).optInt("id") == user.id) {
                return i;
            }
        }
        return -1;
    }

    /** The server opened the chat for `me`: it exists and holds nothing unread for `me`. */
    private boolean topicOpened(Store.User me, Store.User other) {
        synchronized (server.store()) {
            Store.Topic t = server.store().topics.get(topic(me, other));
            // The chat counts as opened only once the topic exists and lists nothing unread for
            // me. With no topic yet, the result is false.
            return t != null && !t.unread.contains(me.id);
        }
    }

    private static String topic(Store.User a, Store.User b) {
        // Ordering the two ids gives both users one shared name: ids 7 and 3 yield "3_7" whichever
        // comes first.
        return Math.min(a.id, b.id) + "_" + Math.max(a.id, b.id);
    }

    /** A message sent by another user's device: stored by the server. */
    private void send(Store.User from, Store.User to, String text) {
        // A user without a session logs in through the server first. from.sess is read only after
        // that login.
        if (from.sess.isEmpty()) {
            server.post("/user/login", "email", from.email, "password", from.password, "cid", "", "did", "");
        }
        JSONObject reply = server.post("/msg/send", "email", from.email, "sess", from.sess, "topic", topic(from, to),
                "sender_id", "" + from.id, "receiver_id", "" + to.id, "message", text, "code", "c" + text.hashCode());
        // The whole reply is the failure message, so the server's answer shows when the type isn't
        // "ok".
        assertEquals(reply.toString(), "ok", reply.optString("type"));
    }

    /** The other user's device: a plain MQTT client on the chat topic. */
    private void listen(String topic) throws Exception {
        // MemoryPersistence keeps the client's in-flight state in memory and writes no files.
        peer = new MqttClient("tcp://push.example:1883", "peer-" + deviceId, new MemoryPersistence());
        peer.connect();
        peer.subscribe(topic, new IMqttMessageListener() {
            @Override
            public void messageArrived(String t, MqttMessage m) {
                // The payload is decoded as UTF-8, the same charset used for the bytes published
                // in sendAndReceive.
                heard.add(new String(m.getPayload(), StandardCharsets.UTF_8));
            }
        });
    }
}
