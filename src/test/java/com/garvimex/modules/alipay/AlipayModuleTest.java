/*
 * Exercises the Alipay payment bridge under Robolectric. Each test writes merchant settings into
 * the app's manifest meta-data, boots MainActivity so the React context hands back the module,
 * then calls pay and reads the results from the log. The order string the payment SDK received
 * comes from the last PayTask log line. The asynchronous answer to JS comes from the first
 * ReactNativeJS line starting with "Alipay_Resp ". PayTask's paid flag, set by one test, is reset
 * after each test so the others see the cancelled path.
 */
package com.garvimex.modules.alipay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.util.Base64;

import com.alipay.sdk.app.PayTask;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactContext;
import com.garvimex.client.MainActivity;
import com.garvimex.client.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlipayModuleTest {

    /**
     * Fresh RSA pair per test: the private half goes into the meta-data, and the public half
     * checks the sign field of the sent order.
     */
    private KeyPair keys;
    /**
     * Argument arrays passed to the pay callback, in call order; JUnit builds a new test instance
     * per test, so it starts empty each time.
     */
    private final List<Object[]> calls = new ArrayList<>();

    @Before
    public void merchant() throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        keys = gen.generateKeyPair();
        // Every value carries a leading underscore that the module drops, e.g. "_2088000000000001"
        // reaches the order as partner="2088000000000001". The key is the PKCS#8 encoding from
        // getEncoded, Base64 without line breaks.
        setMeta("_2088000000000001", "_seller@example.com",
                "_" + Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP), "_http://notify.example/m");
    }

    @After
    public void unpaid() {
        // PayTask's answer flag is set through a static call, so it outlives the test instance;
        // restoring it stops a paid answer leaking into the next test.
        PayTask.setAnswerPaid(false);
    }

    private void setMeta(String partner, String seller, String rsa, String url) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes straight into the installed package's ApplicationInfo meta-data through the
        // shadow package manager, where the module reads its settings; a later setMeta in a test
        // overwrites what merchant() put there.
        Bundle meta = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        meta.putString("ALIPAY_PARTER", partner);
        meta.putString("ALIPAY_SELLER", seller);
        meta.putString("ALIPAY_PRIVATE_RSA", rsa);
        meta.putString("ALIPAY_URL", url);
    }

    /**
     * setup() takes the activity through create, start and resume; the module is then taken from
     * the React context that the application's host holds.
     */
    private AlipayModule module() {
        Robolectric.buildActivity(MainActivity.class).setup();
        ReactContext ctx = ((MainApplication) RuntimeEnvironment.getApplication()).getReactNativeHost()
                .getReactInstanceManager().getCurrentReactContext();
        return ctx.getNativeModule(AlipayModule.class);
    }

    private String payAndWait(AlipayModule m, JavaOnlyMap order) throws Exception {
        // pay must invoke the callback with no arguments before returning, so the count can be
        // checked at once; the payment outcome arrives later through the JS log.
        m.pay(order, args -> calls.add(args));
        assertEquals(1, calls.size());
        // Polls up to 500 times at 10 ms, about 5 seconds, because the response is logged after
        // pay returns; the first matching line wins.
        for (int i = 0; i < 500; i++) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ReactNativeJS")) {
                if (item.msg.startsWith("Alipay_Resp ")) {
                    return item.msg;
                }
            }
            Thread.sleep(10);
        }
        fail("no Alipay_Resp");
        return null;
    }

    private String orderSent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PayTask");
        // Strips the "pay " prefix from the newest PayTask line, leaving the full payInfo string
        // handed to the SDK.
        return logs.get(logs.size() - 1).msg.substring("pay ".length());
    }

    @Test
    public void payAnswersAtOnceThenSendsAlipayRespWithSignedOrder() throws Exception {
        String resp = payAndWait(module(), JavaOnlyMap.of("orderID", "A17", "subject", "Tea",
                "body", "Green tea", "price", "0.01", "notifyURL", "http://notify.example/a17"));
        // The immediate callback carries no arguments; the outcome comes in the Alipay_Resp event
        // instead.
        assertEquals(0, calls.get(0).length);
        // By default the SDK answers status 6001; the module turns it into errCode 6001 and the
        // matching errMsg, and also passes on the raw status and memo.
        assertTrue(resp, resp.contains("\"errCode\":\"6001\""));
        assertTrue(resp, resp.contains("\"errMsg\":\"用户中途取消\\n请稍后再试。\""));
        assertTrue(resp, resp.contains("\"status\":\"6001\""));
        assertTrue(resp, resp.contains("\"memo\":\"操作已经取消。\""));
        assertTrue(resp, resp.contains("\"type\":\"alipayReturn\""));

        String payInfo = orderSent();
        // payInfo is orderInfo + &sign="…" + "&sign_type="RSA"; splitting at the sign key isolates
        // the exact bytes that were signed.
        int at = payInfo.indexOf("&sign=\"");
        String orderInfo = payInfo.substring(0, at);
        // Fields appear in a fixed order. The order's own notifyURL wins over the meta-data URL,
        // and the constant service, payment type, charset, timeout and return fields follow.
        assertEquals("partner=\"2088000000000001\"&seller_id=\"seller@example.com\"&out_trade_no=\"A17\""
                + "&subject=\"Tea\"&body=\"Green tea\"&total_fee=\"0.01\"&notify_url=\"http://notify.example/a17\""
                + "&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\""
                + "&it_b_pay=\"30m\"&return_url=\"m.alipay.com\"", orderInfo);
        assertTrue(payInfo.endsWith("\"&sign_type=\"RSA\""));
        // at + 7 skips &sign=" (7 characters) and the trailing sign_type part is cut off, leaving
        // the URL-encoded Base64 signature.
        String sign = payInfo.substring(at + 7, payInfo.length() - "\"&sign_type=\"RSA\"".length());
        Signature verify = Signature.getInstance("SHA1withRSA");
        verify.initVerify(keys.getPublic());
        verify.update(orderInfo.getBytes("UTF-8"));
        // The signature is SHA1withRSA over the UTF-8 order text, Base64 encoded and then URL
        // encoded, so decoding runs in reverse order.
        assertTrue(verify.verify(Base64.decode(URLDecoder.decode(sign, "UTF-8"), Base64.DEFAULT)));
    }

    @Test
    public void emptyPartnerShowsErrorDialogInsteadOfPaying() {
        // "P" loses its first character, giving an empty partner. pay then shows an ERROR dialog
        // without calling back or reaching PayTask.
        setMeta("P", "_seller@example.com", "_key", "_http://notify.example/m");
        module().pay(JavaOnlyMap.of("orderID", "A18"), args -> calls.add(args));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("ERROR", shadowOf(dialog).getTitle().toString());
        assertTrue(calls.isEmpty());
        assertTrue(ShadowLog.getLogsForTag("PayTask").isEmpty());
    }

    @Test
    public void paidOrderAnswersErrCodeZeroAndMissingFieldsGoAsNull() throws Exception {
        // Makes the SDK answer as paid; unpaid() resets this after the test.
        PayTask.setAnswerPaid(true);
        // With an empty order map, each missing field becomes the text null in the order, while
        // notify_url falls back to the meta-data URL with its underscore removed.
        String resp = payAndWait(module(), new JavaOnlyMap());
        assertTrue(resp, resp.contains("\"errCode\":\"0\""));
        assertTrue(resp, resp.contains("\"status\":\"9000\""));
        // Status 9000 maps to errCode 0, and no errMsg key is sent.
        assertFalse(resp, resp.contains("errMsg"));
        assertTrue(orderSent().contains("&out_trade_no=\"null\"&subject=\"null\"&body=\"null\"&total_fee=\"null\""
                + "&notify_url=\"http://notify.example/m\""));
    }

    @Test
    public void payResultReadsEachPartOfTheResultString() {
        // PayResult takes the text between the outer braces after each key, so inner braces and
        // semicolons survive; the memo here contains both "{1}" and ";".
        PayResult r = new PayResult("resultStatus={4000};memo={余额不足; 请换卡 {1}};result={partner=\"2\"&success=\"false\"}");
        assertEquals("4000", r.getResultStatus());
        assertEquals("余额不足; 请换卡 {1}", r.getMemo());
        assertEquals("partner=\"2\"&success=\"false\"", r.getResult());
    }

    @Test
    public void errorTextFollowsStatus() throws Exception {
        // _getErrorText is private, so it is called by reflection; an unlisted status such as 5000
        // gives only the common suffix.
        Method text = AlipayModule.class.getDeclaredMethod("_getErrorText", String.class);
        text.setAccessible(true);
        AlipayModule m = module();
        assertEquals("正在处理中\n请稍后再试。", text.invoke(m, "8000"));
        assertEquals("订单支付失败\n请稍后再试。", text.invoke(m, "4000"));
        assertEquals("网络连接出错\n请稍后再试。", text.invoke(m, "6002"));
        assertEquals("\n请稍后再试。", text.invoke(m, "5000"));
    }
}
