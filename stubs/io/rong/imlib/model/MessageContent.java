// Stand-in for the RongCloud IM SDK's io.rong.imlib.model.MessageContent: the body of a message, which may
// carry its sender's user info.
package io.rong.imlib.model;

public abstract class MessageContent {
    private UserInfo userInfo;

    /** The name the message type travels under, e.g. "RC:TxtMsg". */
    public abstract String getObjectName();

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }
}
