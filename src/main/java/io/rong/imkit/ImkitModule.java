/*
 * Bridges JavaScript calls from React Native, exposed as "RongCloudAPI", to the RongIM and
 * RongIMClient messaging SDK. Most bridged methods follow the same path: check hasInit, validate
 * the fields of the ReadableMap, call the SDK, then report through the Callback with a status
 * string first ("succeed", "fail", "error" plus a numeric code, or "tokenError"). The host must
 * call the static initRongCloud from its Application before JavaScript calls
 * initRongCloudWithAppKey, which sets hasInit and installs the ImKitHelper listeners and
 * providers. User and group info goes round trip: emitGetUserInfoEvent or emitGetGroupInfoEvent
 * sends a lockIdentifier to JavaScript, and setUserInfo or setGroupInfo hands the reply back to
 * ImKitHelper under that same identifier. The quiet-hours methods report through an errCode/errMsg
 * map instead of status strings.
 */
package io.rong.imkit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.UserInfo;

import java.util.List;

public class ImkitModule extends ReactContextBaseJavaModule {

    /**
     * Assigned in the constructor, so it holds the most recently built module; being static and
     * package-visible, code in this package can reach the emit methods through it.
     */
    static ImkitModule _instance = null;
    /**
     * Instance state set only by initRongCloudWithAppKey and never cleared in this class, not even
     * by logout; a newly built module starts at false even though the SDK listeners installed
     * earlier stay in place.
     */
    private boolean hasInit = false;
    /**
     * Every status-string callback passes one of these four values as its first argument; the
     * "error" case always adds the SDK error code as a second argument.
     */
    private static final String RESULT_SUCCEED = "succeed";
    private static final String RESULT_FAIL = "fail";
    private static final String RESULT_ERROR = "error";
    private static final String RESULT_TOKENERROR = "tokenError";
    private static Activity _conversationActivity = null;
    /**
     * Filled by onActivityCreate; when set, getCurActivity returns it in place of React's current
     * activity.
     */
    private static Activity curActivity = null;
    /**
     * Static so the static connect() can reuse the token that loginRongCloud last stored.
     */
    private static String token = null;

    public ImkitModule(ReactApplicationContext reactContext) {
        super(reactContext);

        _instance = this;
    }

    /**
     * Falls back to React's current activity, which can be null when no activity is attached, so
     * every caller checks for null before using the result.
     */
    public Activity getCurActivity() {
        if (curActivity != null) {
            return curActivity;
        }
        return getCurrentActivity();
    }

    @Override
    public String getName() {
        // JavaScript looks this module up by this name, so changing it breaks every call made from
        // the JS side.
        return "RongCloudAPI";
    }

    /**
     * Scans the running app processes for the entry whose pid equals this process's pid; if no
     * entry matches, the result is null.
     */
    public static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String processName = null;
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
                break;
            }
        }
        return processName;
    }

    /* 初始化RongCloud, 在application 里面调用 */

    public static void initRongCloud(Application application, String appKeyType) {
        if (application == null || TextUtils.isEmpty(appKeyType)) {
            return;
        }

        // This empty default never reaches RongIM.init, because every branch that does not assign
        // a key returns first.
        String appKey = "";

        if (appKeyType.equals("testing")) {
            appKey = "YOUR_TESTING_APP_KEY";
        } else if (appKeyType.equals("production")) {
            appKey = "YOUR_PRODUCTION_APP_KEY";
        } else {
            return;
        }
        RongIM.init(application, appKey);
    }

    /* 初始化RongCloud */

    @ReactMethod
    public void initRongCloudWithAppKey(ReadableMap data, Callback callback) {
        // A repeated call reports success without installing the listeners a second time.
        if (hasInit) {
            Log.w("ImkitModule", "have been initialized!");
            callback.invoke(RESULT_SUCCEED);
            return;
        }
        if (data == null || !data.hasKey("appKeyType")
                || !data.getType("appKeyType").equals(ReadableType.String)) {
            Log.w("ImkitModule", "fail to init initRongCloudWithAppKey");
            callback.invoke(RESULT_FAIL);
            return;
        }

        // Set before the SDK setup; none of the calls that follow report failure, so the callback
        // always ends with "succeed" once this flag is set.
        hasInit = true;

        // Makes the sender's user info travel with outgoing messages;
        // setEnableMessageAttachUserInfo can change this later.
        RongIM.getInstance().setMessageAttachedUserInfo(true);
        /* 默认 Message Listener, 这里的回调是所有的conversation 都能获取到*/
        RongIM.setConversationBehaviorListener(ImKitHelper.getConversationBehaviorListener());
        RongIM.setOnReceiveMessageListener(ImKitHelper.getMessageListener());

        // 设置用户信息提供者及是否获取用户信息
        // TODO 如何不问原生要用户信息了？
        RongIM.setUserInfoProvider(ImKitHelper.getUserInfoProvider(), true);
        // The same helper object is passed as the group info provider, so what
        // ImKitHelper.getUserInfoProvider() returns must implement both provider interfaces for
        // this to compile.
        RongIM.setGroupInfoProvider(ImKitHelper.getUserInfoProvider(), true);

        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setUserInfo(ReadableMap data, int lockIdentifier) {
        Log.d("ImkitModule", "setUserInfo");
        String userId = "";
        String userName = "";
        String avatar = "";


        if (isKeyValid(data, "userId")) {
            userId = data.getString("userId");
        } else {
            Log.d("ImkitModule", "setUserInfo,groupId not found");
            return;
        }

        if (isKeyValid(data, "userName")) {
            userName = data.getString("userName");
        }

        if (isKeyValid(data, "avatar")) {
            avatar = data.getString("avatar");
        }

        Log.d("ImkitModule", "setGroupInfo,userId:" + userId + " userName:" + userName + " avatar:" + avatar);
        // ImKitHelper matches this reply to the pending request by lockIdentifier.
        ImKitHelper.setUserInfo(lockIdentifier, userId, userName, avatar);
    }

    @ReactMethod
    public void setGroupInfo(ReadableMap data, int lockIdentifier) {
        String groupId = "";
        String groupName = "";
        String avatar = "";


        if (isKeyValid(data, "groupId")) {
            groupId = data.getString("groupId");
        } else {
            Log.d("ImkitModule", "setGroupInfo,groupId not found");
            return;
        }

        if (isKeyValid(data, "groupName")) {
            groupName = data.getString("groupName");
        }

        if (isKeyValid(data, "avatar")) {
            avatar = data.getString("avatar");
        }

        Log.d("ImkitModule", "setGroupInfo,groupId:" + groupId + " groupName:" + groupName + " avatar:" + avatar);
        ImKitHelper.setGroupInfo(lockIdentifier, groupId, groupName, avatar);
    }

    /* logout */
    @ReactMethod
    public void logout(ReadableMap data, Callback callback) {
        if (!hasInit) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIM.getInstance().logout();
        callback.invoke(RESULT_SUCCEED);
    }

    /* disconnect */
    @ReactMethod
    public void disconnect(ReadableMap data, Callback callback) {
        if (!hasInit) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIMClient.getInstance().disconnect();
        callback.invoke(RESULT_SUCCEED);
    }

    /* 重连 */
    public static void connect() {
        if (token == null || token.isEmpty()) {
            return;
        }

        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String s) {

            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {

            }

            @Override
            public void onTokenIncorrect() {

            }
        });
    }

    /**
     * Static variant with no hasInit check, callable from code that holds no module instance.
     */
    public static void disconnect() {
        RongIMClient.getInstance().disconnect();
    }

    /* login Rong Cloud*/
    @ReactMethod
    public void loginRongCloud(ReadableMap data, final Callback callback) {
        if (!hasInit || data == null || !data.hasKey("token")
                || !data.getType("token").equals(ReadableType.String)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        // The token is stored before the emptiness check, so an empty token still replaces the
        // previous one and turns the static connect() into a no-op.
        this.token = data.getString("token");

        if (this.token.isEmpty()) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        // Success passes "succeed" plus the string the SDK gives onSuccess; an SDK error passes
        // "error" plus its numeric code; a rejected token passes only "tokenError".
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onSuccess(String s) {
                callback.invoke(RESULT_SUCCEED, s);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(RESULT_ERROR, errorCode.getValue());
            }

            @Override
            public void onTokenIncorrect() {
                callback.invoke(RESULT_TOKENERROR);
            }
        });
    }

    /* Set Current userInfo */
    @ReactMethod
    public void setCurrentUserInfo(ReadableMap data, Callback callback) {
        if (hasInit == false || data == null || !data.hasKey("userId")
                || !data.getType("userId").equals(ReadableType.String)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String userId = data.getString("userId");

        if (userId.isEmpty()) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String name = "";
        String portraitUri = "";

        if (data.hasKey("name") && data.getType("name").equals(ReadableType.String)) {
            name = data.getString("name");
        }

        if (data.hasKey("portraitUri") && data.getType("portraitUri").equals(ReadableType.String)) {
            portraitUri = data.getString("portraitUri");
        }

        UserInfo userInfo = new UserInfo(userId, name, Uri.parse(portraitUri));
        RongIM rongIM = RongIM.getInstance();
        if (rongIM != null) {
            rongIM.setCurrentUserInfo(userInfo);
            callback.invoke(RESULT_SUCCEED);
        } else {
            callback.invoke(RESULT_FAIL);
        }
    }

    /* Go to conversation view */
    @ReactMethod
    public void gotoConversationView(ReadableMap data, Callback callback) {
        if (hasInit == false
                || data == null
                || !data.hasKey("conversationType")
                || !data.getType("conversationType").equals(ReadableType.String)
                || !data.hasKey("targetId")
                || !data.getType("targetId").equals(ReadableType.String)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String conversationType = data.getString("conversationType");
        String targetId = data.getString("targetId");
        String title = isKeyValid(data, "title") ? data.getString("title") : "";
        Activity activity = getCurActivity();
        final RongIM rongIM = RongIM.getInstance();

        if (targetId.isEmpty() || conversationType.isEmpty() || activity == null || rongIM == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        final Conversation.ConversationType cType = ImKitHelper.getConversationTypeByString(conversationType);

        if (cType == Conversation.ConversationType.NONE) {
            callback.invoke(RESULT_FAIL);
            return;
        }
        // activity.runOnUiThread 必须啊
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rongIM.startConversation(activity, cType, targetId, title);
            }
        });
    }

    /**
     * 清空某个会话的所有聊天记录
     *
     * @param data     含会话类型 conversationType 和会话 Id targetId
     * @param callback 清除结果的回调
     */
    @ReactMethod
    public void clearMessages(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || data == null
                || !data.hasKey("conversationType")
                || !data.getType("conversationType").equals(ReadableType.String)
                || !data.hasKey("targetId")
                || !data.getType("targetId").equals(ReadableType.String)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String conversationType = data.getString("conversationType");
        String targetId = data.getString("targetId");
        RongIM rongIM = RongIM.getInstance();

        if (targetId.isEmpty() || conversationType.isEmpty() || rongIM == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        Conversation.ConversationType cType = ImKitHelper.getConversationTypeByString(conversationType);
        if (cType.equals(Conversation.ConversationType.NONE)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        // The Boolean the SDK returns is dropped; success reports only "succeed".
        rongIM.clearMessages(cType, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callback.invoke(RESULT_SUCCEED);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(RESULT_ERROR, errorCode.getValue());
            }
        });
    }

    /**
     * 获取会话列表。
     *
     * @param callback 获取会话列表的回调
     */
    @ReactMethod
    public void getConversationList(ReadableMap data, final Callback callback) {
        if (hasInit == false) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIM rongIM = RongIM.getInstance();

        if (rongIM == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        rongIM.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> conversationList) {
                WritableArray conversations = Arguments.createArray();
                // A null list from the SDK still reports "succeed" with an empty array.
                if (conversationList != null) {
                    for (int i = 0; i < conversationList.size(); i++) {
                        Conversation rcConversation = conversationList.get(i);
                        WritableMap conversation = Arguments.createMap();
                        conversation.putString("conversationType", ImKitHelper.changeRCConversationTypeToString(rcConversation.getConversationType()));
                        conversation.putString("targetId", rcConversation.getTargetId());
                        conversation.putString("conversationTitle", rcConversation.getConversationTitle());
                        conversation.putString("unreadMessageCount", String.valueOf(rcConversation.getUnreadMessageCount()));
                        conversation.putString("receivedTime", String.valueOf(rcConversation.getReceivedTime()));
                        conversation.putString("sentTime", String.valueOf(rcConversation.getSentTime()));
                        // The digest text is built by ImKitHelper from the conversation's latest
                        // message.
                        conversation.putString("conversationDigest", ImKitHelper.getMessageDigest(rcConversation.getLatestMessage()));

                        conversations.pushMap(conversation);
                    }
                }
                callback.invoke(RESULT_SUCCEED, conversations);
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                callback.invoke(RESULT_ERROR, e.getValue());
            }
        }, Conversation.ConversationType.PRIVATE,
                Conversation.ConversationType.DISCUSSION,
                Conversation.ConversationType.GROUP,
                Conversation.ConversationType.CHATROOM,
                Conversation.ConversationType.CUSTOMER_SERVICE,
                Conversation.ConversationType.SYSTEM,
                Conversation.ConversationType.APP_PUBLIC_SERVICE,
                Conversation.ConversationType.PUBLIC_SERVICE,
                Conversation.ConversationType.PUSH_SERVICE);
    }

    /**
     * 移除会话
     *
     * @param data     含会话类型 conversationType 和会话 Id targetId
     * @param callback 移除结果的回调
     */
    @ReactMethod
    public void removeConversation(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || data == null
                || !data.hasKey("conversationType")
                || !data.getType("conversationType").equals(ReadableType.String)
                || !data.hasKey("targetId")
                || !data.getType("targetId").equals(ReadableType.String)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String conversationType = data.getString("conversationType");
        String targetId = data.getString("targetId");
        RongIM rongIM = RongIM.getInstance();

        if (targetId.isEmpty() || conversationType.isEmpty() || rongIM == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        Conversation.ConversationType cType = ImKitHelper.getConversationTypeByString(conversationType);
        if (cType.equals(Conversation.ConversationType.NONE)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        rongIM.removeConversation(cType, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                callback.invoke(RESULT_SUCCEED);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(RESULT_ERROR, errorCode.getValue());
            }
        });
    }

    /**
     * 清空某一会话的所有未读消息数。
     *
     * @param data     含会话类型 conversationType 和会话 Id targetId
     * @param callback 清除结果的回调
     */
    @ReactMethod
    public void clearMessagesUnreadStatus(ReadableMap data, final Callback callback) {
        // Here the type string is resolved before the client is checked. An empty targetId is
        // already rejected by isKeyValid.
        if (hasInit == false
                || data == null
                || !isKeyValid(data, "conversationType")
                || !isKeyValid(data, "targetId")) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String conversationType = data.getString("conversationType");
        Conversation.ConversationType cType = ImKitHelper.getConversationTypeByString(conversationType);
        if (cType == Conversation.ConversationType.NONE) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIM rongIM = RongIM.getInstance();
        if (rongIM == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String targetId = data.getString("targetId");
        rongIM.clearMessagesUnreadStatus(cType, targetId, new RongIMClient.ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean aBoolean) {
                // Unlike clearMessages, the SDK's Boolean result is passed to JavaScript as the
                // second argument.
                callback.invoke(RESULT_SUCCEED, aBoolean);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(RESULT_ERROR, errorCode.getValue());
            }
        });
    }

    /**
     * 通过 UId 获取消息。
     *
     * @param data     含消息 UId messageUId
     * @param callback 获取消息的回调。
     */
    @ReactMethod
    public void getMessageByUId(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || data == null
                || !isKeyValid(data, "messageUId")) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIMClient rongIMC = RongIMClient.getInstance();
        if (rongIMC == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String messageUId = data.getString("messageUId");
        rongIMC.getMessageByUid(messageUId, new RongIMClient.ResultCallback() {
            @Override
            public void onSuccess(Object o) {
                // An exact class match is required, so null or any other object reports "fail"
                // rather than "error".
                if (o != null && o.getClass().equals(Message.class)) {
                    Message message = (Message) o;
                    callback.invoke(RESULT_SUCCEED, ImKitHelper.getMessageWritableMap(message));
                } else {
                    callback.invoke(RESULT_FAIL);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(RESULT_ERROR, errorCode.getValue());
            }
        });
    }

    /**
     * 获取消息。
     *
     * @param data     含 int 型字段 messageId，每条消息的唯一标识，由 SDK 定义。
     * @param callback 获取消息的回调。
     */
    @ReactMethod
    public void getMessage(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || data == null
                || !data.hasKey("messageId")
                || !data.getType("messageId").equals(ReadableType.Number)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIMClient rongIMC = RongIMClient.getInstance();
        if (rongIMC == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        int messageId = data.getInt("messageId");
        rongIMC.getMessage(messageId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                // A null message, meaning no stored message has that id, reports "fail", keeping
                // "error" for SDK errors.
                if (message == null) {
                    callback.invoke(RESULT_FAIL);
                } else {
                    WritableMap messageData = ImKitHelper.getMessageWritableMap(message);
                    callback.invoke(RESULT_SUCCEED, messageData);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode e) {
                callback.invoke(RESULT_ERROR, e.getValue());
            }
        });
    }

    /**
     * 获取本地历史消息。
     *
     * @param data     含会话类型 conversationType、目标 Id targetId 和消息数量 count
     * @param callback 获取消息的回调。
     */
    @ReactMethod
    public void getLatestMessages(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || !isKeyValid(data, "conversationType")
                || !isKeyValid(data, "targetId")
                || !data.hasKey("count")
                || !data.getType("count").equals(ReadableType.Number)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIMClient rongIMC = RongIMClient.getInstance();
        if (rongIMC == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        int count = data.getInt("count");
        // The mapped type is used as it is, with no NONE check here, unlike the other
        // conversation-type methods.
        Conversation.ConversationType cType = ImKitHelper.getConversationTypeByString(data.getString("conversationType"));

        rongIMC.getLatestMessages(cType, data.getString("targetId"), count, new RongIMClient.ResultCallback<List<Message>>() {
            @Override
            public void onSuccess(List<Message> messages) {
                WritableArray result = Arguments.createArray();
                if (messages != null) {
                    // Messages keep the order the SDK returned them in, each converted by
                    // ImKitHelper.getMessageWritableMap.
                    for (int i = 0; i < messages.size(); i++) {
                        Message rcMessage = messages.get(i);
                        WritableMap message = ImKitHelper.getMessageWritableMap(rcMessage);
                        result.pushMap(message);
                    }
                }

                callback.invoke(RESULT_SUCCEED, result);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(RESULT_ERROR, errorCode.getValue());
            }
        });
    }

    @ReactMethod
    public void getMessageSendTime(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || data == null
                || !data.hasKey("messageId")
                || !data.getType("messageId").equals(ReadableType.Number)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        RongIMClient rongIMC = RongIMClient.getInstance();
        if (rongIMC == null) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        int messageId = data.getInt("messageId");
        rongIMC.getMessage(messageId, new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message message) {
                if (message != null) {
                    // The long is passed as a double because bridge callbacks carry numbers as
                    // doubles; a millisecond timestamp is below 2^53, so it converts exactly.
                    callback.invoke(RESULT_SUCCEED, (double) message.getSentTime());
                } else {
                    callback.invoke(RESULT_FAIL);
                }
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                callback.invoke(RESULT_ERROR, errorCode.getValue());
            }
        });
    }

    @ReactMethod
    public void setPortraitImageViewCornerRadius(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setGobalMessagePortraitSize(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setGlobalMessageAvatarStyle(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setGlobalConversationPortraitSize(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setGlobalConversationAvatarStyle(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setEnableTypingStatus(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setDisableMessageAlertSound(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void setNotificationQuietHours(ReadableMap data, final Callback callback) {
        final String startTime = data.getString("startTime");
        final int spanMinutes = (int) data.getDouble("spanMinutes");

        RongIMClient.OperationCallback ocb = new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                // On success, the values that were sent are echoed back beside errCode 0.
                WritableMap args = createArgsWithError(null);
                args.putString("startTime", startTime);
                args.putInt("spanMinutes",spanMinutes);
                callback.invoke(args);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                WritableMap args = createArgsWithError(errorCode);
                callback.invoke(args);
            }
        };

        RongIM.getInstance().getRongIMClient().setNotificationQuietHours(startTime, spanMinutes, ocb);
    }

    @ReactMethod
    public void removeNotificationQuietHours(final Callback callback) {
        RongIM.getInstance().getRongIMClient().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
            @Override
            public void onSuccess() {
                WritableMap args = createArgsWithError(null);
                callback.invoke(args);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                WritableMap args = createArgsWithError(errorCode);
                callback.invoke(args);
            }
        });
    }

    @ReactMethod
    public void getNotificationQuietHours(final Callback callback) {
        RongIM.getInstance().getRongIMClient().getNotificationQuietHours(new RongIMClient.GetNotificationQuietHoursCallback() {
            @Override
            public void onSuccess(String startTime, int spanMinutes) {
                WritableMap args = createArgsWithError(null);
                args.putString("startTime", startTime);
                args.putInt("spanMinutes", spanMinutes);
                callback.invoke(args);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                WritableMap args = createArgsWithError(errorCode);
                callback.invoke(args);
            }
        });
    }

    /**
     * Builds the result map used by the quiet-hours methods: null means success and yields errCode
     * 0 with "success!", otherwise the SDK error's value and message are copied in.
     */
    WritableMap createArgsWithError(RongIMClient.ErrorCode errorCode) {
        WritableMap ret = Arguments.createMap();
        if (errorCode != null) {
            ret.putInt("errCode", errorCode.getValue());
            ret.putString("errMsg", errorCode.getMessage());
        }
        else {
            ret.putInt("errCode", 0);
            ret.putString("errMsg", "success!");
        }
        return ret;
    }
    @ReactMethod
    public void setDisableMessageNotificaiton(ReadableMap data, final Callback callback) {
        if (data.hasKey("bDisableMessageNotificaiton") &&
                data.getType("bDisableMessageNotificaiton") == ReadableType.Boolean) {
            boolean bDisableMessageNotificaiton = data.getBoolean("bDisableMessageNotificaiton");
            // true installs a quiet-hours window over the whole day. false removes quiet hours
            // altogether, which also clears any window set through setNotificationQuietHours.
            if (bDisableMessageNotificaiton) {
                // quiet for 1439 minutes (the longest span the SDK takes) starting at 00:00:00
                RongIMClient.getInstance().setNotificationQuietHours("00:00:00", 1439, new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        callback.invoke(RESULT_SUCCEED);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        callback.invoke(RESULT_FAIL);
                    }
                });
            }
            else {
                RongIMClient.getInstance().removeNotificationQuietHours(new RongIMClient.OperationCallback() {
                    @Override
                    public void onSuccess() {
                        callback.invoke(RESULT_SUCCEED);
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        callback.invoke(RESULT_FAIL);
                    }
                });
            }
        }
    }

    @ReactMethod
    public void setEnableMessageAttachUserInfo(ReadableMap data, final Callback callback) {
        RongIM rongIM = RongIM.getInstance();

        if (hasInit == false
                || rongIM == null
                || !data.hasKey("bEnableMessageAttachUserInfo")
                || !data.getType("bEnableMessageAttachUserInfo").equals(ReadableType.Boolean)) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        rongIM.setMessageAttachedUserInfo(data.getBoolean("bEnableMessageAttachUserInfo"));
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void clearGroupInfoCache(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void clearUserInfoCache(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    @ReactMethod
    public void refreshGroupInfoCache(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || data == null
                || !isKeyValid(data, "groupId")) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String groupId = data.getString("groupId");
        String groupName = isKeyValid(data, "groupName") ? data.getString("groupName") : "";
        Uri portraitUri = isKeyValid(data, "portraitUri") ? Uri.parse(data.getString("portraitUri")) : Uri.parse("");

        Group group = new Group(groupId, groupName, portraitUri);

        RongIM rongIM = RongIM.getInstance();
        if (rongIM == null) {
            callback.invoke(RESULT_FAIL);
        } else {
            rongIM.refreshGroupInfoCache(group);
            callback.invoke(RESULT_SUCCEED);
        }
    }

    @ReactMethod
    public void refreshUserInfoCache(ReadableMap data, final Callback callback) {
        if (hasInit == false
                || data == null
                || !isKeyValid(data, "userId")) {
            callback.invoke(RESULT_FAIL);
            return;
        }

        String userId = data.getString("userId");
        String name = isKeyValid(data, "name") ? data.getString("name") : "";
        Uri portraitUri = isKeyValid(data, "portraitUri") ? Uri.parse(data.getString("portraitUri")) : Uri.parse("");

        UserInfo userInfo = new UserInfo(userId, name, portraitUri);

        RongIM rongIM = RongIM.getInstance();
        if (rongIM == null) {
            callback.invoke(RESULT_FAIL);
        } else {
            rongIM.refreshUserInfoCache(userInfo);
            callback.invoke(RESULT_SUCCEED);
        }
    }

    @ReactMethod
    public void gotoConversationListView(ReadableMap data, final Callback callback) {
        // 未实现，直接返回成功
        callback.invoke(RESULT_SUCCEED);
    }

    /**
     * True only for a key that is present, typed as a string and non-empty; the && chain keeps
     * getType and getString from running on a null map or a missing key. For example, {userId: 5}
     * and {userId: ""} both return false.
     */
    private static boolean isKeyValid(ReadableMap data, String key) {
        return data != null && data.hasKey(key)
                && data.getType(key) == ReadableType.String
                && data.getString(key).isEmpty() == false;
    }

    /**
     * Emits getRCUserInfoWithUserId on the UI thread through RCTNativeAppEventEmitter. With no
     * activity the event is dropped, so JavaScript never replies and setUserInfo is never called
     * for this lockIdentifier.
     */
    public void emitGetUserInfoEvent(final String userId, final int lockIdentifier) {
        Activity activity = getCurActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WritableMap args = Arguments.createMap();
                    args.putString("userId", userId);
                    args.putInt("lockIdentifier", lockIdentifier);

                    getReactApplicationContext()
                            .getJSModule(RCTNativeAppEventEmitter.class)
                            .emit("getRCUserInfoWithUserId", args);
                }
            });
        }
    }

    /**
     * Group counterpart of emitGetUserInfoEvent, emitting getRCGroupInfoWithGroupId; it is dropped
     * in the same way when no activity is available.
     */
    public void emitGetGroupInfoEvent(final String groupId, final int lockIdentifier) {
        Activity activity = getCurActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WritableMap args = Arguments.createMap();
                    args.putString("groupId", groupId);
                    args.putInt("lockIdentifier", lockIdentifier);

                    getReactApplicationContext()
                            .getJSModule(RCTNativeAppEventEmitter.class)
                            .emit("getRCGroupInfoWithGroupId", args);
                }
            });
        }
    }

    /**
     * Stores the activity statically; from then on getCurActivity returns it until a later call
     * replaces it.
     */
    public static void onActivityCreate(Activity mainActivity) {
        curActivity = mainActivity;
    }
}
