// Stand-in for the Xiaomi account SDK's XiaomiOAuthResults (sign-in service): what a finished sign-in hands back,
// filled by the stand-in XiaomiOAuthorize.
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {

    int errorCode;
    String errorMessage;
    String accessToken;
    String code;
    String expiresIn;
    String tokenType;
    String macKey;
    String macAlgorithm;
    String state;

    public boolean hasError() {
        return errorCode != 0 || errorMessage != null;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getCode() {
        return code;
    }

    public String getExpiresIn() {
        return expiresIn;
    }

    public String getTokenType() {
        return tokenType;
    }

    public String getMacKey() {
        return macKey;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    public String getState() {
        return state;
    }
}
