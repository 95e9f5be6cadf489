/*
 * Drives the RongCloud chat bridge through its React methods under Robolectric. setUp boots
 * MainActivity and takes the module from the React context. Every call answers through cb into
 * answers, and last() reads the newest one, whose first element is a status such as "succeed" or
 * "fail" and whose second is the payload. Incoming messages are injected with
 * RongIMClient.deliver. Requests the module sends to JS for user or group info are read from
 * ReactNativeJS log lines, and their lock number must be passed back with the answer.
 */
package io.rong.imkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.garvimex.client.MainActivity;
import com.garvimex.client.MainApplication;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImkitModuleTest {
    /**
     * Tokens take the form user@KEY, and the key part must match the one the SDK was started with;
     * a token with the production key is refused as tokenError.
     */
    private static final String KEY = "YOUR_TESTING_APP_KEY";
    private ActivityController<MainActivity> controller;
    private ImkitModule module;
    private final List<Object[]> answers = new ArrayList<>();
    /**
     * One shared callback; each invocation's argument array is appended, so indexes in answers
     * follow call order.
     */
    private final Callback cb = args -> answers.add(args);

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        module = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext().getNativeModule(ImkitModule.class);
    }

    private Object[] last() {
        return answers.get(answers.size() - 1);
    }

    private void init() {
        // The testing key type succeeds, while a map without appKeyType fails as long as init has
        // not yet succeeded.
        module.initRongCloudWithAppKey(JavaOnlyMap.of("appKeyType", "testing"), cb);
    }

    private void login(String user) {
        module.loginRongCloud(JavaOnlyMap.of("token", user + "@" + KEY), cb);
    }

    /**
     * Builds a text message and hands it to the client as if received, with the target also as
     * sender. deliver reports whether the client accepted it, which loginLogoutDisconnect uses to
     * tell if a session is live.
     */
    private boolean deliver(Conversation.ConversationType type, String target, String text, String uId, long sent) {
        Message m = Message.obtain(target, type, TextMessage.obtain(text));
        m.setSenderUserId(target);
        m.setUId(uId);
        m.setSentTime(sent);
        return RongIMClient.getInstance().deliver(m);
    }

    /**
     * Asks the module for the whole list and scans it for the target, returning null if absent.
     * The answer is read right after the call, so getConversationList must call back before
     * returning.
     */
    private ReadableMap conversation(String targetId) {
        module.getConversationList(null, cb);
        JavaOnlyArray list = (JavaOnlyArray) last()[1];
        for (int i = 0; i < list.size(); i++) {
            if (list.getMap(i).getString("targetId").equals(targetId)) {
                return list.getMap(i);
            }
        }
        return null;
    }

    private String title(String targetId) {
        ReadableMap c = conversation(targetId);
        // null when the conversation is not listed.
        return c == null ? null : c.getString("conversationTitle");
    }

    /** Waits (bounded) for the event asking JS about id, and returns its lock. */
    private int lockAskedFor(String event, String id) throws InterruptedException {
        // A line counts only if it starts with the event name and a space and mentions the id as a
        // quoted string, e.g. "bob"; the number after lockIdentifier is then returned.
        Pattern p = Pattern.compile("\"lockIdentifier\":(\\d+)");
        // Up to 500 rounds of 10 ms, idling the main looper each time so requests posted there
        // reach the log.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
                Matcher m = p.matcher(item.msg);
                if (item.msg.startsWith(event + " ") && item.msg.contains("\"" + id + "\"") && m.find()) {
                    return Integer.parseInt(m.group(1));
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("JS was not asked about " + id);
    }

    private void waitTitle(String targetId, String expected) throws InterruptedException {
        // The module applies JS answers asynchronously, so the title is polled until it matches;
        // on timeout the final assert shows the last title seen.
        for (int i = 0; i < 500 && !expected.equals(title(targetId)); i++) {
            Thread.sleep(10);
        }
        assertEquals(expected, title(targetId));
    }

    @Test
    public void initWithAppKeyAndLaunchKey() {
        // An empty map fails before init; once init has succeeded, a later empty-map call also
        // answers succeed.
        module.initRongCloudWithAppKey(JavaOnlyMap.of(), cb);
        assertEquals("fail", last()[0]);
        init();
        assertEquals("succeed", last()[0]);
        module.initRongCloudWithAppKey(JavaOnlyMap.of(), cb);
        assertEquals("succeed", last()[0]);
        // The SDK was started at launch with the test channel's key.
        module.loginRongCloud(JavaOnlyMap.of("token", "u1@YOUR_PRODUCTION_APP_KEY"), cb);
        assertEquals("tokenError", last()[0]);
        // A token carrying KEY logs in and answers the user id as the second element.
        login("u1");
        assertEquals("u1", last()[1]);
    }

    @Test
    public void loginLogoutDisconnect() {
        login("alice");
        // Login before init fails.
        assertEquals("fail", last()[0]);
        init();
        login("alice");
        assertEquals("succeed", last()[0]);
        assertEquals("alice", last()[1]);
        // A message is accepted while logged in; after logout, and after disconnect following a
        // fresh login, delivery is refused.
        assertTrue(deliver(Conversation.ConversationType.PRIVATE, "bob", "hi", null, 1));
        module.logout(null, cb);
        assertEquals("succeed", last()[0]);
        assertFalse(deliver(Conversation.ConversationType.PRIVATE, "bob", "hi", null, 2));
        login("alice");
        module.disconnect(null, cb);
        assertEquals("succeed", last()[0]);
        assertFalse(deliver(Conversation.ConversationType.PRIVATE, "bob", "hi", null, 3));
    }

    @Test
    public void setCurrentUserInfo() {
        init();
        // Drops the init answer so that index 0 holds the setCurrentUserInfo answer.
        answers.clear();
        module.setCurrentUserInfo(JavaOnlyMap.of("userId", "me", "name", "Me"), cb);
        assertEquals("succeed", answers.get(0)[0]);
        // Without a title the conversation opens all the same.
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "me"), cb);
        assertEquals("me", shadowOf(controller.get()).getNextStartedActivity().getStringExtra("targetId"));
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "me", "title", "t"), cb);
        // The current user's own name from setCurrentUserInfo is shown instead of the title "t"
        // passed to gotoConversationView.
        assertEquals("Me", title("me"));
    }

    @Test
    public void gotoConversationViewAndInfoRoundTrip() throws InterruptedException {
        init();
        // An unknown conversation type string fails.
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "FOO", "targetId", "bob", "title", "t"), cb);
        assertEquals("fail", last()[0]);
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "bob", "title", "Chat"), cb);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The started intent targets ConversationActivity and carries the type name and target id
        // as string extras.
        assertEquals(ConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("PRIVATE", intent.getStringExtra("conversationType"));
        assertEquals("bob", intent.getStringExtra("targetId"));
        // The passed title is shown until JS answers the info request.
        assertEquals("Chat", title("bob"));
        // Opening a PRIVATE chat sends getRCUserInfoWithUserId to JS; answering with the same
        // lockIdentifier makes the userName the conversation title.
        int lock = lockAskedFor("getRCUserInfoWithUserId", "bob");
        module.setUserInfo(JavaOnlyMap.of("userId", "bob", "userName", "Bob", "avatar", "http://a/b.png"), lock);
        waitTitle("bob", "Bob");

        // GROUP chats ask getRCGroupInfoWithGroupId instead, answered through setGroupInfo with
        // groupName.
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "GROUP", "targetId", "g1", "title", "G"), cb);
        lock = lockAskedFor("getRCGroupInfoWithGroupId", "g1");
        module.setGroupInfo(JavaOnlyMap.of("groupId", "g1", "groupName", "Group One"), lock);
        waitTitle("g1", "Group One");
    }

    @Test
    public void infoAnswerOnlyTakenWithItsLock() throws InterruptedException {
        init();
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "eve", "title", "t"), cb);
        int lock = lockAskedFor("getRCUserInfoWithUserId", "eve");
        // These two answers are meant to be ignored: one carries a lock one higher than asked, the
        // other lacks userId; the title then waits for the correctly locked answer.
        module.setUserInfo(JavaOnlyMap.of("userId", "eve", "userName", "Wrong"), lock + 1);
        module.setUserInfo(JavaOnlyMap.of("userName", "NoId"), lock);
        module.setUserInfo(JavaOnlyMap.of("userId", "eve", "userName", "Eve"), lock);
        waitTitle("eve", "Eve");
    }

    @Test
    public void conversationListAndClearing() {
        init();
        login("me");
        deliver(Conversation.ConversationType.PRIVATE, "a", "hi", null, 100);
        deliver(Conversation.ConversationType.PRIVATE, "a", "there", null, 200);
        deliver(Conversation.ConversationType.GROUP, "g", "yo", null, 300);
        ReadableMap a = conversation("a");
        // Two messages to a and one to g make two conversations.
        assertEquals(2, ((JavaOnlyArray) last()[1]).size());
        assertEquals("PRIVATE", a.getString("conversationType"));
        // Counts and times come back as strings: two unread, the digest of the newest text, and
        // sentTime 200.
        assertEquals("2", a.getString("unreadMessageCount"));
        assertEquals("there", a.getString("conversationDigest"));
        assertEquals("200", a.getString("sentTime"));

        // Clearing unread status resets the count to 0, clearing messages empties the digest, and
        // removing a conversation drops it from the list.
        module.clearMessagesUnreadStatus(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "a"), cb);
        assertEquals("succeed", last()[0]);
        assertEquals("0", conversation("a").getString("unreadMessageCount"));
        module.clearMessages(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "a"), cb);
        assertEquals("succeed", last()[0]);
        assertEquals("", conversation("a").getString("conversationDigest"));
        module.removeConversation(JavaOnlyMap.of("conversationType", "GROUP", "targetId", "g"), cb);
        assertEquals("succeed", last()[0]);
        assertEquals(null, conversation("g"));
    }

    @Test
    public void messages() {
        init();
        login("me");
        deliver(Conversation.ConversationType.PRIVATE, "a", "first", "uid-1", 1000);
        deliver(Conversation.ConversationType.PRIVATE, "a", "second", "uid-2", 2000);
        // count 1 returns only the newest message, "second".
        module.getLatestMessages(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "a", "count", 1), cb);
        JavaOnlyArray latest = (JavaOnlyArray) last()[1];
        assertEquals(1, latest.size());
        assertEquals("second", latest.getMap(0).getString("content"));
        // The messageId taken from this list keys getMessage and getMessageSendTime; 999 matches
        // nothing and fails.
        int id = latest.getMap(0).getInt("messageId");

        module.getMessage(JavaOnlyMap.of("messageId", id), cb);
        assertEquals("uid-2", ((ReadableMap) last()[1]).getString("messageUId"));
        module.getMessage(JavaOnlyMap.of("messageId", 999), cb);
        assertEquals("fail", last()[0]);
        module.getMessageByUId(JavaOnlyMap.of("messageUId", "uid-1"), cb);
        ReadableMap first = (ReadableMap) last()[1];
        // sentTime is a string in the message map, while getMessageSendTime answers a double,
        // 2000.0.
        assertEquals("1000", first.getString("sentTime"));
        assertEquals("a", first.getString("senderUserId"));
        // RC:TxtMsg is the object name of a text message.
        assertEquals("RC:TxtMsg", first.getString("objectName"));
        module.getMessageByUId(JavaOnlyMap.of("messageUId", "nope"), cb);
        assertEquals("fail", last()[0]);
        module.getMessageSendTime(JavaOnlyMap.of("messageId", id), cb);
        assertEquals(2000.0, last()[1]);
        module.getMessageSendTime(JavaOnlyMap.of("messageId", 999), cb);
        assertEquals("fail", last()[0]);
    }

    @Test
    public void quietHoursAndDisableNotification() {
        init();
        // Quiet-hour calls answer a map as the first argument rather than a status string.
        // spanMinutes 90.7 is read back as 90, and a start time of 25:00:00 gets a nonzero
        // errCode.
        module.setNotificationQuietHours(JavaOnlyMap.of("startTime", "22:00:00", "spanMinutes", 90.7), cb);
        assertEquals(0, ((ReadableMap) last()[0]).getInt("errCode"));
        module.getNotificationQuietHours(cb);
        assertEquals("22:00:00", ((ReadableMap) last()[0]).getString("startTime"));
        assertEquals(90, ((ReadableMap) last()[0]).getInt("spanMinutes"));
        module.setNotificationQuietHours(JavaOnlyMap.of("startTime", "25:00:00", "spanMinutes", 30), cb);
        assertNotEquals(0, ((ReadableMap) last()[0]).getInt("errCode"));
        module.removeNotificationQuietHours(cb);
        assertEquals(0, ((ReadableMap) last()[0]).getInt("errCode"));
        module.getNotificationQuietHours(cb);
        // After removal the span reads 0.
        assertEquals(0, ((ReadableMap) last()[0]).getInt("spanMinutes"));

        // Disabling notifications shows up as quiet hours from 00:00:00 spanning 1439 minutes (23
        // h 59 min); re-enabling clears the start time to an empty string.
        module.setDisableMessageNotificaiton(JavaOnlyMap.of("bDisableMessageNotificaiton", true), cb);
        assertEquals("succeed", last()[0]);
        module.getNotificationQuietHours(cb);
        assertEquals("00:00:00", ((ReadableMap) last()[0]).getString("startTime"));
        assertEquals(1439, ((ReadableMap) last()[0]).getInt("spanMinutes"));
        module.setDisableMessageNotificaiton(JavaOnlyMap.of("bDisableMessageNotificaiton", false), cb);
        assertEquals("succeed", last()[0]);
        module.getNotificationQuietHours(cb);
        assertEquals("", ((ReadableMap) last()[0]).getString("startTime"));
    }

    @Test
    public void attachedUserInfoAndCacheRefresh() {
        init();
        login("me");
        answers.clear();
        // With attached user info off, a message carrying Carol's UserInfo leaves the title null;
        // once it is on, delivering the same message again names the conversation Carol.
        module.setEnableMessageAttachUserInfo(JavaOnlyMap.of("bEnableMessageAttachUserInfo", false), cb);
        assertEquals("succeed", answers.get(0)[0]);
        Message m = Message.obtain("carol", Conversation.ConversationType.PRIVATE, TextMessage.obtain("hi"));
        m.getContent().setUserInfo(new UserInfo("carol", "Carol", null));
        RongIMClient.getInstance().deliver(m);
        assertEquals(null, title("carol"));
        module.setEnableMessageAttachUserInfo(JavaOnlyMap.of("bEnableMessageAttachUserInfo", true), cb);
        RongIMClient.getInstance().deliver(m);
        assertEquals("Carol", title("carol"));

        // Refreshed caches name conversations that appear afterwards, for both a private chat and
        // a group.
        module.refreshUserInfoCache(JavaOnlyMap.of("userId", "dave", "name", "Dave"), cb);
        assertEquals("succeed", last()[0]);
        module.refreshGroupInfoCache(JavaOnlyMap.of("groupId", "g", "groupName", "G"), cb);
        assertEquals("succeed", last()[0]);
        deliver(Conversation.ConversationType.PRIVATE, "dave", "x", null, 1);
        deliver(Conversation.ConversationType.GROUP, "g", "y", null, 2);
        assertEquals("Dave", title("dave"));
        assertEquals("G", title("g"));
    }

    @Test
    public void everyMethodFailsBeforeInitAndOnBadInput() {
        JavaOnlyMap conv = JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "a");
        JavaOnlyMap unknown = JavaOnlyMap.of("conversationType", "FOO", "targetId", "a");
        JavaOnlyMap emptyTarget = JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "");
        // Fifteen calls before init, each expected to fail.
        module.logout(null, cb);
        module.disconnect(null, cb);
        module.setCurrentUserInfo(JavaOnlyMap.of("userId", "me"), cb);
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "a", "title", "t"), cb);
        module.clearMessages(conv, cb);
        module.getConversationList(null, cb);
        module.removeConversation(conv, cb);
        module.clearMessagesUnreadStatus(conv, cb);
        module.getMessageByUId(JavaOnlyMap.of("messageUId", "u"), cb);
        module.getMessage(JavaOnlyMap.of("messageId", 1), cb);
        module.getLatestMessages(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "a", "count", 1), cb);
        module.getMessageSendTime(JavaOnlyMap.of("messageId", 1), cb);
        module.setEnableMessageAttachUserInfo(JavaOnlyMap.of("bEnableMessageAttachUserInfo", true), cb);
        module.refreshGroupInfoCache(JavaOnlyMap.of("groupId", "g"), cb);
        module.refreshUserInfoCache(JavaOnlyMap.of("userId", "u"), cb);
        // init's answer lands at index 15 and is the only success; the nineteen bad-input calls
        // after it must fail too, giving 35 answers in all.
        init();
        // The bad inputs are a missing, empty or non-string token, empty ids, a numeric or unknown
        // conversation type, a string messageId, a missing count or messageId, and a non-boolean
        // flag.
        module.loginRongCloud(JavaOnlyMap.of(), cb);
        module.loginRongCloud(JavaOnlyMap.of("token", ""), cb);
        module.loginRongCloud(JavaOnlyMap.of("token", 5), cb);
        module.setCurrentUserInfo(JavaOnlyMap.of("userId", ""), cb);
        module.gotoConversationView(JavaOnlyMap.of("conversationType", "PRIVATE", "targetId", "", "title", "t"), cb);
        module.gotoConversationView(JavaOnlyMap.of("conversationType", 1, "targetId", "a"), cb);
        module.clearMessages(unknown, cb);
        module.clearMessages(emptyTarget, cb);
        module.removeConversation(unknown, cb);
        module.removeConversation(emptyTarget, cb);
        module.clearMessagesUnreadStatus(unknown, cb);
        module.clearMessagesUnreadStatus(emptyTarget, cb);
        module.getMessageByUId(JavaOnlyMap.of("messageUId", ""), cb);
        module.getMessage(JavaOnlyMap.of("messageId", "1"), cb);
        module.getLatestMessages(conv, cb);
        module.getMessageSendTime(JavaOnlyMap.of(), cb);
        module.setEnableMessageAttachUserInfo(JavaOnlyMap.of("bEnableMessageAttachUserInfo", "yes"), cb);
        module.refreshGroupInfoCache(JavaOnlyMap.of("groupId", ""), cb);
        module.refreshUserInfoCache(JavaOnlyMap.of("name", "x"), cb);
        assertEquals(15 + 1 + 19, answers.size());
        for (int i = 0; i < answers.size(); i++) {
            if (i != 15) {
                assertEquals("call " + i, "fail", answers.get(i)[0]);
            }
        }
    }

    @Test
    public void conversationTypeNamingBothWays() {
        // Each ConversationType converts to its name and back to itself; an unknown name maps to
        // NONE.
        for (Conversation.ConversationType t : Conversation.ConversationType.values()) {
            assertEquals(t, ImKitHelper.getConversationTypeByString(ImKitHelper.changeRCConversationTypeToString(t)));
        }
        assertEquals(Conversation.ConversationType.NONE, ImKitHelper.getConversationTypeByString("FOO"));
    }
}
