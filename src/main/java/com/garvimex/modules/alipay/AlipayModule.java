/*
 * Bridges a JavaScript pay request to the Alipay SDK's PayTask. The constructor reads the partner,
 * seller, RSA private key and notify URL from the app's manifest meta-data. pay hands the JS
 * config to _pay, which builds a quoted key=value order string with getOrderInfo, signs it through
 * SignUtils with the stored key, appends the URL-encoded signature and the sign type, and runs
 * PayTask on a new thread. The JS callback fires at once with no arguments, and the outcome
 * arrives later as an Alipay_Resp event. The notify URL field is shared state that one request can
 * overwrite for the requests after it.
 */
package com.garvimex.modules.alipay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.RCTNativeAppEventEmitter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AlipayModule extends ReactContextBaseJavaModule{

    /**
     * Keys read from the JS config map in _pay. A missing key leaves the matching order field as
     * the literal text null, except notifyURL, which falls back to the current _url.
     */
    private static final String RCT_ALIPAY_PAY_ORDER_ID  = "orderID"; //订单编号
    private static final String RCT_ALIPAY_PAY_SUBJECT   = "subject"; //订单标题
    private static final String RCT_ALIPAY_PAY_BODY      = "body";//订单描述
    private static final String RCT_ALIPAY_PAY_PRICE     = "price";//订单总价，单位元
    private static final String RCT_ALIPAY_PAY_URL     = "notifyURL";//异步通知的URL

    /**
     * Filled once by the constructor from manifest meta-data, each with its first character
     * stripped. _pay refuses to build an order while _partner, _seller or _privateRsa is empty.
     */
    private String _partner;//签约合作者身份ID(必须)
    private String _seller;//支付宝账号(必须)
    private String _privateRsa;//签名用的RSA私钥(必须)
    /**
     * Sent as notify_url. It starts from meta-data, but _pay replaces it whenever a config carries
     * notifyURL, and the replacement stays for later calls.
     */
    private String _url;

    public final String PAY_RESULT_SUCCEED      = "PAY_RESULT_SUCCEED";
    public final String PAY_RESULT_FAIL         = "PAY_RESULT_FAIL";
    public final String PAY_RESULT_PROCESSING   = "PAY_RESULT_PROCESSING";

    /**
     * Throws an Error, not a checked exception, when the package info can't be read or any of the
     * four meta-data keys is absent, so construction never completes with a key missing.
     */
    public AlipayModule(ReactApplicationContext reactContext){
        super(reactContext);
        /*
        Validate environment
         */
        ApplicationInfo appInfo;
        try {
            appInfo = reactContext.getPackageManager()
                    .getApplicationInfo(reactContext.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new Error(e);
        }

        if (!appInfo.metaData.containsKey("ALIPAY_PARTER")) {
            throw new Error("meta-data ALIPAY_PARTER not found in AndroidManifest.xml");
        }

        if (!appInfo.metaData.containsKey("ALIPAY_SELLER")) {
            throw new Error("meta-data ALIPAY_SELLER not found in AndroidManifest.xml");
        }

        if (!appInfo.metaData.containsKey("ALIPAY_PRIVATE_RSA")) {
            throw new Error("meta-data ALIPAY_PRIVATE_RSA not found in AndroidManifest.xml");
        }

        if (!appInfo.metaData.containsKey("ALIPAY_URL")) {
            throw new Error("meta-data ALIPAY_URL not found in AndroidManifest.xml");
        }

        // Values are read with toString, so a meta-data entry typed as a number also becomes a
        // string here.
        _seller = appInfo.metaData.get("ALIPAY_SELLER").toString();
        _partner = appInfo.metaData.get("ALIPAY_PARTER").toString();
        _privateRsa = appInfo.metaData.get("ALIPAY_PRIVATE_RSA").toString();
        _url = appInfo.metaData.get("ALIPAY_URL").toString();

        // 去掉每个值的首字符
        _seller = _seller.substring(1,_seller.length());
        // Each value needs at least one character or substring throws; for example, a stored value
        // of length 5 keeps its last 4 characters.
        _partner = _partner.substring(1,_partner.length());
        _privateRsa = _privateRsa.substring(1,_privateRsa.length());
        _url = _url.substring(1,_url.length());
    }

    private void _pay(ReadableMap config, Callback callback){
        // The defaults are the four-letter string null, not Java null, so an omitted field is
        // still written and signed, for example as out_trade_no="null".
        String outTradeNo = "null" ,subject = "null" ,body = "null" ,price = "null";
        if(config.hasKey(RCT_ALIPAY_PAY_ORDER_ID)){
            outTradeNo = config.getString(RCT_ALIPAY_PAY_ORDER_ID);
        }
        if(config.hasKey(RCT_ALIPAY_PAY_SUBJECT)){
            subject  = config.getString(RCT_ALIPAY_PAY_SUBJECT);
        }
        if(config.hasKey(RCT_ALIPAY_PAY_BODY)){
            body = config.getString(RCT_ALIPAY_PAY_BODY);
        }
        if(config.hasKey(RCT_ALIPAY_PAY_PRICE)){
            price = config.getString(RCT_ALIPAY_PAY_PRICE);
        }
        if(config.hasKey(RCT_ALIPAY_PAY_URL)){
            _url = config.getString(RCT_ALIPAY_PAY_URL);
        }
        // With any credential empty, no order is built, no event is emitted and the callback is
        // not invoked in this branch. The dialog's only button finishes the current activity.
        if (TextUtils.isEmpty(_partner) || TextUtils.isEmpty(_privateRsa)
                || TextUtils.isEmpty(_seller)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getCurrentActivity());
            builder.setTitle("ERROR");
            builder.setMessage("PARTNER | RSA_PRIVATE| SELLER");
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getCurrentActivity().finish();
                }
            };
            builder.setPositiveButton("确认支付", listener);
            builder.show();
        }
        else{
            // The signature covers exactly orderInfo, and payInfo reuses that same string
            // unchanged with the signature appended, so any change to orderInfo after signing
            // would send content that differs from what was signed.
            final String orderInfo = getOrderInfo(outTradeNo, subject, body, price);
            String sign = sign(orderInfo);
            // UTF-8 is always supported by Java, so the catch is not reached in practice. If it
            // were, the raw signature would be kept.
            try {
                /**
                 * 仅需对sign 做URL编码
                 */
                sign = URLEncoder.encode(sign, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            /**
             * 完整的符合支付宝参数规范的订单信息
             */
            final String payInfo = orderInfo + "&sign=\"" + sign + "\"&" + getSignType();
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    // The activity is looked up when the thread runs, not when pay was called. If
                    // it is null by then, the event carries errCode -1 and no payment starts.
                    Activity currentActivity = getCurrentActivity();
                    WritableMap params = Arguments.createMap();
                    if(currentActivity!=null){
                        PayTask alipay = new PayTask(currentActivity);
                        // The call waits on this worker thread until the SDK returns its result
                        // string, which PayResult then wraps for status and memo.
                        String result = alipay.pay(payInfo, true);
                        PayResult payResult = new PayResult(result);
                        String resultStatus = payResult.getResultStatus();
                        // Only 9000 counts as success, reported as errCode "0". Any other status
                        // passes through, so 6001 gives errCode "6001" and errMsg "用户中途取消"
                        // followed by the retry line. The status field keeps the raw code in both
                        // cases.
                        if(resultStatus.equals("9000")){
                            params.putString("errCode","0");
                        }
                        else{
                            params.putString("errCode",resultStatus);
                            params.putString("errMsg",_getErrorText(resultStatus));
                        }
                        params.putString("status",payResult.getResultStatus());
                        params.putString("memo",payResult.getMemo());
                        params.putString("type",_getType());
                    }
                    else{
                        params.putString("errCode","-1");
                        params.putString("errMsg","fail to getCurrentActivity");
                    }
                    // Emitted from the worker thread, so each request that reaches this runnable
                    // yields exactly one Alipay_Resp event.
                    getReactApplicationContext().getJSModule(RCTNativeAppEventEmitter.class)
                            .emit("Alipay_Resp",params);
                }
            };
            /**
             * 额外开启线程进行支付操作，切不可直接在Activity主线程中操作，否则会遇到
             * android.os.NetworkOnMainThreadException 异常
             */
            Thread payThread = new Thread(payRunnable);
            payThread.start();

            //通知JavaScript调用已完成，支付结果通过Alipay_Resp事件返回
            callback.invoke();
        }
    }


    /*
    用途: 根据resultStatus获取错误信息
     */
    private String _getErrorText(String errCode){
        // Known codes get a message. Any other code, such as 5000, yields only the newline and the
        // retry text, since errText starts empty.
        String errText = "";
        if(errCode.equals("9000")){
            errText = "订单支付成功";
        }
        else if(errCode.equals("8000")){
            errText = "正在处理中";
        }
        else if(errCode.equals("4000")){
            errText = "订单支付失败";
        }
        else if(errCode.equals("6001")){
            errText = "用户中途取消";
        }
        else if(errCode.equals("6002")){
            errText = "网络连接出错";
        }
        //附加提示信息
        errText += "\n请稍后再试。";
        return errText;
    }
    /*
    Get callback type
     */
    private String _getType(){
        // Constant sent as the type field whenever a payment actually ran.
        return "alipayReturn";
    }

    private void paymentSucceed(){

    }

    private void paymentProcessing(){

    }

    private void paymentFail(){

    }

    /**
     * sign the order info. 对订单信息进行签名
     *
     * @param content
     *            待签名订单信息
     */
    private String sign(String content) {
        // Uses the stripped _privateRsa held since construction.
        return SignUtils.sign(content, _privateRsa);
    }

    /**
     * get the sign type we use. 获取签名方式
     *
     */
    public static String getSignType() {
        // Static and constant, appended unencoded as the final pair of payInfo.
        return "sign_type=\"RSA\"";
    }

    /**
     * create the order info. 创建订单信息
     *
     */
    private String getOrderInfo(String outTradeNo, String subject, String body, String price) {

        // 签约合作者身份ID
        String orderInfo = "partner=" + "\"" + _partner + "\"";

        // 签约卖家支付宝账号
        orderInfo += "&seller_id=" + "\"" + _seller + "\"";

        // 商户网站唯一订单号
        orderInfo += "&out_trade_no=" + "\"" + outTradeNo + "\"";

        // 商品名称
        orderInfo += "&subject=" + "\"" + subject + "\"";

        // 商品详情
        orderInfo += "&body=" + "\"" + body + "\"";

        // 商品金额
        orderInfo += "&total_fee=" + "\"" + price + "\"";

        // 服务器异步通知页面路径
        orderInfo += "&notify_url=" + "\"" + _url + "\"";

        // 服务接口名称， 固定值
        orderInfo += "&service=\"mobile.securitypay.pay\"";

        // 支付类型， 固定值
        orderInfo += "&payment_type=\"1\"";

        // 参数编码， 固定值
        orderInfo += "&_input_charset=\"utf-8\"";

        // 设置未付款交易的超时时间为30分钟
        orderInfo += "&it_b_pay=\"30m\"";

        // 支付宝处理完请求后，当前页面跳转到商户指定页面的路径
        orderInfo += "&return_url=\"m.alipay.com\"";

        return orderInfo;
    }

    @ReactMethod
    public void pay( ReadableMap config, Callback callback){
        _pay(config,callback);
    }

    @Override
    public String getName(){
        // Name under which JavaScript reaches this module through the React Native bridge.
        return "RCTAlipayAPI";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
    }
}
