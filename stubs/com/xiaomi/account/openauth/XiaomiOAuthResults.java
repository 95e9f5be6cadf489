// Stand-in for the Xiaomi account SDK's XiaomiOAuthResults (sign-in service): what a finished sign-in hands back.
package com.xiaomi.account.openauth;

public class XiaomiOAuthResults {

    private int errorCode;
    private String errorMessage;
    private String accessToken;
    private String code;
    private String expiresIn;
    private String tokenType;
    private String macKey;
    private String macAlgorithm;
    private String state;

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
