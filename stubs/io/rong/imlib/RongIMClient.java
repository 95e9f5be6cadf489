// Stand-in for the RongCloud IM library client (io.rong.imlib.RongIMClient). There is no IM server: the
// client keeps the app key, the connected user, conversations, messages and quiet hours in memory, and
// messages come in through deliver(), as the server would push them to a connected client.
// A token is "<userId>@<appKey>": it connects that user to the app it was issued for.
package io.rong.imlib;

import android.content.Context;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RongIMClient {

    public enum ErrorCode {
        NOT_INIT(30001, "the client is not initialised"),
        PARAMETER_ERROR(30002, "parameter error");

        private final int value;
        private final String message;

        ErrorCode(int value, String message) {
            this.value = value;
            this.message = message;
        }

        public int getValue() {
            return value;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Every callback in this stub runs synchronously inside the call that takes it, whereas the
     * library hands its results back asynchronously on the main thread.
     */
    public static abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public static abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(ErrorCode errorCode);
    }

    public static abstract class GetNotificationQuietHoursCallback {
        public abstract void onSuccess(String startTime, int spanMinutes);

        public abstract void onError(ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }

    private static RongIMClient sInstance;
    private final String appKey;
    private String userId;
    private OnReceiveMessageListener receiveListener;
    private final List<Conversation> conversations = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private int lastMessageId = 0;
    private String quietStartTime = "";
    private int quietSpanMinutes = 0;

    private RongIMClient(String appKey) {
        this.appKey = appKey;
    }

    /**
     * The context is ignored in this stub, while the library's init needs it; a second call here
     * replaces the client and with it all stored conversations, messages and quiet hours.
     */
    public static RongIMClient init(Context context, String appKey) {
        sInstance = new RongIMClient(appKey);
        return sInstance;
    }

    public static RongIMClient getInstance() {
        return sInstance;
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        sInstance.receiveListener = listener;
    }

    public static void connect(String token, ConnectCallback callback) {
        if (sInstance == null) {
            callback.onError(ErrorCode.NOT_INIT);
            return;
        }
        // The token is checked here against the app key, without a server; the library sends it to
        // the server, which decides whether it is incorrect.
        int at = token.lastIndexOf('@');
        if (at <= 0 || !token.substring(at + 1).equals(sInstance.appKey)) {
            callback.onTokenIncorrect();
            return;
        }
        sInstance.userId = token.substring(0, at);
        callback.onSuccess(sInstance.userId);
    }

    public void disconnect() {
        userId = null;
    }

    /**
     * The server's push: a message reaches the connected client, is stored with a new message id,
     * counted unread in its conversation and handed to the receive listener. False when no user is
     * connected (nothing reaches the client then).
     */
    public synchronized boolean deliver(Message message) {
        if (userId == null) {
            return false;
        }
        message.setMessageId(++lastMessageId);
        if (message.getUId() == null) {
            message.setUId(UUID.randomUUID().toString());
        }
        message.setReceivedTime(System.currentTimeMillis());
        messages.add(message);
        Conversation conversation = openConversation(message.getConversationType(), message.getTargetId(), null);
        conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
        conversation.setLatestMessage(message);
        conversations.remove(conversation);
        conversations.add(0, conversation);
        if (receiveListener != null) {
            receiveListener.onReceived(message, 0);
        }
        return true;
    }

    /** The conversation with this type and target, added to the list when it isn't there. */
    public synchronized Conversation openConversation(Conversation.ConversationType type, String targetId, String title) {
        Conversation conversation = find(type, targetId);
        if (conversation == null) {
            conversation = new Conversation(type, targetId, title);
            conversations.add(0, conversation);
        }
        return conversation;
    }

    private Conversation find(Conversation.ConversationType type, String targetId) {
        for (Conversation c : conversations) {
            if (c.getConversationType() == type && c.getTargetId().equals(targetId)) {
                return c;
            }
        }
        return null;
    }

    public synchronized void getConversationList(ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        List<Conversation> result = new ArrayList<>();
        for (Conversation c : conversations) {
            if (Arrays.asList(types).contains(c.getConversationType())) {
                result.add(c);
            }
        }
        callback.onSuccess(result);
    }

    public synchronized void removeConversation(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        callback.onSuccess(conversations.remove(find(type, targetId)));
    }

    public synchronized void clearMessages(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        boolean removed = false;
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (m.getConversationType() == type && m.getTargetId().equals(targetId)) {
                messages.remove(i);
                removed = true;
            }
        }
        Conversation conversation = find(type, targetId);
        if (conversation != null) {
            conversation.setLatestMessage(null);
            conversation.setUnreadMessageCount(0);
        }
        callback.onSuccess(removed);
    }

    public synchronized void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, ResultCallback<Boolean> callback) {
        Conversation conversation = find(type, targetId);
        if (conversation != null) {
            conversation.setUnreadMessageCount(0);
        }
        callback.onSuccess(conversation != null);
    }

    public synchronized void getMessage(int messageId, ResultCallback<Message> callback) {
        Message found = null;
        for (Message m : messages) {
            if (m.getMessageId() == messageId) {
                found = m;
            }
        }
        callback.onSuccess(found);
    }

    public synchronized void getMessageByUid(String uId, ResultCallback<Message> callback) {
        Message found = null;
        for (Message m : messages) {
            if (m.getUId().equals(uId)) {
                found = m;
            }
        }
        callback.onSuccess(found);
    }

    /** Up to count messages of the conversation, the latest first. */
    public synchronized void getLatestMessages(Conversation.ConversationType type, String targetId, int count, ResultCallback<List<Message>> callback) {
        List<Message> result = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && result.size() < count; i--) {
            Message m = messages.get(i);
            if (m.getConversationType() == type && m.getTargetId().equals(targetId)) {
                result.add(m);
            }
        }
        callback.onSuccess(result);
    }

    public synchronized void setNotificationQuietHours(String startTime, int spanMinutes, OperationCallback callback) {
        if (startTime == null || !startTime.matches("([01]\\d|2[0-3]):[0-5]\\d:[0-5]\\d")
                || spanMinutes <= 0 || spanMinutes >= 1440) {
            callback.onError(ErrorCode.PARAMETER_ERROR);
            return;
        }
        quietStartTime = startTime;
        quietSpanMinutes = spanMinutes;
        callback.onSuccess();
    }

    public synchronized void removeNotificationQuietHours(OperationCallback callback) {
        quietStartTime = "";
        quietSpanMinutes = 0;
        callback.onSuccess();
    }

    public synchronized void getNotificationQuietHours(GetNotificationQuietHoursCallback callback) {
        callback.onSuccess(quietStartTime, quietSpanMinutes);
    }
}
