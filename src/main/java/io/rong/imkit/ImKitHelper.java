/*
 * Connects the IM SDK to JavaScript. It holds the listeners and info provider given to the SDK and
 * turns conversation types and messages into strings and maps for JS. When the SDK asks for a user
 * or group, the provider takes a new lock number, emits an event through the live ImkitModule, and
 * blocks until setUserInfo or setGroupInfo answers with that number or five seconds pass. The
 * counter and the pending map are static and guarded by the map's monitor.
 */
package io.rong.imkit;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;
import io.rong.message.TextMessage;

import java.util.HashMap;
import java.util.Map;

public class ImKitHelper {

    /* 等待 JS 返回用户/群组信息的最长时间 */
    private static final long INFO_WAIT_MS = 5000;
    /**
     * Only incremented under the pendingInfo lock, starting from 0, so the first lock handed out
     * is 1.
     */
    private static int lastLockIdentifier = 0;
    /* lockIdentifier -> JS 的回答 (还没回答时为 null) */
    private static final Map<Integer, Object> pendingInfo = new HashMap<>();

    private static final RongIM.ConversationBehaviorListener conversationBehaviorListener = new RongIM.ConversationBehaviorListener() {
        @Override
        public boolean onMessageClick(Context context, Message message) {
            // 交给 IMKit 默认处理
            return false;
        }
    };

    private static final RongIMClient.OnReceiveMessageListener messageListener = new RongIMClient.OnReceiveMessageListener() {
        @Override
        public boolean onReceived(Message message, int left) {
            Log.d("ImKitHelper", "onReceived: " + getMessageDigest(message) + ", left: " + left);
            // 返回 false, 由 IMKit 继续处理 (通知等)
            return false;
        }
    };

    /**
     * One instance answers both user and group lookups, because InfoProvider implements both
     * provider interfaces.
     */
    private static final InfoProvider userInfoProvider = new InfoProvider();

    /* 用户信息和群组信息都向 JS 要, 在 SDK 的工作线程里等 JS 通过 setUserInfo / setGroupInfo 回答 */
    static class InfoProvider implements RongIM.UserInfoProvider, RongIM.GroupInfoProvider {
        @Override
        public UserInfo getUserInfo(String userId) {
            // With no live module there is no JS side to ask, so the SDK gets null at once instead
            // of waiting out the timeout.
            ImkitModule module = ImkitModule._instance;
            if (module == null) {
                return null;
            }
            int lock = newLock();
            module.emitGetUserInfoEvent(userId, lock);
            // Blocks the SDK's thread for up to five seconds; an answer of the wrong kind, such as
            // a Group given for a user lock, also yields null.
            Object info = waitInfo(lock);
            return info instanceof UserInfo ? (UserInfo) info : null;
        }

        @Override
        public Group getGroupInfo(String groupId) {
            ImkitModule module = ImkitModule._instance;
            if (module == null) {
                return null;
            }
            int lock = newLock();
            module.emitGetGroupInfoEvent(groupId, lock);
            Object info = waitInfo(lock);
            return info instanceof Group ? (Group) info : null;
        }
    }

    private static int newLock() {
        // The lock is registered with a null value before the event is emitted, so answer()
        // accepts a reply even if it arrives before waitInfo starts waiting.
        synchronized (pendingInfo) {
            int lock = ++lastLockIdentifier;
            pendingInfo.put(lock, null);
            return lock;
        }
    }

    private static Object waitInfo(int lock) {
        // The deadline is set once, so wake-ups caused by other locks only shorten the remaining
        // wait and never restart it.
        long end = System.currentTimeMillis() + INFO_WAIT_MS;
        synchronized (pendingInfo) {
            try {
                long left;
                // Loops because notifyAll wakes every waiter and each must recheck its own slot; a
                // wait begun at 0 ms and woken at 3000 ms by another lock's answer waits again for
                // the remaining 2000 ms.
                while (pendingInfo.get(lock) == null && (left = end - System.currentTimeMillis()) > 0) {
                    pendingInfo.wait(left);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag for the caller, then falls through to return
                // whatever answer is present, possibly null.
                Thread.currentThread().interrupt();
            }
            // The entry is removed on an answer, a timeout or an interrupt alike, so the map never
            // keeps finished requests.
            return pendingInfo.remove(lock);
        }
    }

    /* 只接受正在等待的 lockIdentifier 的回答 */
    private static void answer(int lock, Object info) {
        synchronized (pendingInfo) {
            // A lock that timed out is already gone from the map, so a late reply is dropped
            // instead of being stored.
            if (pendingInfo.containsKey(lock)) {
                pendingInfo.put(lock, info);
                pendingInfo.notifyAll();
            }
        }
    }

    public static void setUserInfo(int lockIdentifier, String userId, String userName, String avatar) {
        answer(lockIdentifier, new UserInfo(userId, userName, Uri.parse(avatar)));
    }

    public static void setGroupInfo(int lockIdentifier, String groupId, String groupName, String avatar) {
        answer(lockIdentifier, new Group(groupId, groupName, Uri.parse(avatar)));
    }

    public static RongIM.ConversationBehaviorListener getConversationBehaviorListener() {
        return conversationBehaviorListener;
    }

    public static RongIMClient.OnReceiveMessageListener getMessageListener() {
        return messageListener;
    }

    public static InfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }

    /* JS 里的会话类型名就是 ConversationType 的名字, 如 "PRIVATE", "GROUP"; 不认识的为 NONE */
    public static Conversation.ConversationType getConversationTypeByString(String type) {
        // Matching is exact and case-sensitive, so "private" or null falls through to NONE instead
        // of failing.
        for (Conversation.ConversationType t : Conversation.ConversationType.values()) {
            if (t.name().equals(type)) {
                return t;
            }
        }
        return Conversation.ConversationType.NONE;
    }

    public static String changeRCConversationTypeToString(Conversation.ConversationType type) {
        return type.name();
    }

    /* 消息摘要: 文本消息为文本, 其他消息为 "[objectName]", 没有消息为 "" */
    public static String getMessageDigest(Message message) {
        if (message == null) {
            return "";
        }
        if (message.getContent() instanceof TextMessage) {
            return ((TextMessage) message.getContent()).getContent();
        }
        return "[" + message.getObjectName() + "]";
    }

    public static WritableMap getMessageWritableMap(Message message) {
        WritableMap map = Arguments.createMap();
        // The map always has the same nine keys, so JS can read them without presence checks;
        // content holds the digest, not the full message body.
        map.putInt("messageId", message.getMessageId());
        map.putString("messageUId", message.getUId());
        map.putString("conversationType", changeRCConversationTypeToString(message.getConversationType()));
        map.putString("targetId", message.getTargetId());
        map.putString("senderUserId", message.getSenderUserId());
        // long 型时间和 getConversationList 一样以字符串传给 JS
        map.putString("sentTime", String.valueOf(message.getSentTime()));
        map.putString("receivedTime", String.valueOf(message.getReceivedTime()));
        map.putString("objectName", message.getObjectName());
        map.putString("content", getMessageDigest(message));
        return map;
    }
}
