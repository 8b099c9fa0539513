/*
 * Drives the peAccount bridge and the device approval screen against the account server held by
 * AppHarness. It covers password, texted-code and app-link sign-in, registration, reset, recovery,
 * phone binding, schools and names, H5 tickets, haptics, logout, origin settings, and confirming
 * or revoking a computer. Most calls go through call, which wraps a method and params into a
 * request with id 1 and returns the reply's snapshot. The password helpers build params by string
 * concatenation, so values must not contain quotes. The server is static and shared by every test
 * in the JVM, so each account needs a phone no other test uses.
 */
package top.weldeza.xiangshao.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import top.weldeza.xiangshao.AppHarness;
import top.weldeza.xiangshao.MainActivity;
import top.weldeza.xiangshao.device.DeviceSigningIdentity;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The default page for bridge calls. AppHarness.call loads a page only when the web view is
     * elsewhere, so calls from other pages switch it.
     */
    private static final String PAGE = "/pe/m/account.html";
    /**
     * Static, and not reset by AppHarness.start. Every signIn in the JVM therefore gets a phone
     * the shared server has not seen, including calls from other test classes.
     */
    private static int phones;

    /** A new account of role on the server, signed in from the started app by password; returns its id. */
    public static String signIn(MainActivity app, String role) throws Exception {
        // %04d pads the counter to four digits, so the third signIn gives a number ending in 0003.
        // Past 9999 the number gains a digit rather than wrapping.
        String phone = "1390000" + String.format("%04d", ++phones);
        String accountId = AppHarness.SERVER.addAccount(phone, "secret", role);
        // Password login stops at school selection. The session step that names a school is what
        // reaches signedIn.
        JSONObject login = password(app, "{\"role\":\"" + role + "\",\"action\":\"login\",\"phone\":\""
                + phone + "\",\"password\":\"secret\"}");
        assertEquals("selectingSchool", login.getString("phase"));
        // Relies on the server accepting school-1 for a freshly added account, which the signedIn
        // assertion below checks.
        JSONObject session = password(app, "{\"role\":\"" + role + "\",\"action\":\"session\",\"schoolId\":\"school-1\"}");
        assertEquals("signedIn", session.getString("phase"));
        assertEquals(accountId, session.getJSONObject("account").getString("accountId"));
        return accountId;
    }

    static JSONObject password(MainActivity app, String params) throws Exception {
        return call(app, "password", params);
    }

    static JSONObject call(MainActivity app, String method, String params) throws Exception {
        // With null params the params key is left out, not sent as null. Replies without a
        // snapshot, such as h5Ticket, haptic and the stray-field error, are read through
        // AppHarness.call directly instead.
        return AppHarness.call(app, "peAccount", PAGE, "{\"id\":1,\"method\":\"" + method + "\""
                + (params == null ? "" : ",\"params\":" + params) + "}").getJSONObject("snapshot");
    }

    @Test
    public void passwordSignInEnrollsThisDeviceAndStatusConfirmsIt() throws Exception {
        MainActivity app = AppHarness.start();
        String accountId = signIn(app, "teacher");
        // Password sign-in enrolls exactly one device for the account on the server.
        assertEquals(1, AppHarness.SERVER.devicesOf(accountId).size());
        JSONObject status = call(app, "status", null);
        assertEquals("signedIn", status.getString("phase"));
        assertEquals(accountId, status.getJSONObject("account").getString("accountId"));
    }

    @Test
    public void appLinkSignInCompletesOnceATeacherApprovesTheCode() throws Exception {
        // The account exists before the app starts. The link is approved on the server by its
        // phone after the first poll, so that poll must still report linking.
        String accountId = AppHarness.SERVER.addAccount("13600000009", "secret", "teacher");
        MainActivity app = AppHarness.start();
        JSONObject linking = call(app, "startLink", null);
        assertEquals("linking", linking.getString("phase"));
        assertEquals("linking", call(app, "pollLink", null).getString("phase"));
        AppHarness.SERVER.approveLink(linking.getString("code"), "13600000009");
        JSONObject in = call(app, "pollLink", null);
        assertEquals("signedIn", in.getString("phase"));
        assertEquals(accountId, in.getJSONObject("account").getString("accountId"));
    }

    @Test
    public void memberPageGetsAnH5TicketForTheSignedInTeacher() throws Exception {
        MainActivity app = AppHarness.start();
        signIn(app, "teacher");
        // The ticket is requested from the member page, not PAGE, and the reply is read whole
        // because it carries ok, ticket and expiresAt at the top level.
        JSONObject ticket = AppHarness.call(app, "peAccount", "/pe/m/member.html", "{\"id\":3,\"method\":\"h5Ticket\"}");
        assertTrue(ticket.getBoolean("ok"));
        // The ticket length is pinned at 43 characters, and its expiry must lie after the current
        // time.
        assertEquals(43, ticket.getString("ticket").length());
        assertTrue(ticket.getLong("expiresAt") > System.currentTimeMillis());
    }

    @Test
    public void hapticPlaysThePatternOfItsKind() throws Exception {
        MainActivity app = AppHarness.start();
        JSONObject reply = AppHarness.call(app, "peAccount", "/pe/m/fitness.html",
                "{\"id\":4,\"method\":\"haptic\",\"params\":{\"kind\":\"success\"}}");
        assertEquals("success", reply.getString("kind"));
        // The haptic is played and logged on the main looper, so it is idled before the log file
        // in the external files directory is read.
        shadowOf(Looper.getMainLooper()).idle();
        String log = new String(java.nio.file.Files.readAllBytes(
                new java.io.File(app.getExternalFilesDir(null), "pe-haptic.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("kind=success") && log.contains("result=ok"));
    }

    @Test
    public void localServerSettingsTakeOnlyALoopbackOriginAndItsGrantKey() {
        // The process-wide property is saved so that finally can restore it. Every later test in
        // the JVM needs the local origin.
        String origin = AppHarness.SERVER.origin();
        try {
            // While the local origin is set, the first trusted grant key id is local-issuer.
            assertEquals("local-issuer", AccountRuntime.grantTrustedKeys().keySet().iterator().next());
            // A non-loopback address is refused when the origin is read. Clearing the property
            // switches the trusted keys to the built-in key id.
            System.setProperty("xiangshao.origin", "http://203.0.113.5:8080");
            try {
                AccountTransport.origin();
                throw new AssertionError("a public origin was taken");
            } catch (IllegalArgumentException expected) {
                assertEquals("TRANSPORT_TEST_ORIGIN_REJECTED", expected.getMessage());
            }
            System.clearProperty("xiangshao.origin");
            assertEquals("xiangshao-grant-20260908", AccountRuntime.grantTrustedKeys().keySet().iterator().next());
        } finally {
            System.setProperty("xiangshao.origin", origin);
        }
    }

    @Test
    public void wrongPasswordSchoolWithoutLoginAndStrayFieldGiveErrors() throws Exception {
        MainActivity app = AppHarness.start();
        AppHarness.SERVER.addAccount("13700000000", "right", "teacher");
        // A wrong password leaves the app signedOut with PASSWORD_INVALID. Asking for a session
        // without a successful login gets TICKET_INVALID.
        JSONObject wrong = password(app, "{\"role\":\"teacher\",\"action\":\"login\",\"phone\":\"13700000000\",\"password\":\"wrong\"}");
        assertEquals("signedOut", wrong.getString("phase"));
        assertEquals("PASSWORD_INVALID", wrong.getJSONObject("auth").getString("code"));
        JSONObject noTicket = password(app, "{\"role\":\"teacher\",\"action\":\"session\",\"schoolId\":\"school-1\"}");
        assertEquals("TICKET_INVALID", noTicket.getJSONObject("auth").getString("code"));
        // A login carrying an empty code field is reported in the reply's errorCode rather than in
        // a snapshot, so AppHarness.call is used directly.
        JSONObject emptyCode = AppHarness.call(app, "peAccount", PAGE, "{\"id\":1,\"method\":\"password\","
                + "\"params\":{\"role\":\"teacher\",\"action\":\"login\",\"code\":\"\"}}");
        assertEquals("INVALID_REQUEST", emptyCode.getString("errorCode"));
    }

    @Test
    public void logoutRevokesTheSessionOnTheServer() throws Exception {
        MainActivity app = AppHarness.start();
        signIn(app, "teacher");
        JSONObject out = call(app, "logout", null);
        assertEquals("signedOut", out.getString("phase"));
        // revokePending false means the revoke did not have to wait to be retried. The account in
        // the snapshot is then null.
        assertFalse(out.getBoolean("revokePending"));
        assertTrue(out.isNull("account"));
    }

    @Test
    public void devicesOpensApprovalWhichNeedsMembershipThenConfirmsTheComputer() throws Exception {
        MainActivity app = AppHarness.start();
        String accountId = signIn(app, "teacher");
        // devices starts DeviceApprovalActivity through the application. The idle lets that start
        // happen before the intent is read.
        call(app, "devices", null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app.getApplication()).getNextStartedActivity();
        assertEquals(DeviceApprovalActivity.class.getName(), started.getComponent().getClassName());
        // The approval request is opened on the server for this phone's device id only after the
        // screen was asked for, then the screen is built from the started intent.
        String requestId = AppHarness.SERVER.openApprovalRequest(computer(), phoneOf(app));
        View root = Robolectric.buildActivity(DeviceApprovalActivity.class, started).setup().get()
                .findViewById(android.R.id.content);
        // Until the account is paid the screen shows the membership message. confirm marks the
        // account paid and refreshes.
        waitFor(root, DeviceApprovalActivity.membershipMessage("APPROVAL_MEMBERSHIP_REQUIRED"));
        confirm(root, accountId, requestId);
    }

    @Test
    public void revokeOnTheDeviceScreenRemovesTheComputer() throws Exception {
        MainActivity app = AppHarness.start();
        String accountId = signIn(app, "teacher");
        JSONObject computer = computer();
        String requestId = AppHarness.SERVER.openApprovalRequest(computer, phoneOf(app));
        // Built without an intent, unlike the approval test, to check that the screen loads
        // requests on its own.
        View root = Robolectric.buildActivity(DeviceApprovalActivity.class).setup().get()
                .findViewById(android.R.id.content);
        confirm(root, accountId, requestId);
        // Revoking asks through a dialog, and its positive button performs the revoke.
        waitFor(root, "撤销这台电脑").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(root, "已撤销这台电脑。其他已确认设备不受影响。");
        // After revoking, the server no longer lists the computer's device id for the account.
        assertFalse(AppHarness.SERVER.devicesOf(accountId).contains(computer.getString("deviceId")));
    }

    /** The page asks for a code of purpose to phone; returns the auth result carrying its challenge. */
    private static JSONObject code(MainActivity app, String role, String phone, String purpose) throws Exception {
        // Fails the test unless the server reports success and an expiry after the current time.
        // The returned auth carries the challengeId that withCode sends back.
        JSONObject auth = password(app, "{\"role\":\"" + role + "\",\"action\":\"code\",\"phone\":\"" + phone
                + "\",\"purpose\":\"" + purpose + "\"}").getJSONObject("auth");
        assertEquals(auth.toString(), "success", auth.getString("outcome"));
        assertTrue(auth.getLong("expiresAt") > System.currentTimeMillis());
        return auth;
    }

    /** The page runs action for role with the texted code of challenge and the given fields; returns the auth result. */
    private static JSONObject withCode(MainActivity app, String role, String action, String phone, JSONObject challenge,
            String fields) throws Exception {
        // Reads the code the server texted to that phone. fields is appended raw into the JSON, so
        // it must be empty or begin with a comma.
        return password(app, "{\"role\":\"" + role + "\",\"action\":\"" + action + "\",\"phone\":\"" + phone
                + "\",\"code\":\"" + AppHarness.SERVER.textedCode(phone) + "\",\"challengeId\":\""
                + challenge.getString("challengeId") + "\"" + fields + "}").getJSONObject("auth");
    }

    private static JSONObject login(MainActivity app, String role, String phone, String secret) throws Exception {
        return password(app, "{\"role\":\"" + role + "\",\"action\":\"login\",\"phone\":\"" + phone
                + "\",\"password\":\"" + secret + "\"}");
    }

    @Test
    public void teacherRegistersWithTheTextedCodeThenCreatesASchoolAtSignIn() throws Exception {
        MainActivity app = AppHarness.start();
        JSONObject challenge = code(app, "teacher", "13500000001", "register");
        // A wrong code gives CODE_INVALID. The same challenge still works afterwards, since the
        // next registration with the texted code succeeds.
        JSONObject wrong = password(app, "{\"role\":\"teacher\",\"action\":\"register\",\"phone\":\"13500000001\","
                + "\"password\":\"secret1\",\"code\":\"000000x\",\"challengeId\":\"" + challenge.getString("challengeId")
                + "\"}").getJSONObject("auth");
        assertEquals("CODE_INVALID", wrong.getString("code"));
        assertEquals("success", withCode(app, "teacher", "register", "13500000001", challenge,
                ",\"password\":\"secret1\",\"name\":\"王老师\"").getString("outcome"));
        // A new teacher has no schools. A session with actionName create and a name makes one,
        // which a fresh login lists and whose id becomes the workspaceId.
        assertEquals(0, login(app, "teacher", "13500000001", "secret1").getJSONObject("auth").getJSONArray("schools").length());
        JSONObject in = password(app, "{\"role\":\"teacher\",\"action\":\"session\",\"actionName\":\"create\",\"name\":\"一中\"}");
        assertEquals("signedIn", in.getString("phase"));
        JSONObject school = login(app, "teacher", "13500000001", "secret1").getJSONObject("auth")
                .getJSONArray("schools").getJSONObject(0);
        assertEquals("一中", school.getString("name"));
        assertEquals(school.getString("schoolId"), in.getJSONObject("account").getString("workspaceId"));
        // A second registration of the same phone, with a new valid code, is refused as
        // PHONE_TAKEN.
        JSONObject taken = withCode(app, "teacher", "register", "13500000001",
                code(app, "teacher", "13500000001", "register"), ",\"password\":\"secret1\"");
        assertEquals("PHONE_TAKEN", taken.getString("code"));
    }

    @Test
    public void teacherJoinsASchoolByItsInviteCodeAtSignIn() throws Exception {
        MainActivity app = AppHarness.start();
        AppHarness.SERVER.addAccount("13500000002", "secret", "teacher");
        String school = AppHarness.SERVER.newSchool("二中");
        login(app, "teacher", "13500000002", "secret");
        // An unknown invite code is refused. The school's own code joins it and makes it the
        // workspace.
        JSONObject wrong = password(app, "{\"role\":\"teacher\",\"action\":\"session\",\"actionName\":\"join\","
                + "\"inviteCode\":\"NOSUCH01\"}");
        assertEquals("INVITE_CODE_INVALID", wrong.getJSONObject("auth").getString("code"));
        JSONObject in = password(app, "{\"role\":\"teacher\",\"action\":\"session\",\"actionName\":\"join\","
                + "\"inviteCode\":\"" + AppHarness.SERVER.inviteCode(school) + "\"}");
        assertEquals("signedIn", in.getString("phase"));
        assertEquals(school, in.getJSONObject("account").getString("workspaceId"));
    }

    @Test
    public void parentResetsThePasswordAndTheOldOneStopsWorking() throws Exception {
        MainActivity app = AppHarness.start();
        AppHarness.SERVER.addAccount("13500000003", "old-secret", "parent");
        JSONObject auth = withCode(app, "parent", "reset", "13500000003", code(app, "parent", "13500000003", "reset"),
                ",\"password\":\"new-secret\"");
        assertEquals("success", auth.getString("outcome"));
        // After the reset the old password is refused while the new one reaches school selection.
        assertEquals("PASSWORD_INVALID", login(app, "parent", "13500000003", "old-secret").getJSONObject("auth").getString("code"));
        assertEquals("selectingSchool", login(app, "parent", "13500000003", "new-secret").getString("phase"));
    }

    @Test
    public void teacherRecoversWithTheSupportTicketAndTheTextedCode() throws Exception {
        MainActivity app = AppHarness.start();
        AppHarness.SERVER.addAccount("13500000004", "lost", "teacher");
        String ticket = AppHarness.SERVER.recoveryTicket("13500000004");
        // The recovery ticket is needed twice: once when asking for the code with purpose recover,
        // and again with the code and new password.
        JSONObject challenge = password(app, "{\"role\":\"teacher\",\"action\":\"code\",\"phone\":\"13500000004\","
                + "\"purpose\":\"recover\",\"recoveryTicket\":\"" + ticket + "\"}").getJSONObject("auth");
        JSONObject auth = withCode(app, "teacher", "recover", "13500000004", challenge,
                ",\"password\":\"found1\",\"recoveryTicket\":\"" + ticket + "\"");
        assertEquals("success", auth.getString("outcome"));
        assertEquals("selectingSchool", login(app, "teacher", "13500000004", "found1").getString("phase"));
    }

    @Test
    public void signedInParentMigratesToAPhoneAndAddsASchool() throws Exception {
        MainActivity app = AppHarness.start();
        signIn(app, "parent");
        // The bind action uses a code asked for with purpose migrate. The parent can then log in
        // with the new phone and password.
        JSONObject bound = withCode(app, "parent", "bind", "13500000005", code(app, "parent", "13500000005", "migrate"),
                ",\"password\":\"moved1\"");
        assertEquals("success", bound.getString("outcome"));
        String school = AppHarness.SERVER.newSchool("三中");
        JSONObject added = password(app, "{\"role\":\"parent\",\"action\":\"addSchool\",\"inviteCode\":\""
                + AppHarness.SERVER.inviteCode(school) + "\",\"name\":\"小明\"}").getJSONObject("auth");
        // Adding a school by invite code gives the parent two schools, with the new one second.
        assertEquals(2, added.getJSONArray("schools").length());
        assertEquals(school, added.getJSONArray("schools").getJSONObject(1).getString("schoolId"));
        assertEquals("selectingSchool", login(app, "parent", "13500000005", "moved1").getString("phase"));
    }

    @Test
    public void signedInTeacherSetsTheName() throws Exception {
        MainActivity app = AppHarness.start();
        signIn(app, "teacher");
        JSONObject auth = password(app, "{\"role\":\"teacher\",\"action\":\"name\",\"name\":\"王老师\"}").getJSONObject("auth");
        assertEquals("王老师", auth.getString("name"));
    }

    /** This phone's device id, as its signing identity names it. */
    public static String phoneOf(MainActivity app) throws Exception {
        // getOrCreateDescriptor creates the signing identity if the phone has none yet, so this
        // also works before any enrollment.
        return new DeviceSigningIdentity(app).getOrCreateDescriptor().getString("deviceId");
    }

    /**
     * On the device screen at root: with the account paid (by the test alone; the stand-in never
     * pays), the phone confirms the computer, the computer finishes, and the screen shows it approved.
     */
    public static void confirm(View root, String accountId, String requestId) throws Exception {
        // The account is marked paid directly on the server before the refresh, so that the screen
        // offers confirmation instead of the membership message.
        AppHarness.SERVER.paidAccounts.add(accountId);
        refresh(root);
        // Confirming goes through a dialog, whose positive button sends the confirmation.
        waitFor(root, "确认这台电脑").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(root, "本机已确认，等待电脑完成核对。");
        AppHarness.SERVER.completeApproval(requestId);
        refresh(root);
        // Waiting for the pending message to disappear makes sure the screen has redrawn after
        // completion before the approved message is looked for.
        AppHarness.until(10, () -> find(root, "本机已确认，等待电脑完成核对。") == null);
        waitFor(root, "设备身份已确认。学生资料是否收到，请查看业务记录。");
    }

    /** Taps the device screen's refresh between loads (the button is disabled while one runs). */
    static void refresh(View root) throws Exception {
        // Clicking a disabled button does nothing, so the first wait lets any load in progress
        // finish. The second wait lets the load started by the click finish.
        View button = waitFor(root, "刷新设备请求");
        AppHarness.until(10, button::isEnabled);
        button.performClick();
        AppHarness.until(10, button::isEnabled);
    }

    /** The descriptor of a computer with its own P-256 key. */
    public static JSONObject computer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        // secp256r1 is P-256. The public key's X.509 SubjectPublicKeyInfo bytes are sent as
        // URL-safe Base64 without padding or line breaks, with a fresh random device id each call.
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return new JSONObject().put("version", 1).put("deviceId", UUID.randomUUID().toString())
                .put("algorithm", "ECDSA-P256-SHA256-DER").put("publicKeySpki", Base64.encodeToString(
                        generator.generateKeyPair().getPublic().getEncoded(),
                        Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING));
    }

    /** Runs the main looper until a view under root shows text, and returns that view. */
    public static View waitFor(View root, String text) throws Exception {
        // Polls for up to ten seconds. On failure the message lists every text under root, to show
        // what the screen held instead.
        AppHarness.until(10, () -> find(root, text) != null);
        View found = find(root, text);
        if (found == null) throw new AssertionError("not shown: " + text + " in " + texts(root));
        return found;
    }

    private static String texts(View view) {
        // Collects texts depth-first, each TextView's text followed by a separator, recursing into
        // children of any ViewGroup.
        StringBuilder out = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + " | " : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static View find(View view, String text) {
        // Matches the whole text exactly, so a view whose text merely contains the string does not
        // count. The first match in depth-first order is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
