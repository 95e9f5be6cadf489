// Stand-in for the RongCloud IM kit (io.rong.imkit.RongIM): the UI layer over RongIMClient. It keeps the
// listeners and info providers, a cache of user and group info, opens the kit's conversation screen and asks
// the providers, on a worker thread, for the info of a conversation's target that it lacks.
package io.rong.imkit;

import android.content.Context;
import android.content.Intent;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RongIM {

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public interface GroupInfoProvider {
        Group getGroupInfo(String groupId);
    }

    public interface ConversationBehaviorListener {
        /** True when the listener handled the click, false to let the kit handle it. */
        boolean onMessageClick(Context context, Message message);
    }

    private static RongIM sInstance;
    private final RongIMClient client;
    private ConversationBehaviorListener behaviorListener;
    private RongIMClient.OnReceiveMessageListener receiveListener;
    private UserInfoProvider userInfoProvider;
    private boolean cacheUserInfo;
    private GroupInfoProvider groupInfoProvider;
    private boolean cacheGroupInfo;
    private boolean messageAttachedUserInfo;
    private final Map<String, UserInfo> users = new ConcurrentHashMap<>();
    private final Map<String, Group> groups = new ConcurrentHashMap<>();

    private RongIM(RongIMClient client) {
        this.client = client;
    }

    public static void init(Context context, String appKey) {
        sInstance = new RongIM(RongIMClient.init(context, appKey));
        RongIMClient.setOnReceiveMessageListener(new RongIMClient.OnReceiveMessageListener() {
            @Override
            public boolean onReceived(Message message, int left) {
                return sInstance.onReceived(message, left);
            }
        });
    }

    public static RongIM getInstance() {
        return sInstance;
    }

    public RongIMClient getRongIMClient() {
        return client;
    }

    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        RongIMClient.connect(token, callback);
    }

    public void logout() {
        client.disconnect();
    }

    public static void setConversationBehaviorListener(ConversationBehaviorListener listener) {
        // The listener is stored here but never called, since the conversation screen shown here
        // lists no messages. In the RongCloud kit it is asked on each message click.
        sInstance.behaviorListener = listener;
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        sInstance.receiveListener = listener;
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        sInstance.userInfoProvider = provider;
        sInstance.cacheUserInfo = isCacheUserInfo;
    }

    public static void setGroupInfoProvider(GroupInfoProvider provider, boolean isCacheGroupInfo) {
        sInstance.groupInfoProvider = provider;
        sInstance.cacheGroupInfo = isCacheGroupInfo;
    }

    /** With attached user info on, the sender's info that a received message carries refreshes the cache. */
    public void setMessageAttachedUserInfo(boolean state) {
        messageAttachedUserInfo = state;
    }

    private boolean onReceived(Message message, int left) {
        if (messageAttachedUserInfo && message.getContent() != null && message.getContent().getUserInfo() != null) {
            refreshUserInfoCache(message.getContent().getUserInfo());
        }
        return receiveListener != null && receiveListener.onReceived(message, left);
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        refreshUserInfoCache(userInfo);
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        users.put(userInfo.getUserId(), userInfo);
    }

    public void refreshGroupInfoCache(Group group) {
        groups.put(group.getId(), group);
    }

    public void startConversation(Context context, final Conversation.ConversationType type, final String targetId, String title) {
        context.startActivity(new Intent(context, ConversationActivity.class)
                .putExtra("conversationType", type.name())
                .putExtra("targetId", targetId)
                .putExtra("title", title));
        client.openConversation(type, targetId, title);
        if (type != Conversation.ConversationType.PRIVATE && type != Conversation.ConversationType.GROUP
                || users.containsKey(targetId) && type == Conversation.ConversationType.PRIVATE
                || groups.containsKey(targetId) && type == Conversation.ConversationType.GROUP) {
            return;
        }
        // The providers are asked only here, once per opened private or group conversation whose
        // target is not cached. The RongCloud kit asks them whenever it must show a user or group
        // that its cache lacks.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (type == Conversation.ConversationType.GROUP) {
                    Group group = groupInfoProvider == null ? null : groupInfoProvider.getGroupInfo(targetId);
                    if (group != null && cacheGroupInfo) {
                        refreshGroupInfoCache(group);
                    }
                } else {
                    UserInfo user = userInfoProvider == null ? null : userInfoProvider.getUserInfo(targetId);
                    if (user != null && cacheUserInfo) {
                        refreshUserInfoCache(user);
                    }
                }
            }
        }, "RongIM-worker").start();
    }

    /** The client's list, each title set to the name the cache holds for the target. */
    public void getConversationList(final RongIMClient.ResultCallback<List<Conversation>> callback, Conversation.ConversationType... types) {
        client.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversations) {
                for (Conversation c : conversations) {
                    Group group = c.getConversationType() == Conversation.ConversationType.GROUP ? groups.get(c.getTargetId()) : null;
                    UserInfo user = c.getConversationType() == Conversation.ConversationType.PRIVATE ? users.get(c.getTargetId()) : null;
                    if (group != null || user != null) {
                        c.setConversationTitle(group != null ? group.getName() : user.getName());
                    }
                }
                callback.onSuccess(conversations);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.onError(errorCode);
            }
        }, types);
    }

    public void removeConversation(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        client.removeConversation(type, targetId, callback);
    }

    public void clearMessages(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        client.clearMessages(type, targetId, callback);
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId, RongIMClient.ResultCallback<Boolean> callback) {
        client.clearMessagesUnreadStatus(type, targetId, callback);
    }
}
