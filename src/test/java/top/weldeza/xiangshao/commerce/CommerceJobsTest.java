package top.weldeza.xiangshao.commerce;

import static org.junit.Assert.assertEquals;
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
        return AppHarness.call(app, "peCommerceNative", "/pe/commerce.html", "{\"id\":1,\"method\":\"" + method + "\""
                + (params == null ? "" : ",\"params\":" + params) + "}").getJSONObject("snapshot");
    }

    static JSONObject entitlement(MainActivity app) throws Exception {
        return AppHarness.call(app, "peCommerceEntitlementNative", "/pe/m/member.html",
                "{\"id\":2,\"method\":\"refresh\",\"params\":{}}").getJSONObject("entitlement");
    }

    @Test
    public void workbenchSignInShowsNoMembershipAndNoPurchaseStarts() throws Exception {
        AppHarness.SERVER.addAccount("13600000001", "password-10", "teacher");
        MainActivity app = AppHarness.start();
        JSONObject wrong = commerce(app, "run", "{\"action\":\"login\",\"phone\":\"13600000001\",\"password\":\"wrong-password\"}");
        assertEquals("PASSWORD_INVALID", wrong.getJSONObject("error").getString("code"));
        JSONObject tooShort = commerce(app, "run", "{\"action\":\"login\",\"phone\":\"13600000001\",\"password\":\"short\"}");
        assertEquals("INPUT_INVALID", tooShort.getJSONObject("error").getString("code"));
        JSONObject in = commerce(app, "run", "{\"action\":\"login\",\"phone\":\"13600000001\",\"password\":\"password-10\"}");
        assertEquals("signedIn", in.getString("phase"));
        assertEquals(0, in.getInt("balance"));
        assertTrue(in.getJSONObject("membership").isNull("activeThrough"));
        JSONObject purchase = commerce(app, "run", "{\"action\":\"purchase\",\"sku\":\"workbench_s_annual\"}");
        assertEquals("PAYMENTS_NOT_READY", purchase.getJSONObject("error").getString("code"));
        assertEquals("inactive", entitlement(app).getString("state"));
        assertEquals("signedOut", commerce(app, "run", "{\"action\":\"logout\"}").getString("phase"));
    }

    @Test
    public void teacherSignInManagesTheWorkbenchSession() throws Exception {
        MainActivity app = AppHarness.start();
        String accountId = AccountJobsTest.signIn(app, "teacher");
        JSONObject status = commerce(app, "status", null);
        assertEquals("signedIn", status.getString("phase"));
        assertEquals(accountId, status.getJSONObject("account").getString("accountId"));
        assertTrue(status.getJSONObject("membership").isNull("activeThrough"));
        JSONObject logout = commerce(app, "run", "{\"action\":\"logout\"}");
        assertEquals("TEACHER_ACCOUNT_MANAGED", logout.getJSONObject("error").getString("code"));
        JSONObject unpaid = entitlement(app);
        assertEquals("inactive", unpaid.getString("state"));
        assertEquals(accountId, unpaid.getString("accountId"));
    }
}
