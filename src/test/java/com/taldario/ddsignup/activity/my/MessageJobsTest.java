/*
 * Covers the message centre and its three lists (system, private and comment), the one-to-one chat
 * and the new-message notification, using lily (1001), tom (1002) and, where needed, a newly
 * registered amy. State is set up first by calling backend endpoints directly through serve, which
 * sends a GET to the configured base server, before the screen under test is built. Assertions
 * then read list adapters, started intents, toasts, notifications and the records in BackendServer
 * state. Preferences.MESSAGE_INFO carries the comma-separated counts from the count fetch to the
 * notification and to the centre's tab dots.
 */
package com.taldario.ddsignup.activity.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.taldario.android.preferences.Preferences;
import com.taldario.ddsignup.AppTestBase;
import com.taldario.ddsignup.LoginActivity;
import com.taldario.ddsignup.R;
import com.taldario.ddsignup.SignService;
import com.taldario.ddsignup.activity.SignDetailActivity;
import com.taldario.ddsignup.activity.SignUpDetailActivity;
import com.taldario.ddsignup.activity.WebViewActivty;
import com.taldario.ddsignup.activity.badge.MyBadgeUseActivty;
import com.taldario.ddsignup.activity.funs.TAInfoActivity;
import com.taldario.ddsignup.util.DdUtil;
import com.taldario.ddsignup.util.NetUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import stubserver.BackendServer;

/** The message centre, its three lists, the chat, and the new-message notification (lily 1001, tom 1002). */
public class MessageJobsTest extends AppTestBase {

    /** The tab asked for is open, and a dot marks each tab that the last counts had new items on. */
    @Test
    public void messageCentreOpensTheAskedTabWithItsDots() {
        // The counts are system, private and comment, in that order, and a zero hides that tab's
        // dot: here only the second and third tabs get one.
        Preferences.MESSAGE_INFO = "0,2,1";
        // The tab extra is one-based, so 2 opens the second tab and getCurrentTab reports index 1.
        MessageTabAcitivity centre = Robolectric.buildActivity(MessageTabAcitivity.class,
                new Intent(app, MessageTabAcitivity.class).putExtra("tab", "2")).setup().get();
        assertEquals("消息", ((TextView) centre.findViewById(R.id.top_title)).getText().toString());
        TabHost host = centre.findViewById(android.R.id.tabhost);
        assertEquals(1, host.getCurrentTab());
        String[] names = {"系统", "私信", "评论"};
        Class<?>[] lists = {SystemListActivity.class, MessageListActivity.class, CommentListActivity.class};
        int[] dots = {View.INVISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            // Specs are tagged tab1 to tab3, and each must launch its own list activity as its
            // content.
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag("tab" + (i + 1)));
            assertStarted(lists[i], spec.getContentAsIntent());
            RelativeLayout tab = (RelativeLayout) spec.getIndicatorAsView();
            assertEquals(names[i], ((TextView) tab.getChildAt(1)).getText().toString());
            // The selected tab's name is black and the other two are white.
            assertEquals(i == 1 ? Color.BLACK : Color.WHITE, ((TextView) tab.getChildAt(1)).getCurrentTextColor());
            assertEquals(dots[i], tab.getChildAt(0).getVisibility());
        }
        // Opening the centre consumes the counts and leaves MESSAGE_INFO empty.
        assertEquals("", Preferences.MESSAGE_INFO);
    }

    /** The events of the server leave system messages of each type; a row opens its screen; a long press deletes it, also two in a row. */
    @Test
    public void systemMessagesOpenTheirScreensAndDelete() throws Exception {
        // amy is registered fresh, so her system messages come only from the events set up below.
        serve("register_service?email=amy@example.com&password=123456&nickname=amy&sex=0");
        login("amy@example.com", "123456");
        String amy = DdUtil.getUserId(app);
        // Together these check-ins and the follow produce the five system messages that the list
        // waits for, covering mestype 1 to 4.
        serve("commom_signup?userid=" + amy + "&pid=102&x=121.478&y=31.235");
        serve("commom_signup?userid=" + amy + "&pid=102&x=121.478&y=31.235");
        serve("user_focus_add?myuserid=1001&hisuserid=" + amy);
        for (int i = 0; i < 3; i++) {
            serve("commom_signup?userid=1001&pid=102&x=121.478&y=31.235");
        }
        SystemListActivity screen = Robolectric.buildActivity(SystemListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.messageList);
        waitFor("the system messages", () -> rows(list) == 5);

        // The map is keyed by mestype, so a type that appears on two rows keeps only the intent
        // started by the later row.
        Map<String, Intent> opened = new HashMap<>();
        for (int i = 0; i < 5; i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            opened.put(row.get("mestype").toString(), shadowOf(screen).getNextStartedActivity());
            // Each click must also mark its row as read in the row's own map.
            assertEquals("1", row.get("read"));
        }
        // Type 1 opens the web page on about.html, type 2 amy's badge use screen, type 3 the
        // check-in detail of place 102, and type 4 lily's profile through fuid.
        assertStarted(WebViewActivty.class, opened.get("1"));
        assertTrue(opened.get("1").getStringExtra("url").endsWith("about.html"));
        assertStarted(MyBadgeUseActivty.class, opened.get("2"));
        assertEquals(amy, opened.get("2").getStringExtra("userid"));
        assertStarted(SignUpDetailActivity.class, opened.get("3"));
        assertEquals("102", opened.get("3").getStringExtra("id"));
        assertStarted(TAInfoActivity.class, opened.get("4"));
        assertEquals("1001", opened.get("4").getStringExtra("fuid"));

        Object messageId = ((Map<?, ?>) list.getAdapter().getItem(0)).get("messageId");
        // Row 2's id is taken before the deletes so that the row that survives can be identified
        // after the list shifts.
        Object kept = ((Map<?, ?>) list.getAdapter().getItem(2)).get("messageId");
        // The two long presses come back to back without waiting, and they must remove the rows
        // that were at 0 and 1, leaving the former row 2 first.
        longPressAndConfirm(list, 0);
        longPressAndConfirm(list, 1);
        waitFor("the rows to go", () -> rows(list) == 3);
        // The first deleted message is also gone from the server's records, not only from the
        // list.
        assertTrue(BackendServer.state().sysMessages.stream().noneMatch(m -> m.get("messageId").equals(messageId)));
        assertEquals(kept, ((Map<?, ?>) list.getAdapter().getItem(0)).get("messageId"));
    }

    /** Tom's conversation with lily shows her new message, opens the chat, and is deleted for tom alone. */
    @Test
    public void conversationsOpenTheChatAndDelete() throws Exception {
        // lily messages tom before he logs in, so his list shows one conversation with one new
        // message.
        serve("my_message_send?senderuserid=1001&receiveruserid=1002&messagecontent=hello");
        login("tom@example.com", "123456");
        MessageListActivity screen = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.messageList);
        waitFor("the conversation", () -> rows(list) == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("莉莉", text(row, R.id.uname));
        assertEquals("hello", text(row, R.id.msgcontent));
        assertEquals("新消息1条", text(row, R.id.message_list_item_newmsg));

        list.performItemClick(row, 0, 0);
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertStarted(TalkListActivity.class, chat);
        assertEquals("1001", chat.getStringExtra("hisuserid"));
        assertEquals("莉莉", chat.getStringExtra("funame"));
        // Opening the chat hides the new-message label on that row view.
        assertEquals(View.GONE, row.findViewById(R.id.message_list_item_newmsg).getVisibility());

        longPressAndConfirm(list, 0);
        waitFor("the row to go", () -> rows(list) == 0);
        // The message stays on the server with tom's id in its hidden list, so the delete applies
        // to him alone.
        assertEquals(List.of("1002"), BackendServer.state().messages.get(0).get("hidden"));
    }

    /** Two conversations deleted one right after the other both go. */
    @Test
    public void twoConversationsDeletedTogether() throws Exception {
        // amy and lily each send tom one message, so he has two conversations to delete back to
        // back.
        serve("register_service?email=amy@example.com&password=123456&nickname=amy&sex=0");
        login("amy@example.com", "123456");
        serve("my_message_send?senderuserid=" + DdUtil.getUserId(app) + "&receiveruserid=1002&messagecontent=hi");
        serve("my_message_send?senderuserid=1001&receiveruserid=1002&messagecontent=hello");
        login("tom@example.com", "123456");
        ListView list = Robolectric.buildActivity(MessageListActivity.class).setup().get().findViewById(R.id.messageList);
        waitFor("the conversations", () -> rows(list) == 2);
        longPressAndConfirm(list, 0);
        // Position 1 is pressed before the first delete has taken effect, and both rows must still
        // go.
        longPressAndConfirm(list, 1);
        waitFor("the rows to go", () -> rows(list) == 0);
    }

    /** Lily sends tom a message from the chat; tom's chat with lily then shows it as hers. */
    @Test
    public void chatSendsAndTheOtherUserReads() throws Exception {
        login("lily@example.com", "123456");
        TalkListActivity lily = chat("1002", "汤姆");
        assertEquals("汤姆", ((TextView) lily.findViewById(R.id.top_title)).getText().toString());
        ((EditText) lily.findViewById(R.id.sendText)).setText(" 你好 & 再见 ");
        lily.findViewById(R.id.chatlist_input_but).performClick();
        waitFor("the send's result", () -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        ListView mine = lily.findViewById(R.id.talkListView);
        waitFor("the reload", () -> rows(mine) == 1);
        // A successful send clears the input box.
        assertEquals("", ((EditText) lily.findViewById(R.id.sendText)).getText().toString());
        assertEquals("你好 & 再见", BackendServer.state().messages.get(0).get("content"));

        // Logging in as tom and opening his chat with lily reads the same conversation from the
        // other side.
        login("tom@example.com", "123456");
        ListView his = chat("1001", "莉莉").findViewById(R.id.talkListView);
        waitFor("the message", () -> rows(his) == 1);
        View bubble = his.getAdapter().getView(0, null, his);
        // The bubble's rl1 part is hidden and the text sits in replaycontent, which marks the
        // message as lily's rather than tom's.
        assertEquals(View.GONE, bubble.findViewById(R.id.talk_list_item_rl1).getVisibility());
        assertEquals("你好 & 再见", text(bubble, R.id.replaycontent));
    }

    /** A blank message is refused before anything is sent. */
    @Test
    public void blankMessageIsNotSent() throws Exception {
        login("lily@example.com", "123456");
        TalkListActivity lily = chat("1002", "汤姆");
        ((EditText) lily.findViewById(R.id.sendText)).setText("  ");
        lily.findViewById(R.id.chatlist_input_but).performClick();
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast());
        // The refusal comes before any request, so no message is recorded.
        assertTrue(BackendServer.state().messages.isEmpty());
    }

    /** Lily's comment on tom's check-in shows in tom's list and opens that check-in. */
    @Test
    public void commentsOnMyCheckInsOpenTheCheckIn() throws Exception {
        // The id of tom's existing check-in, read from BackendServer state, is what the comment is
        // attached to.
        Object signupId = tomsCheckIn();
        serve("creat_signup_comment?userid=1001&signupid=" + signupId + "&content=nice");
        login("tom@example.com", "123456");
        CommentListActivity screen = Robolectric.buildActivity(CommentListActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.messageList);
        waitFor("the comment", () -> rows(list) == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("莉莉", text(row, R.id.uname));
        // The row names the commented check-in's place after an @.
        assertEquals("@人民广场", text(row, R.id.replaycontext));
        assertEquals("nice", text(row, R.id.msgcontent));

        list.performItemClick(row, 0, 0);
        Intent detail = shadowOf(screen).getNextStartedActivity();
        assertStarted(SignDetailActivity.class, detail);
        // The detail screen gets the signup id and tom's check-in's place id, 101.
        assertEquals(signupId, detail.getStringExtra("signId"));
        assertEquals("101", detail.getStringExtra("pid"));
    }

    /** At login tom's counts come in as notification 100, which opens the message centre; that cancels it. */
    @Test
    public void newMessagesAtLoginNotifyAndTheCentreCancels() throws Exception {
        serve("my_message_send?senderuserid=1001&receiveruserid=1002&messagecontent=hello");
        serve("creat_signup_comment?userid=1001&signupid=" + tomsCheckIn() + "&content=nice");
        // This test logs in through LoginActivity's own button, and the count fetch that posts the
        // notification is expected to follow from it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.uname)).setText("tom@example.com");
        ((EditText) login.findViewById(R.id.passwd)).setText("123456");
        login.findViewById(R.id.loginBtn).performClick();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The counts arrive asynchronously, and a non-empty MESSAGE_INFO marks their arrival.
        waitFor("the counts", () -> !Preferences.MESSAGE_INFO.isEmpty());

        Notification notification = shadowOf(manager).getNotification(100);
        assertEquals("丁丁签到新消息", shadowOf(notification).getContentTitle().toString());
        // The text lists private, comment and system counts, while MESSAGE_INFO below holds the
        // same three in system, private, comment order, giving 3,1,1.
        assertEquals("1条新私信,1条新评论,3条新消息", shadowOf(notification).getContentText().toString());
        assertEquals("3,1,1", Preferences.MESSAGE_INFO);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertStarted(MessageTabAcitivity.class, open);
        // The intent carries the notification id 100 as delid.
        assertEquals(100, open.getIntExtra("delid", 0));

        // Setting up the centre from that intent removes notification 100.
        Robolectric.buildActivity(MessageTabAcitivity.class, open).setup();
        assertNull(shadowOf(manager).getNotification(100));
    }

    /** With nothing new there is no notification, and the counts are all 0. */
    @Test
    public void nothingNewPostsNoNotification() throws Exception {
        // Fetching lily's system message list beforehand leaves her with nothing new, so all three
        // counts come back 0.
        serve("getsysmessagelist?userid=1001");
        login("lily@example.com", "123456");
        // getNewMessage is called directly, with a bare activity that is built but not set up as
        // its context.
        SignService.getNewMessage(Robolectric.buildActivity(Activity.class).get());
        waitFor("the counts", () -> !Preferences.MESSAGE_INFO.isEmpty());
        assertEquals("0,0,0", Preferences.MESSAGE_INFO);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    private String serve(String call) throws Exception {
        // Sends one endpoint call by GET to the base server string resource and returns the
        // response body, so a test can create state the way another user would.
        return NetUtil.getSourceByGET(app.getString(R.string.ddsign_base_server) + call);
    }

    private static Object tomsCheckIn() {
        // Picks the first check-in whose userid is 1002; get() throws if tom has none.
        return BackendServer.state().signups.stream().filter(s -> s.get("userid").equals("1002")).findFirst().get().get("signupid");
    }

    private TalkListActivity chat(String hisuserid, String funame) {
        // Opens the chat with the given user, passed as the hisuserid and funame extras.
        return Robolectric.buildActivity(TalkListActivity.class, new Intent(app, TalkListActivity.class)
                .putExtra("hisuserid", hisuserid).putExtra("funame", funame)).setup().get();
    }

    private static void longPressAndConfirm(ListView list, int position) {
        // Calls the long-click listener directly with a freshly built row view, then checks the
        // delete confirmation's text and accepts it.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("是否删除该消息?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void assertStarted(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }
}
