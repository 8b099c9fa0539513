/*
 * Drives the app's commerce bridge the way its pages do. Each request is JSON text with a fixed id
 * and a method, mostly "run" with an action, sent through AppHarness.call, and each test reads
 * back the "snapshot" it answers with. Tests seed the shared AppHarness.SERVER with accounts,
 * coupons, legacy accounts or broadcasts before AppHarness.start. Sign-in state lives in the app
 * across calls, so tests log out before registering another phone and sign in again to read a
 * counter. The entitlement bridge on the member page is read separately to check that no order was
 * paid.
 */
package top.weldeza.xiangshao.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.weldeza.xiangshao.AppHarness;
import top.weldeza.xiangshao.MainActivity;
import top.weldeza.xiangshao.account.AccountJobsTest;

@RunWith(RobolectricTestRunner.class)
public class CommerceJobsTest {
    static JSONObject commerce(MainActivity app, String method, String params) throws Exception {
        // Builds the request by string concatenation, so params must already be valid JSON text;
        // null leaves the params key out entirely, as the status call does.
        return AppHarness.call(app, "peCommerceNative", "/pe/commerce.html", "{\"id\":1,\"method\":\"" + method + "\""
                + (params == null ? "" : ",\"params\":" + params) + "}").getJSONObject("snapshot");
    }

    /**
     * Uses a different bridge name and page from commerce, with its own request id and a refresh
     * method with empty params, and returns the "entitlement" object instead of the snapshot.
     */
    static JSONObject entitlement(MainActivity app) throws Exception {
        return AppHarness.call(app, "peCommerceEntitlementNative", "/pe/m/member.html",
                "{\"id\":2,\"method\":\"refresh\",\"params\":{}}").getJSONObject("entitlement");
    }

    static JSONObject run(MainActivity app, String params) throws Exception {
        return commerce(app, "run", params);
    }

    /** A workbench account on the server, signed in from the started app. */
    private static JSONObject login(MainActivity app, String phone) throws Exception {
        // Every account seeded for login in this class uses this password; passing the whole
        // snapshot as the assertion message shows the error when sign-in fails.
        JSONObject in = run(app, "{\"action\":\"login\",\"phone\":\"" + phone + "\",\"password\":\"password-10\"}");
        assertEquals(in.toString(), "signedIn", in.getString("phase"));
        return in;
    }

    /** The page asks for a texted code of purpose; returns the fields to send it back with. */
    private static String texted(MainActivity app, String phone, String purpose) throws Exception {
        // The code action makes the server text a code, and its answer carries the challenge id
        // that must be sent back with that code.
        JSONObject sms = run(app, "{\"action\":\"code\",\"phone\":\"" + phone + "\",\"purpose\":\"" + purpose + "\"}")
                .getJSONObject("sms");
        // Returns a fragment that starts with a comma and has no closing brace, to be spliced into
        // a request just before its final "}". The code is read from the server only after the
        // request above, so this helper must run before the request that uses it.
        return ",\"code\":\"" + AppHarness.SERVER.textedCode(phone) + "\",\"challengeId\":\"" + sms.getString("challengeId") + "\"";
    }

    @Test
    public void purchaseStartsAPendingOrderThatStaysUnpaidUntilClosed() throws Exception {
        AppHarness.SERVER.addAccount("15800000001", "password-10", "teacher");
        MainActivity app = AppHarness.start();
        // A wrong password of normal length is reported as PASSWORD_INVALID, while the
        // five-character "short" is reported as INPUT_INVALID instead.
        JSONObject wrong = run(app, "{\"action\":\"login\",\"phone\":\"15800000001\",\"password\":\"wrong-password\"}");
        assertEquals("PASSWORD_INVALID", wrong.getJSONObject("error").getString("code"));
        JSONObject tooShort = run(app, "{\"action\":\"login\",\"phone\":\"15800000001\",\"password\":\"short\"}");
        assertEquals("INPUT_INVALID", tooShort.getJSONObject("error").getString("code"));
        JSONObject in = login(app, "15800000001");
        assertEquals(0, in.getInt("balance"));
        assertTrue(in.getJSONObject("membership").isNull("activeThrough"));
        // Buying with only a sku, and no coupon or expected amount, yields a pending order that
        // already has QR content.
        JSONObject bought = run(app, "{\"action\":\"purchase\",\"sku\":\"workbench_s_annual\"}");
        assertTrue(bought.getJSONObject("catalog").getBoolean("paymentsEnabled"));
        JSONObject order = bought.getJSONObject("order");
        assertEquals("pending", order.getString("status"));
        // The QR content is expected to end with the order id.
        assertTrue(order.getString("qrCodeContent").endsWith(order.getString("orderId")));
        // Nothing has been paid on the server, so checking leaves the order pending.
        assertEquals("pending", run(app, "{\"action\":\"check\"}").getJSONObject("order").getString("status"));
        JSONObject history = run(app, "{\"action\":\"history\"}").getJSONObject("history");
        assertEquals(order.getString("orderId"), history.getJSONArray("orders").getJSONObject(0).getString("orderId"));
        // resumeHistory and closeHistory act on the selected order, so that order is selected
        // first.
        run(app, "{\"action\":\"selectOrder\",\"orderId\":\"" + order.getString("orderId") + "\"}");
        JSONObject resumed = run(app, "{\"action\":\"resumeHistory\"}");
        assertEquals(order.getString("qrCodeContent"), resumed.getJSONObject("selectedOrder").getString("qrCodeContent"));
        JSONObject closed = run(app, "{\"action\":\"closeHistory\"}");
        assertEquals("closed", closed.getJSONObject("selectedOrder").getString("status"));
        // Closing the selected history order also clears the current order in the snapshot.
        assertTrue(closed.isNull("order"));
        // The order was never paid, so membership stays inactive.
        assertEquals("inactive", entitlement(app).getString("state"));
        assertEquals("signedOut", run(app, "{\"action\":\"logout\"}").getString("phase"));
    }

    @Test
    public void redeemedCouponLowersTheOrderAfterTheNewAmountIsConfirmed() throws Exception {
        AppHarness.SERVER.addAccount("15800000002", "password-10", "teacher");
        // The coupon is seeded with the value 1000; the order below comes out 1000 cents under the
        // amount the page states.
        AppHarness.SERVER.addCoupon("SAVE10", 1000);
        MainActivity app = AppHarness.start();
        login(app, "15800000002");
        // An unknown code is refused with COUPON_NOT_FOUND before the real one is redeemed.
        assertEquals("COUPON_NOT_FOUND", run(app, "{\"action\":\"redeemCoupon\",\"code\":\"NOSUCH\"}")
                .getJSONObject("error").getString("code"));
        JSONObject redeemed = run(app, "{\"action\":\"redeemCoupon\",\"code\":\"SAVE10\"}");
        assertEquals("SAVE10", redeemed.getJSONArray("coupons").getJSONObject(0).getString("code"));
        assertEquals(1, run(app, "{\"action\":\"coupons\"}").getJSONArray("coupons").length());
        // Flags and amounts are sent as strings here. The page claims 19900 cents, but the server
        // prices the order at 18900, 1000 less. It therefore answers PAYMENT_AMOUNT_MISMATCH, yet
        // still returns the order, flagged as needing the new amount confirmed.
        JSONObject bought = run(app, "{\"action\":\"purchase\",\"sku\":\"workbench_s_annual\",\"couponCode\":\"SAVE10\",\"expectedAmountCents\":\"19900\",\"agreementAccepted\":\"true\",\"agreementVersion\":\"2026-01-01\"}");
        assertEquals("PAYMENT_AMOUNT_MISMATCH", bought.getJSONObject("error").getString("code"));
        JSONObject order = bought.getJSONObject("order");
        assertEquals(18900, order.getLong("amountCents"));
        assertTrue(order.getBoolean("requiresAmountConfirmation"));
        // Confirming with the server's own amount, 18900, makes the QR content available for
        // payment.
        JSONObject confirmed = run(app, "{\"action\":\"confirmOrderAmount\",\"orderId\":\"" + order.getString("orderId")
                + "\",\"amountCents\":\"18900\"}");
        assertFalse(confirmed.getJSONObject("order").isNull("qrCodeContent"));
        // close acts on the current order, unlike closeHistory, which acts on the selected one.
        assertEquals("closed", run(app, "{\"action\":\"close\"}").getJSONObject("order").getString("status"));
    }

    @Test
    public void registerWithTheTextedCodeSignsInAndCountsForTheReferrer() throws Exception {
        AppHarness.SERVER.addAccount("15800000003", "password-10", "teacher");
        MainActivity app = AppHarness.start();
        login(app, "15800000003");
        // The referral code belongs to the signed-in referrer; logging out next lets the new phone
        // register and sign in.
        String referral = run(app, "{\"action\":\"referrals\"}").getJSONObject("referral").getString("code");
        run(app, "{\"action\":\"logout\"}");
        String register = "{\"action\":\"register\",\"phone\":\"15800000004\",\"password\":\"password-10\","
                + "\"agreementVersion\":\"2026-01-01\",\"referralCode\":\"" + referral + "\"";
        // The code is requested once, before either register attempt, and both attempts reuse the
        // same challenge.
        String code = texted(app, "15800000004", "register");
        String sent = AppHarness.SERVER.textedCode("15800000004");
        // Builds a wrong code of the same six-digit form by adding one modulo 1,000,000 and
        // zero-padding. For example, 123456 becomes 123457 and 999999 becomes 000000. The wrong
        // code is then swapped into the fragment.
        String wrong = code.replace(sent, String.format("%06d", (Integer.parseInt(sent) + 1) % 1_000_000));
        assertEquals("CODE_INVALID", run(app, register + wrong + "}").getJSONObject("error").getString("code"));
        // The failed attempt did not use up the challenge: the same challenge with the right code
        // registers and signs in.
        assertEquals("signedIn", run(app, register + code + "}").getString("phase"));
        run(app, "{\"action\":\"logout\"}");
        // Signing back in as the referrer reads the count of registrations made with the referral
        // code.
        login(app, "15800000003");
        JSONObject stats = run(app, "{\"action\":\"referrals\"}").getJSONObject("referral").getJSONObject("stats");
        assertEquals(1, stats.getInt("registered"));
    }

    @Test
    public void resetWithTheTextedCodeReplacesThePassword() throws Exception {
        AppHarness.SERVER.addAccount("15800000005", "old-password", "teacher");
        MainActivity app = AppHarness.start();
        // The texted call sits inside the concatenation, so the code is requested before the reset
        // request is sent; reset works while signed out and signs in.
        JSONObject reset = run(app, "{\"action\":\"reset\",\"phone\":\"15800000005\",\"password\":\"password-10\""
                + texted(app, "15800000005", "reset") + "}");
        assertEquals("signedIn", reset.getString("phase"));
        run(app, "{\"action\":\"logout\"}");
        // After the reset, the old password no longer works.
        JSONObject old = run(app, "{\"action\":\"login\",\"phone\":\"15800000005\",\"password\":\"old-password\"}");
        assertEquals("PASSWORD_INVALID", old.getJSONObject("error").getString("code"));
    }

    @Test
    public void legacyLinkJoinsTheSourceAccountToTheWorkbenchAccount() throws Exception {
        AppHarness.SERVER.addAccount("15800000006", "password-10", "teacher");
        // The legacy account under source "unit" shares the workbench account's phone but has its
        // own password.
        AppHarness.SERVER.addLegacyAccount("unit", "15800000006", "legacy-pass");
        MainActivity app = AppHarness.start();
        // A common prefix ending in a comma; each attempt appends only its legacy password.
        String link = "{\"action\":\"legacyLink\",\"sourceProduct\":\"unit\",\"phone\":\"15800000006\",\"password\":\"password-10\",";
        assertEquals("LEGACY_PASSWORD_INVALID", run(app, link + "\"legacyPassword\":\"wrong\"}")
                .getJSONObject("error").getString("code"));
        assertEquals("signedIn", run(app, link + "\"legacyPassword\":\"legacy-pass\"}").getString("phase"));
    }

    @Test
    public void legacyEnrollMakesAWorkbenchAccountFromTheSourceAccount() throws Exception {
        AppHarness.SERVER.addLegacyAccount("paper", "15800000007", "legacy-pass");
        MainActivity app = AppHarness.start();
        // No workbench account is seeded for this phone. The enroll request carries a code of
        // purpose register plus the new workbench password.
        JSONObject in = run(app, "{\"action\":\"legacyEnroll\",\"sourceProduct\":\"paper\",\"phone\":\"15800000007\","
                + "\"legacyPassword\":\"legacy-pass\",\"password\":\"password-10\",\"agreementVersion\":\"2026-01-01\""
                + texted(app, "15800000007", "register") + "}");
        assertEquals("signedIn", in.getString("phase"));
        run(app, "{\"action\":\"logout\"}");
        // login asserts signedIn, so signing in with the new password proves the workbench account
        // was made.
        login(app, "15800000007");
    }

    @Test
    public void signedInTeacherReadsTheBroadcastsAndMarksOneRead() throws Exception {
        // Seeded before the app starts; the returned id is used to match the listed item.
        String id = AppHarness.SERVER.addBroadcast("停机通知", "周六晚维护。");
        MainActivity app = AppHarness.start();
        // The teacher signs in through the account flow, not the commerce login action.
        AccountJobsTest.signIn(app, "teacher");
        JSONObject item = run(app, "{\"action\":\"messages\"}").getJSONObject("messages").getJSONArray("items").getJSONObject(0);
        assertEquals(id, item.getString("broadcastId"));
        assertTrue(item.isNull("readAt"));
        JSONObject read = run(app, "{\"action\":\"readMessage\",\"broadcastId\":\"" + id + "\"}");
        assertFalse(read.getJSONObject("messages").getJSONArray("items").getJSONObject(0).isNull("readAt"));
        // After the single page is read, asking for more gives BROADCAST_END.
        assertEquals("BROADCAST_END", run(app, "{\"action\":\"nextMessages\"}").getJSONObject("error").getString("code"));
    }

    @Test
    public void teacherSignInManagesTheWorkbenchSession() throws Exception {
        MainActivity app = AppHarness.start();
        // accountId comes from the account sign-in, and each commerce and entitlement answer below
        // must show the same id.
        String accountId = AccountJobsTest.signIn(app, "teacher");
        JSONObject coupons = run(app, "{\"action\":\"coupons\"}");
        assertEquals("signedIn", coupons.getString("phase"));
        assertEquals(accountId, coupons.getJSONObject("account").getString("accountId"));
        // status takes no params, so the helper leaves the key out.
        JSONObject status = commerce(app, "status", null);
        assertEquals("signedIn", status.getString("phase"));
        assertEquals(accountId, status.getJSONObject("account").getString("accountId"));
        assertTrue(status.getJSONObject("membership").isNull("activeThrough"));
        // Commerce logout is refused with TEACHER_ACCOUNT_MANAGED for a session made by teacher
        // sign-in.
        JSONObject logout = commerce(app, "run", "{\"action\":\"logout\"}");
        assertEquals("TEACHER_ACCOUNT_MANAGED", logout.getJSONObject("error").getString("code"));
        JSONObject unpaid = entitlement(app);
        assertEquals("inactive", unpaid.getString("state"));
        assertEquals(accountId, unpaid.getString("accountId"));
    }
}
