/*
 * Exercises the AppFiles plugin from the mobile PE page under Robolectric: sharing text and files
 * through the system chooser, saving through the document picker, rejecting bad arguments, and
 * refusing other file calls while a print job is pending. Calls whose answer comes back at once go
 * through AppHarness.plugin, which loads the page and waits for the answer. Save and print call
 * the bridge directly, because their answers arrive only after a later event: a picker result, or
 * the print timing out. shared reads the activity the last share started, so it is called once per
 * share, after that share.
 */
package top.weldeza.xiangshao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppFilesPluginTest {
    /**
     * Every call in these tests is made as if from this page, and AppHarness.plugin loads it
     * before each call.
     */
    private static final String PAGE = "/pe/m/index.html";
    /**
     * The Base64 payload that the share and save tests expect to read back, decoded, as the text
     * hello.
     */
    private static final String HELLO = "aGVsbG8=";

    /**
     * Takes alternating key and value strings. The count must be even: with an odd count the last
     * key reads past the end of the array and throws.
     */
    static JSObject data(String... pairs) {
        JSObject data = new JSObject();
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return data;
    }

    static JSONObject files(MainActivity app, String method, JSObject data) throws Exception {
        return AppHarness.plugin(app, PAGE, "AppFiles", method, data);
    }

    /** The intent inside the chooser that the last share opened. */
    static Intent shared(MainActivity app) {
        // getNextStartedActivity consumes the intent it returns, so calling this twice after one
        // share does not return the same chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareTextOpensTheChooser() throws Exception {
        MainActivity app = AppHarness.start();
        // The plugin joins text and url with a newline into EXTRA_TEXT, which the next assertion
        // checks character for character.
        assertTrue(files(app, "share", data("text", "成绩", "url", "https://example.org/r")).getBoolean("opened"));
        assertEquals("成绩\nhttps://example.org/r", shared(app).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareFileHandsOutItsBytesThroughTheFileProvider() throws Exception {
        MainActivity app = AppHarness.start();
        files(app, "share", data("base64", HELLO, "mimeType", "text/plain", "fileName", "a/b.txt"));
        Uri uri = shared(app).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("top.weldeza.xiangshao.fileprovider", uri.getAuthority());
        // The stored name ends with a hyphen followed by the given name, with its slash replaced
        // by an underscore. Only this suffix is asserted, so whatever precedes it may vary.
        assertTrue(uri.getLastPathSegment().endsWith("-a_b.txt"));
        try (InputStream input = app.getContentResolver().openInputStream(uri)) {
            assertEquals("hello", new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    public void saveWritesTheDocumentThePickerReturns() throws Exception {
        MainActivity app = AppHarness.start();
        AtomicReference<JSObject> answer = new AtomicReference<>();
        app.getBridge().callPluginMethod("AppFiles", "save", data("base64", HELLO, "mimeType", "application/pdf",
                "fileName", "r.pdf"), (call, result, error) -> answer.set(error == null ? result : error));
        Intent picker = shadowOf(app).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("r.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        Uri chosen = Uri.parse("content://documents/r.pdf");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The output stream must be registered for the chosen URI before the result is delivered,
        // so that the plugin's write lands in written.
        shadowOf(app.getContentResolver()).registerOutputStream(chosen, written);
        shadowOf(app).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(chosen));
        // Idling the main looper lets the plugin handle the picker result and finish writing
        // before the answer and bytes are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer.get().getBoolean("saved"));
        assertEquals("hello", written.toString("UTF-8"));
    }

    @Test
    public void badCallsGetThePluginsRejections() throws Exception {
        MainActivity app = AppHarness.start();
        // Each rejection comes back wrapped as an error object by AppHarness.plugin. A non-http
        // url, a mime type without a slash, and print HTML lacking a head element are refused in
        // turn.
        assertEquals("分享内容为空、过大或链接无效",
                files(app, "share", data("url", "ftp://example.org")).getJSONObject("error").getString("message"));
        assertEquals("分享文件为空、过大或类型无效",
                files(app, "share", data("base64", HELLO, "mimeType", "text")).getJSONObject("error").getString("message"));
        assertEquals("文件类型无效",
                files(app, "save", data("base64", HELLO, "mimeType", "pdf")).getJSONObject("error").getString("message"));
        assertEquals("INVALID_ARGS",
                files(app, "print", data("html", "<p>no head</p>")).getJSONObject("error").getString("code"));
    }

    @Test
    public void printHoldsOtherFileWorkUntilItsPageLoadsOrTimesOut() throws Exception {
        MainActivity app = AppHarness.start();
        AtomicReference<JSObject> print = new AtomicReference<>();
        app.getBridge().callPluginMethod("AppFiles", "print", data("html", "<html><head></head><body>r</body></html>"),
                (call, result, error) -> print.set(error == null ? result : error));
        // The idle lets print start and take the busy hold before save and share are tried.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("BUSY", files(app, "save", data("base64", HELLO)).getJSONObject("error").getString("code"));
        assertEquals("BUSY", files(app, "share", data("text", "t")).getJSONObject("error").getString("code"));
        // Robolectric's WebView renders nothing, so the report page never finishes loading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("TIMEOUT", print.get().getString("code"));
        assertTrue(files(app, "share", data("text", "t")).getBoolean("opened"));
    }
}
