// Stand-in for the Alipay SDK's PayTask (billing). No Alipay client or server can be had here: every
// order is answered unpaid (the user left the payment, status 6001), in the SDK's result-string format.
// Only a test's own call to setAnswerPaid(true) makes it answer paid (9000).
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

public class PayTask {

    private static volatile boolean answerPaid = false;

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public static void setAnswerPaid(boolean paid) {
        answerPaid = paid;
    }

    public String pay(String payInfo, boolean isShowPayLoading) {
        Log.i("PayTask", "pay " + payInfo);
        if (answerPaid) {
            return "resultStatus={9000};memo={};result={" + payInfo + "&success=\"true\"}";
        }
        return "resultStatus={6001};memo={操作已经取消。};result={}";
    }
}
