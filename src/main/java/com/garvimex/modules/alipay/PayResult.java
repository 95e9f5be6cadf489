/*
 * Parses the result string once, in the constructor, into three fields that the getters return;
 * other keys are ignored, and an empty or null string leaves every field null.
 */
package com.garvimex.modules.alipay;

import android.text.TextUtils;

/**
 * 支付宝SDK返回的结果串: resultStatus={...};memo={...};result={...}
 */
public class PayResult {
    private String resultStatus;
    private String result;
    private String memo;

    public PayResult(String rawResult) {
        if (TextUtils.isEmpty(rawResult)) {
            return;
        }
        // 只在 "};key={" 处切分，值里的 ; 和 } 保持原样
        for (String resultParam : (rawResult + ";").split("\\};(?=\\w+=\\{|$)")) {
            int start = resultParam.indexOf("={");
            if (start < 0) {
                continue;
            }
            String key = resultParam.substring(0, start);
            String value = resultParam.substring(start + 2);
            if (key.equals("resultStatus")) {
                resultStatus = value;
            } else if (key.equals("result")) {
                result = value;
            } else if (key.equals("memo")) {
                memo = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getMemo() {
        return memo;
    }

    public String getResult() {
        return result;
    }
}
