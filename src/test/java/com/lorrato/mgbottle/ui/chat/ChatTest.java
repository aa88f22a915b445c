/*
 * Tests chat end to end between two accounts: the app is driven from its splash as a person would,
 * while the other account sends or reads messages through TestSupport.http with its own token.
 * Results are checked both on screen and at the server. Much of the app's work ends on other
 * threads, so checks poll with waitFor, and next consumes the last started intent and builds that
 * screen. cells turns each chat row into its view-holder class name, so the expected lists fix
 * both the order and the kind of every row. Every test begins with TestSupport.server() and ends
 * with TestSupport.reset().
 */
package com.lorrato.mgbottle.ui.chat;

import static com.lorrato.mgbottle.TestSupport.account;
import static com.lorrato.mgbottle.TestSupport.http;
import static com.lorrato.mgbottle.TestSupport.id;
import static com.lorrato.mgbottle.TestSupport.logIn;
import static com.lorrato.mgbottle.TestSupport.newAccount;
import static com.lorrato.mgbottle.TestSupport.token;
import static com.lorrato.mgbottle.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrato.mgbottle.R;
import com.lorrato.mgbottle.TestSupport;
import com.lorrato.mgbottle.configs.AppConfig;
import com.lorrato.mgbottle.fayeim.FayeIM;
import com.lorrato.mgbottle.helpers.FileManager;
import com.lorrato.mgbottle.helpers.Taboos;
import com.lorrato.mgbottle.helpers.URLHelper;
import com.lorrato.mgbottle.helpers.UserSharedPreferencesUtil;
import com.lorrato.mgbottle.helpers.serviceapis.OthersAPI;
import com.lorrato.mgbottle.realms.Message;
import com.lorrato.mgbottle.realms.Notice;
import com.lorrato.mgbottle.realms.User;
import com.lorrato.mgbottle.ui.MainActivity;
import com.lorrato.mgbottle.ui.account.LoginActivity;
import com.lorrato.mgbottle.ui.activitys.ContactsActivity;
import com.lorrato.mgbottle.ui.activitys.NoticeListActivity;
import com.lorrato.mgbottle.ui.activitys.ProfileActivity;
import com.lorrato.mgbottle.ui.activitys.SplashActivity;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatLeftAudioCell;
import com.lorrato.mgbottle.ui.chat.viewholders.ChatRightAudioCell;
import com.lorrato.mgbottle.ui.sea.PeopleCardAdapter;
import com.lorrato.mgbottle.utils.CommonUtil;

import cn.smssdk.SMSSDK;

import standin.StandInServer;

import io.realm.Realm;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Chat between two accounts of the stand-in server: the chat screen, the messages tab and the chat
 * settings, driven from the app's start; the other account acts straight at the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.server();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void chatFromAProfileSendsTextImageAndGiftThatReachTheOtherAccount() throws Exception {
        // Ann's account is registered with a mobile number through the SMS flow, while Dan's is a
        // plain account.
        JSONObject me = newMobileAccount("Ann", 2), dan = newAccount("Dan", 1);
        logIn(me);
        MainActivity main = startApp();
        ListView people = main.findViewById(R.id.content_view);
        // The nearby list fills asynchronously; indexOf returns -1 until Dan's card is in the
        // adapter.
        waitFor("Dan nearby", () -> indexOf(people, "Dan") >= 0);
        // Clicking with a null view relies only on the position, which opens Dan's profile.
        people.performItemClick(null, indexOf(people, "Dan"), 0);
        ProfileActivity profile = next(ProfileActivity.class);
        waitFor("Dan's profile", () -> ((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString().equals("Dan"));
        profile.findViewById(R.id.btn_chat).performClick();
        ChatActivity chat = next(ChatActivity.class);
        assertEquals("Dan", ((TextView) chat.findViewById(R.id.tvNavTitle)).getText().toString());

        send(chat, "你好 Dan");
        chat.findViewById(R.id.layout_media_add).performClick();
        chat.findViewById(R.id.tv_panel_picture).performClick();
        // The picture panel starts an activity for a result; the test answers it with a file Uri
        // of a JPEG written by picture().
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
        // Counts what the server lists for Dan: the text and the image make two.
        waitFor("the text and the image on Dan's side", () -> imMessages(dan).length() == 2);

        chat.findViewById(R.id.layout_media_add).performClick();
        chat.findViewById(R.id.tv_panel_gift).performClick();
        ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
        // The gift picker is built from the chat's own request intent, so its result can be passed
        // back to the chat.
        PickGiftActivity gifts = Robolectric.buildActivity(PickGiftActivity.class, request.intent).setup().get();
        GridView grid = gifts.findViewById(R.id.grid_gifts);
        // The gift grid loads from the server and holds four gifts when ready.
        waitFor("the gifts", () -> grid.getAdapter().getCount() == 4);
        grid.performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the gift sent", gifts::isFinishing);
        // The picker's result code and intent are handed to the chat as if the picker had
        // returned.
        shadowOf(chat).receiveResult(request.intent, shadowOf(gifts).getResultCode(), shadowOf(gifts).getResultIntent());

        waitFor("all three on Dan's side", () -> imMessages(dan).length() == 3);
        JSONArray got = imMessages(dan);
        assertEquals("你好 Dan", got.getJSONObject(0).getString("text"));
        assertTrue(got.getJSONObject(1).getString("attachment_url").startsWith("message/"));
        // A gift's details travel as a JSON string in extra; gift_id "1" is the first grid item
        // picked above.
        assertEquals("1", new JSONObject(got.getJSONObject(2).getString("extra")).getString("gift_id"));
        // dcoins is read back from the server's account after the gift was paid.
        assertEquals(90, account(me).dcoins);
        // Ann's three messages follow the safety tips and one date header, in the order they were
        // sent.
        assertEquals(cellsOf("ChatSafetyTipsCell", "ChatSectionDateCell", "ChatRightTextCell", "ChatRightImageCell", "ChatRightGiftCell"),
                cells(chat));
    }

    @Test
    public void messagesTabListsConversationsLiveWithUnreadStateAndDeletesThem() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        logIn(me);
        MainActivity main = startApp();
        // Clicking the tab creates its fragment; the view of "tab_2" holds the conversation list.
        View tab = tab(main, 2);
        ListView list = tab.findViewById(R.id.list_conversations);
        // Bob's message can only arrive live once the IM connection is up.
        waitFor("the IM connection", FayeIM::isConnected);
        waitFor("the notices row", () -> row(list, "漂流瓶通知") != null);

        say(bob, me, "text", "你好 Ann", "");
        // The row appears and shows a badge of "1" as soon as Bob's message reaches the app.
        waitFor("Bob's message, unread", () -> row(list, "Bob") != null && unread(row(list, "Bob")).equals("1"));
        assertEquals("你好 Ann", ((TextView) row(list, "Bob").findViewById(R.id.tv_content)).getText().toString());

        click(list, row(list, "Bob"));
        ChatActivity chat = next(ChatActivity.class);
        // Position 2 is Bob's message, after the safety tips at 0 and the date header at 1.
        chat.adapter.getView(2, null, chat.chatListView).findViewById(R.id.img_avatar).performClick(); // Bob's message
        ProfileActivity profile = next(ProfileActivity.class);
        waitFor("Bob's profile", () -> ((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString().equals("Bob"));
        profile.findViewById(R.id.btn_love).performClick();
        // The like is confirmed by the contacts-changed broadcast rather than by a screen.
        waitFor("the like", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.BROADCAST_CONTACTS_CHANGED".equals(i.getAction())));
        profile.finish();
        chat.finish();
        // Opening the chat marked it read, so the badge is hidden and unread returns "".
        assertEquals("", unread(row(list, "Bob")));

        tab.findViewById(R.id.ivNavRight).performClick();
        ContactsActivity contacts = next(ContactsActivity.class);
        ListView friends = contacts.findViewById(R.id.list_contacts);
        // Liking Bob makes him the first entry in the contacts list.
        assertEquals("Bob", ((User) friends.getAdapter().getItem(0)).realmGet$nickname());

        click(list, row(list, "漂流瓶通知"));
        NoticeListActivity notices = next(NoticeListActivity.class);
        ListView noticeList = notices.findViewById(R.id.list_notices);
        assertTrue(((Notice) noticeList.getAdapter().getItem(0)).realmGet$content().startsWith("欢迎来到漂流瓶"));

        View bobRow = row(list, "Bob");
        // The long-click handler is called directly with the row's own list position.
        list.getOnItemLongClickListener().onItemLongClick(list, bobRow, list.getPositionForView(bobRow), 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 删除聊天
        // Deleting removes only Bob's conversation; the notices row stays.
        assertNull(row(list, "Bob"));
        assertNotNull(row(list, "漂流瓶通知"));
    }

    @Test
    public void theImConnectsOnTheHomeTabAfterALogin() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        // Logs in through the login screen, which restarts the app at the splash; startApp then
        // follows that start.
        logInOnScreen(me);
        startApp();
        waitFor("the IM connection on the home tab", FayeIM::isConnected);
        say(bob, me, "text", "你好 Ann", "");
        // Bob's message is stored as the one Message row in the default Realm.
        waitFor("Bob's message", () -> Realm.getDefaultInstance().where(Message.class).count() == 1);
    }

    @Test
    public void messagesSentWhileLoggedOutAllArriveInOrderAndUnread() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        // Both messages are sent before Ann logs in and must arrive on her next start.
        say(bob, me, "text", "在吗", "");
        say(bob, me, "text", "在海边", "");
        logInOnScreen(me);
        ListView list = tab(startApp(), 2).findViewById(R.id.list_conversations);
        // Both offline messages count as unread, so the badge reads "2".
        waitFor("Bob's row with both unread", () -> row(list, "Bob") != null && unread(row(list, "Bob")).equals("2"));
        click(list, row(list, "Bob"));
        ChatActivity chat = next(ChatActivity.class);
        assertEquals(cellsOf("ChatSafetyTipsCell", "ChatSectionDateCell", "ChatLeftTextCell", "ChatLeftTextCell"), cells(chat));
        // Positions 2 and 3 follow the tips and date rows and keep the order Bob sent them in.
        assertEquals("在吗", chat.adapter.getItem(2).realmGet$textContent());
        assertEquals("在海边", chat.adapter.getItem(3).realmGet$textContent());
    }

    @Test
    public void aRecycledAudioRowKeepsTheVoiceOfItsNewMessage() throws Exception {
        TestSupport.loadConfig();
        JSONObject me = newAccount("Ann", 2);
        logIn(me);
        User ann = new User(), bob = new User();
        ann.userID = id(me);
        bob.userID = "1";
        File voice = new File(RuntimeEnvironment.getApplication().getCacheDir(), "voice.mp3");
        // An empty file is enough for the local voice path to exist.
        new FileOutputStream(voice).close();
        List<Message> messages = new ArrayList<>();
        // Bob's two messages come first and Ann's two second, each pair being one remote voice and
        // one local voice; the left rows are Bob's, the right rows Ann's.
        for (User from : new User[]{bob, ann}) {
            messages.add(audio(from, "system/notice.png", "")); // still to download
            messages.add(audio(from, "", voice.getPath())); // on this device
        }
        // The adapter needs an activity; a login screen serves as its context.
        ChatAdapter adapter = new ChatAdapter(Robolectric.setupActivity(LoginActivity.class));
        adapter.setMessages(messages, false);
        ListView parent = new ListView(RuntimeEnvironment.getApplication());
        // Each row shows a voice to download, then is reused for the one on this device.
        View left = adapter.getView(2, adapter.getView(1, null, parent), parent);
        View right = adapter.getView(4, adapter.getView(3, null, parent), parent);
        String url = URLHelper.dataURL("system/notice.png");
        // A download is stored in the attachment cache under the MD5 of its full URL plus ".png".
        waitFor("the first voice downloaded", () -> new File(FileManager.attachmentCachesPath() + CommonUtil.MD5(url) + ".png").exists());
        // Lets late download callbacks run, so the assertions see whether they overwrote the
        // reused holders.
        TestSupport.settle(300);
        assertEquals(voice.getPath(), ((ChatLeftAudioCell) left.getTag()).audioFilePath);
        assertEquals(voice.getPath(), ((ChatRightAudioCell) right.getTag()).audioFilePath);
    }

    @Test
    public void chatSettingsClearPinBlockReportAndOpenTheProfile() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        // Bob's message is sent before login, so the conversation exists when the tab loads.
        say(bob, me, "text", "你好 Ann", "");
        logIn(me);
        MainActivity main = startApp();
        ListView list = tab(main, 2).findViewById(R.id.list_conversations);
        waitFor("Bob's conversation", () -> row(list, "Bob") != null);
        click(list, row(list, "Bob"));
        ChatActivity chat = next(ChatActivity.class);
        chat.findViewById(R.id.tvNavRight).performClick(); // 设置
        SettingActivity settings = next(SettingActivity.class);

        settings.findViewById(R.id.layout_clear_bar).performClick();
        waitFor("the cleared history", () -> "记录已清除".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the history removes it at the server as well as on the device.
        waitFor("the server's cleared history", () -> imMessages(me).length() == 0);
        // After clearing, the chat shows only the safety tips row.
        assertEquals(cellsOf("ChatSafetyTipsCell"), cells(chat));

        toggle(settings.findViewById(R.id.switch_stick));
        // The server keys conversations as "private/" plus the other user's ID.
        waitFor("the pin on the server", () -> account(me).conversations.containsKey("private/" + id(bob)));
        assertTrue(account(me).conversations.get("private/" + id(bob)).optLong("stuck_at") > 0);
        assertTrue(chat.conversation.realmGet$stuckUnixTime() > 0);

        SwitchCompat block = settings.findViewById(R.id.switch_block);
        toggle(block);
        // Cancelling the confirm dialog, as the back key does, leaves the switch unchecked.
        ShadowAlertDialog.getLatestAlertDialog().cancel(); // the back key
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(block.isChecked());
        toggle(block);
        // The positive button confirms the block.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 确认
        waitFor("the block", () -> "已拉黑".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(account(me).blocks.containsKey(id(bob)));
        // Unblocking takes effect without a dialog being answered.
        toggle(block);
        waitFor("the unblock", () -> "已解除".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(account(me).blocks.containsKey(id(bob)));

        settings.findViewById(R.id.layout_report_bar).performClick();
        // Picking a reason in the action sheet sends the report; this reason is recorded with
        // reason_type "1".
        tap(ShadowDialog.getLatestDialog(), "广告");
        waitFor("the report", () -> "举报成功，我们会尽快处理".equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps a record per action, which is searched for the report on Bob.
        assertTrue(TestSupport.server().records.stream().anyMatch(r -> r.optString("kind").equals("report")
                && r.optString("target_id").equals(id(bob)) && r.optString("reason_type").equals("1")));

        settings.findViewById(R.id.layout_user_bar).performClick();
        ProfileActivity profile = next(ProfileActivity.class);
        waitFor("Bob's profile", () -> ((TextView) profile.findViewById(R.id.tv_nickname)).getText().toString().equals("Bob"));
    }

    @Test
    public void newChatsAreLimitedPerHourAndPerDay() throws Exception {
        logIn(newMobileAccount("Ann", 2));
        JSONObject a = newAccount("Ari", 1), b = newAccount("Ben", 1), c = newAccount("Cai", 1);
        startApp();
        // Allows two new chats per hour and three per day.
        limits(2, 3);
        assertTrue(sayHi(a));
        assertTrue(sayHi(b));
        // The third new chat within the hour is refused, and the dialog names the hourly wait.
        assertFalse(sayHi(c));
        assertEquals("操作太频繁, 请1小时后再试", dialogMessage());
        // Ari already has a conversation, so opening it again is not a new chat and is not
        // refused.
        assertTrue(sayHi(a)); // already chatting
        // With a daily cap of 2, the two chats already started use up the day, so the dialog names
        // the next day.
        limits(0, 2);
        assertFalse(sayHi(c));
        assertEquals("操作太频繁, 请明天再试", dialogMessage());
    }

    @Test
    public void overlongTextIsRefusedAndTabooTextIsSentOnlyWhenConfirmed() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        logIn(me);
        startApp();
        // Fetches the taboo list directly; waitFor then checks that a known phrase is flagged.
        OthersAPI.syncTaboos(); // the app's taboo list (no screen fetches it yet)
        waitFor("the taboo list", () -> new Taboos().isTaboo("加微信"));
        ChatActivity chat = chatWith(bob);

        // A string of 501 copies of one character is refused with a toast and is not sent.
        send(chat, new String(new char[501]).replace('\0', '好'));
        assertEquals("文字过长", ShadowToast.getTextOfLatestToast());
        send(chat, "加微信聊吧");
        // Here the positive button cancels, so nothing is added to the chat.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 【取消】
        assertEquals(cellsOf("ChatSafetyTipsCell"), cells(chat));
        send(chat, "加微信聊吧");
        // The negative button sends the flagged text anyway.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 发送
        waitFor("the confirmed text on Bob's side", () -> imMessages(bob).length() == 1);
        StandInServer server = TestSupport.server();
        // Sending confirmed taboo text also files a record of kind "anti_report" from Ann.
        waitFor("the taboo report", () -> server.records.stream().anyMatch(r -> r.optString("kind").equals("anti_report")
                && r.optString("from").equals(id(me))));
    }

    @Test
    public void aRefusedMessageFailsAndCanBeSentAgainOrDeleted() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        // Bob blocks Ann at the server before she opens the chat, so her sends are refused.
        http("PUT", "/v1/user/blocks/" + id(me), token(bob));
        logIn(me);
        startApp();
        ChatActivity chat = chatWith(bob);
        send(chat, "在吗");
        send(chat, "还在吗");
        // A failed message shows its state icon; both sends must fail.
        waitFor("both failed", () -> sent(chat, "在吗") != null && failed(sent(chat, "在吗")) && failed(sent(chat, "还在吗")));

        // Bob lifts the block, so a resend can now succeed.
        http("DELETE", "/v1/user/blocks/" + id(me), token(bob));
        sent(chat, "在吗").findViewById(R.id.img_state).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 发送
        // Only the resent message reaches Bob, and its state icon is hidden again.
        waitFor("the resent message on Bob's side", () -> imMessages(bob).length() == 1 && !failed(sent(chat, "在吗")));
        sent(chat, "还在吗").findViewById(R.id.img_state).performClick();
        // The negative button deletes the failed message from the chat.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // 删除
        // The deleted message's row is gone; only the resent text remains after the tips and date
        // rows.
        assertEquals(cellsOf("ChatSafetyTipsCell", "ChatSectionDateCell", "ChatRightTextCell"), cells(chat));
        assertEquals("在吗", imMessages(bob).getJSONObject(0).getString("text"));
    }

    @Test
    public void cellsFollowTheSenderAndTheMediaTypeAndAQuoteGoesWithOneText() throws Exception {
        JSONObject me = newAccount("Ann", 2), bob = newAccount("Bob", 1);
        say(bob, me, "text", "你好", "");
        say(bob, me, "image", "", "gifts/2.png");
        // The trailing key-value pairs become the message's extra JSON.
        say(bob, me, "gift", "", "", "gift_id", "1", "gift_image", "gifts/1.png", "gift_price", 10, "name", "玫瑰");
        say(bob, me, "text", "看这张", "", "quote", StandInServer.json("type", ChatQuote.TYPE_PHOTO, "title", "我的照片", "info", "海边"));
        logIn(me);
        startApp();
        // All four of Bob's messages are stored before the chat is opened.
        waitFor("Bob's messages", () -> Realm.getDefaultInstance().where(Message.class).count() == 4);
        ChatQuote quote = new ChatQuote();
        quote.type = ChatQuote.TYPE_PHOTO;
        quote.title = "Bob 的照片";
        quote.info = "海边";
        // The one way the app makes a quote: the chat's own entry with it.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                ChatBase_Send.createIntent(RuntimeEnvironment.getApplication(), id(bob), quote)).setup().get();
        send(chat, "这是哪里?");
        // delivered waits until that text is stored with the Success send state.
        waitFor("the quoted text sent", () -> delivered("这是哪里?"));
        send(chat, "好看");
        waitFor("the plain text sent", () -> delivered("好看"));

        // The quote goes with the first text Ann sends; her second text is plain.
        assertEquals(cellsOf("ChatSafetyTipsCell", "ChatSectionDateCell", "ChatLeftTextCell", "ChatLeftImageCell", "ChatLeftGiftCell",
                "ChatLeftTextQuoteCell", "ChatRightTextQuoteCell", "ChatRightTextCell"), cells(chat));
        JSONArray got = imMessages(bob);
        // Indexes 4 and 5 are Ann's two texts after Bob's four; only the first carries the quote
        // in extra.
        assertEquals("Bob 的照片", new JSONObject(got.getJSONObject(4).getString("extra")).getJSONObject("quote").getString("title"));
        assertEquals("", got.getJSONObject(5).getString("extra"));
    }

    // ---- helpers ----

    /** The chat with that user, opened by its user ID. */
    private static ChatActivity chatWith(JSONObject user) {
        // Opens the chat by user ID alone, with no quote attached.
        return Robolectric.buildActivity(ChatActivity.class, ChatBase_Received.createIntent(RuntimeEnvironment.getApplication(), id(user)))
                .setup().get();
    }

    /** The server's operator sets the new-chat limits; the app takes the config as its fetch does. */
    private static void limits(int perHour, int perDay) throws Exception {
        // Takes the server's config, changes only the two chat limits and feeds it to
        // AppConfig.update as a fetch would.
        JSONObject config = http("GET", "/v1/configs", null);
        config.getJSONObject("controls").put("chat_limit_hour", perHour).put("chat_limit_day", perDay);
        AppConfig.getInstance().update(config);
    }

    /** Taps "chat" on the user's profile; whether the chat opened. */
    private static boolean sayHi(JSONObject user) throws Exception {
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                ProfileActivity.createIntent(RuntimeEnvironment.getApplication(), id(user))).setup().get();
        // The bottom actions become visible once the profile has loaded.
        waitFor("the profile", () -> profile.findViewById(R.id.layout_bottom_actions).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.btn_chat).performClick();
        // A refused chat starts no screen, so this returns null; a started intent is consumed
        // here.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Finishing the profile keeps later sayHi calls from stacking profiles.
        profile.finish();
        return started != null && started.getComponent().getClassName().equals(ChatActivity.class.getName());
    }

    private static String dialogMessage() {
        // Reads the message text of the latest dialog through the platform's message view ID.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** The row of my message with that text as the list shows it now, or null. */
    private static View sent(ChatActivity chat, String text) {
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            // A fresh row is built for each position, so it shows the current state but is not the
            // row on screen.
            View row = chat.adapter.getView(i, null, chat.chatListView);
            // Only rows with a state icon are checked, and the first whose text matches is
            // returned.
            if (row.findViewById(R.id.img_state) != null && text.equals(chat.adapter.getItem(i).realmGet$textContent())) {
                return row;
            }
        }
        return null;
    }

    /** Whether my message with that text has reached the server. */
    private static boolean delivered(String text) {
        // Exactly one stored message with that text must have the Success send state.
        return Realm.getDefaultInstance().where(Message.class).equalTo("textContent", text)
                .equalTo("sendState", Message.MessageSendState.Success.rawValue()).count() == 1;
    }

    private static boolean failed(View row) {
        // A visible state icon marks a failed send.
        return row.findViewById(R.id.img_state).getVisibility() == View.VISIBLE;
    }

    /** The person flips a switch. */
    private static void toggle(SwitchCompat view) {
        view.setPressed(true);
        view.performClick();
        view.setPressed(false);
    }

    /** Taps the item with that text in a dialog (an action sheet). */
    private static void tap(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the given text, ignoring case; the
        // first match is clicked, and no match throws IndexOutOfBoundsException.
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The other account sends a message through the IM API. */
    private static void say(JSONObject from, JSONObject to, String mediaType, String text, String attachmentURL, Object... extra)
            throws Exception {
        // With no extra pairs the field is an empty string; otherwise the pairs become a JSON
        // string.
        http("POST", "/im/messages", token(from), "recipient_type", "private", "recipient_id", id(to), "media_type", mediaType,
                "text", text, "attachment_url", attachmentURL, "extra", extra.length > 0 ? StandInServer.json(extra).toString() : "");
    }

    /** Shows a tab of the main screen; its view. */
    private static View tab(MainActivity main, int index) {
        // Index order is home, bottle, messages, more, matching the fragment tags "tab_0" to
        // "tab_3".
        int[] tabs = {R.id.tab_home, R.id.tab_bottle, R.id.tab_message, R.id.tab_more};
        main.findViewById(tabs[index]).performClick();
        return main.getSupportFragmentManager().findFragmentByTag("tab_" + index).getView();
    }

    /** The shown row of the conversation with that name, or null. */
    private static View row(ListView list, String name) {
        // Running the looper first lets pending list updates reach the row views.
        shadowOf(Looper.getMainLooper()).idle();
        // Only child views attached to the list are searched, so rows scrolled out of view are not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The unread badge of a row, "" when hidden. */
    private static String unread(View row) {
        TextView badge = row.findViewById(R.id.tv_unread);
        // A hidden badge returns "", so an unread count is only read when shown.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private static void click(ListView list, View row) {
        // The position comes from the row view, so the click matches what the list shows.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    private static Message audio(User from, String url, String localFile) {
        Message message = new Message();
        message.realmSet$fromFriend(from);
        // Marks the message as audio so the adapter gives it an audio cell.
        message.realmSet$mediaType(Message.MessageMediaType.Audio.rawValue());
        message.realmSet$attachmentURLString(url);
        message.realmSet$localAttachmentName(localFile);
        return message;
    }

    /** An account with a mobile number, registered with the code the SMS service sent to it. */
    private static JSONObject newMobileAccount(String nickname, int gender) throws Exception {
        // "139" plus eight digits from nanoTime modulo 100000000, zero-padded: a remainder of 1234
        // gives "13900001234", eleven digits.
        String number = "139" + String.format("%08d", System.nanoTime() % 100000000);
        SMSSDK.getVerificationCode("86", number);
        List<ShadowLog.LogItem> texts = ShadowLog.getLogsForTag("SMSSDK");
        // The last word of the latest SMSSDK log line is taken as the code sent to that number.
        String text = texts.get(texts.size() - 1).msg;
        // The password sent is the MD5 of "secret1", the same password logInOnScreen types.
        return http("POST", "/v1/account", null, "mobile", "+86-" + number, "verify_code", text.substring(text.lastIndexOf(' ') + 1),
                "password", CommonUtil.MD5("secret1"), "nickname", nickname, "gender", gender, "birthday", 631152000,
                "uuid", "uuid-" + number, "installation_id", "test");
    }

    /** Logs in on the login screen as a person does; the screen then starts the app anew. */
    private static void logInOnScreen(JSONObject user) throws Exception {
        TestSupport.loadConfig();
        // The config is loaded first, before the login screen is built.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edt_email)).setText(account(user).email);
        ((EditText) login.findViewById(R.id.edt_password)).setText("secret1");
        login.findViewById(R.id.btn_login).performClick();
        // A successful login starts a screen, which must be the splash.
        waitFor("the restart", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(SplashActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        // Finishing the login screen leaves only the restarted app.
        login.finish();
    }

    /** Starts the app at its launcher, follows the splash to the main screen and lets the start's sync end. */
    private static MainActivity startApp() throws Exception {
        // Granting all five permissions up front keeps the splash from asking the system.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Up to 300 rounds of 100 ms looper time plus 10 ms real sleeps; any showing AlertDialog
        // has its positive button pressed so the splash can go on.
        for (int i = 0; i < 300 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof android.support.v7.app.AlertDialog && dialog.isShowing()) {
                ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        // The splash's started screen must be the main screen.
        MainActivity main = next(MainActivity.class);
        // The stored ethnic value is set once the app has synced the account's own info.
        waitFor("the own info", () -> UserSharedPreferencesUtil.getInstance().getEthnic() != null);
        return main;
    }

    /** Builds the screen the app started last, which must be of that type. */
    private static <T extends Activity> T next(Class<T> type) throws Exception {
        // Peeking leaves the intent queued; the next line consumes it.
        waitFor(type.getSimpleName(), () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails if the app started some other screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The list position of the nearby person with that name, or -1. */
    private static int indexOf(ListView people, String nickname) {
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            Object item = people.getAdapter().getItem(i);
            // Only people cards count; other kinds of items in the list are skipped.
            if (item instanceof PeopleCardAdapter.PeopleCard
                    && nickname.equals(((PeopleCardAdapter.PeopleCard) item).user.nickname)) {
                return i;
            }
        }
        return -1;
    }

    /** The kinds of the chat's rows, top to bottom. */
    private static List<String> cells(ChatActivity chat) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the list refreshes 100 ms after a send
        List<String> cells = new ArrayList<>();
        for (int i = 0; i < chat.adapter.getCount(); i++) {
            // Each row's tag is its view holder, whose class name names the kind of row.
            cells.add(chat.adapter.getView(i, null, chat.chatListView).getTag().getClass().getSimpleName());
        }
        return cells;
    }

    private static List<String> cellsOf(String... names) {
        return Arrays.asList(names);
    }

    /** Types the text and taps send. */
    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.etInput)).setText(text);
        chat.findViewById(R.id.tvSend).performClick();
    }

    /** What the server's IM API lists for that account. */
    private static JSONArray imMessages(JSONObject account) {
        try {
            // Exceptions are wrapped as AssertionError so waitFor lambdas can call this without
            // checked exceptions.
            return http("GET", "/im/messages", token(account)).getJSONArray("results");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** A JPEG the gallery hands back. */
    private static File picture() throws Exception {
        // nanoTime in the name gives each picked picture its own file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked" + System.nanoTime() + ".jpg");
        // A 64 by 48 bitmap in one colour, saved as JPEG at quality 90.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 90, 40));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
