package top.weldeza.xiangshao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.weldeza.xiangshao.AppHarness;
import top.weldeza.xiangshao.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PAGE = "/pe/m/account.html";
    private static int phones;

    /** A new teacher on the server, signed in from the started app by password; returns the account id. */
    static String signIn(MainActivity app) throws Exception {
        String phone = "1390000" + String.format("%04d", ++phones);
        String accountId = AppHarness.SERVER.addAccount(phone, "secret", "teacher");
        JSONObject login = password(app, "{\"role\":\"teacher\",\"action\":\"login\",\"phone\":\"" + phone
                + "\",\"password\":\"secret\"}");
        assertEquals("selectingSchool", login.getString("phase"));
        JSONObject session = password(app, "{\"role\":\"teacher\",\"action\":\"session\",\"schoolId\":\"school-1\"}");
        assertEquals("signedIn", session.getString("phase"));
        assertEquals(accountId, session.getJSONObject("account").getString("accountId"));
        return accountId;
    }

    static JSONObject password(MainActivity app, String params) throws Exception {
        return call(app, "password", params);
    }

    static JSONObject call(MainActivity app, String method, String params) throws Exception {
        return AppHarness.call(app, "peAccount", PAGE, "{\"id\":1,\"method\":\"" + method + "\""
                + (params == null ? "" : ",\"params\":" + params) + "}").getJSONObject("snapshot");
    }

    @Test
    public void passwordSignInEnrollsThisDeviceAndStatusConfirmsIt() throws Exception {
        MainActivity app = AppHarness.start();
        String accountId = signIn(app);
        assertEquals(1, AppHarness.SERVER.devicesOf(accountId).size());
        JSONObject status = call(app, "status", null);
        assertEquals("signedIn", status.getString("phase"));
        assertEquals(accountId, status.getJSONObject("account").getString("accountId"));
    }

    @Test
    public void wrongPasswordSchoolWithoutLoginAndStrayFieldGiveErrors() throws Exception {
        MainActivity app = AppHarness.start();
        AppHarness.SERVER.addAccount("13700000000", "right", "teacher");
        JSONObject wrong = password(app, "{\"role\":\"teacher\",\"action\":\"login\",\"phone\":\"13700000000\",\"password\":\"wrong\"}");
        assertEquals("signedOut", wrong.getString("phase"));
        assertEquals("PASSWORD_INVALID", wrong.getJSONObject("auth").getString("code"));
        JSONObject noTicket = password(app, "{\"role\":\"teacher\",\"action\":\"session\",\"schoolId\":\"school-1\"}");
        assertEquals("TICKET_INVALID", noTicket.getJSONObject("auth").getString("code"));
        JSONObject emptyCode = AppHarness.call(app, "peAccount", PAGE, "{\"id\":1,\"method\":\"password\","
                + "\"params\":{\"role\":\"teacher\",\"action\":\"login\",\"code\":\"\"}}");
        assertEquals("INVALID_REQUEST", emptyCode.getString("errorCode"));
    }

    @Test
    public void logoutRevokesTheSessionOnTheServer() throws Exception {
        MainActivity app = AppHarness.start();
        signIn(app);
        JSONObject out = call(app, "logout", null);
        assertEquals("signedOut", out.getString("phase"));
        assertFalse(out.getBoolean("revokePending"));
        assertTrue(out.isNull("account"));
    }
}
