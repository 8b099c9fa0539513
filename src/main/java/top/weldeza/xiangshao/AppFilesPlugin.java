/*
 * Exposes file sharing, saving and printing to the web layer as a Capacitor plugin. Sharing sends
 * either plain text or a base64 payload, which is written to a cache file and handed out through a
 * content URI. Saving opens the system create-document picker and writes the payload when the
 * activity result arrives. Printing renders the given HTML in an offscreen, locked-down WebView
 * and passes it to the system print service. A single save gate (savingCall, restorePendingSave)
 * and the printing field keep saves and prints from overlapping, and calls carrying a reportScope
 * run each sensitive step through AccountRuntime with a document guard taken from MainActivity.
 */
package top.weldeza.xiangshao;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import top.weldeza.xiangshao.account.AccountRuntime;

@CapacitorPlugin(name = "AppFiles")
public class AppFilesPlugin extends Plugin {
    /**
     * Counted in characters of the base64 string, and also used as the HTML length limit for
     * print; 16,777,216 base64 characters decode to at most about 12,582,912 bytes.
     */
    private static final int MAX_BASE64_LENGTH = 16 * 1024 * 1024;
    /**
     * Written into the saved instance Bundle only while a save is in flight, so a recreated plugin
     * knows a picker result may still arrive.
     */
    private static final String SAVE_GATE_PENDING_KEY = "xiangshao.saveGatePending";
    /**
     * Holder of the save gate; set only by takeSaveGate and cleared only by releaseSaveGate, and
     * compared by identity when the picker result comes back.
     */
    private PluginCall savingCall=null;
    /**
     * Active print task; while non-null, share, save and a second print are all refused.
     */
    private ReportPrint printing=null;
    /**
     * Document guard captured for a report-scoped save, consumed once by writeSelectedFile.
     */
    private BooleanSupplier savingDocument=null;
    /**
     * Set by restoreState when a save was pending before recreation; blocks new saves and prints
     * until the restored callback is handled or the plugin is destroyed.
     */
    private boolean restorePendingSave=false;

    /**
     * Synchronized so two callers cannot both see the gate free; a pending restored save or an
     * active print also counts as busy.
     */
    private synchronized boolean takeSaveGate(PluginCall candidate) {
        if (savingCall != null || restorePendingSave || printing != null) return false;
        savingCall = candidate;
        return true;
    }

    /**
     * Returns the previous holder so the activity callback can tell whether its call is the one
     * that opened the picker.
     */
    private synchronized PluginCall releaseSaveGate() {
        PluginCall active = savingCall;
        savingCall = null;
        return active;
    }

    @Override
    protected void handleOnDestroy() {
        ReportPrint active = printing;
        if (active != null) {
            if (active.job != null) active.job.cancel();
            active.close(null, null);
        }
        releaseSaveGate();
        savingDocument = null;
        restorePendingSave = false;
    }

    @Override
    protected Bundle saveInstanceState() {
        // Only a boolean is stored; the call data itself is not kept in this Bundle.
        if (savingCall == null && !restorePendingSave) return null;
        Bundle state = new Bundle();
        state.putBoolean(SAVE_GATE_PENDING_KEY, true);
        return state;
    }

    @Override
    protected void restoreState(Bundle state) {
        if (state != null && state.getBoolean(SAVE_GATE_PENDING_KEY, false)) restorePendingSave = true;
    }

    @PluginMethod
    public void share(PluginCall call) {
        File sharedFile = null;
        synchronized (this) {
            if (printing != null) {
                call.reject("请先完成当前打印操作", "BUSY");
                return;
            }
        }
        try {
            String base64 = call.getString("base64");
            String text = call.getString("text");
            String url = call.getString("url");
            if (base64 == null && (text != null || url != null)) {
                String shared = (text == null ? "" : text) + (url == null
                    ? "" : (text == null || text.isEmpty() ? "" : "\n") + url);
                // Because && binds tighter than ||, the URL pattern is only checked when a url was
                // given; the combined text is capped at 65,536 characters.
                if (shared.isEmpty() || shared.length() > 65536 || url != null
                        && !url.matches("https?://[^\\s]+")) {
                    call.reject("分享内容为空、过大或链接无效");
                    return;
                }
                Intent textIntent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, shared);
                openShareChooser(textIntent);
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
                return;
            }
            String mimeType = call.getString("mimeType", "application/octet-stream");
            // The MIME pattern needs one slash between runs of letters, digits, '.', '+' or '-':
            // "application/pdf" passes, "text/plain; charset=utf-8" is rejected.
            if (base64 == null || base64.length() > MAX_BASE64_LENGTH
                    || !mimeType.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
                call.reject("分享文件为空、过大或类型无效");
                return;
            }
            // Malformed base64 makes decode throw IllegalArgumentException, which the
            // RuntimeException catch below turns into a rejection.
            byte[] content = Base64.decode(base64, Base64.DEFAULT);
            if (content.length == 0) {
                call.reject("分享文件为空");
                return;
            }
            // Path separators, reserved characters and control characters become underscores, so
            // "a/b:c" becomes "a_b_c"; "." and ".." are refused because they name directories.
            String fileName = call.getString("fileName", "响哨导出")
                .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
            if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                call.reject("文件名无效");
                return;
            }
            // Truncation happens after sanitizing, so the 100-character limit applies to the final
            // name.
            if (fileName.length() > 100) fileName = fileName.substring(0, 100);
            File directory = new File(getContext().getCacheDir(), "report-shares");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache unavailable");
            // Shared files are left for the receiving app to read, so they are only pruned here,
            // once older than 24 hours; a failed delete is ignored.
            File[] oldFiles = directory.listFiles();
            if (oldFiles != null) {
                for (File oldFile : oldFiles) {
                    if (System.currentTimeMillis() - oldFile.lastModified()
                            > 24L * 60 * 60 * 1000L) oldFile.delete();
                }
            }
            // The random UUID prefix keeps two shares with the same name from overwriting each
            // other.
            sharedFile = new File(directory, UUID.randomUUID() + "-" + fileName);
            try (OutputStream output = new FileOutputStream(sharedFile)) {
                output.write(content);
            }
            // FileProvider.getUriForFile throws IllegalArgumentException when no provider under
            // this authority covers the file, which the catch below handles.
            Uri uri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                sharedFile
            );
            Intent fileIntent = new Intent(Intent.ACTION_SEND).setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The read grant applies to URIs in the intent's ClipData, letting the app picked in
            // the chooser open the stream.
            fileIntent.setClipData(ClipData.newRawUri(fileName, uri));
            openShareChooser(fileIntent);
            JSObject result = new JSObject();
            result.put("opened", true);
            call.resolve(result);
        } catch (IOException | RuntimeException exception) {
            // Removes the partly written or unshared cache file so failures do not accumulate.
            if (sharedFile != null) sharedFile.delete();
            call.reject("未能打开系统分享，请保存文件后重试");
        }
    }

    void openShareChooser(Intent intent) { getActivity().startActivity(Intent.createChooser(intent, "分享训练文件")); }

    @PluginMethod
    public void print(PluginCall call) {
        String html = call.getString("html");
        String name = call.getString("jobName", "响哨详细报告");
        if (html == null || html.trim().isEmpty() || html.length() > MAX_BASE64_LENGTH
                || name == null || name.trim().isEmpty() || name.length() > 100) {
            call.reject("报告为空、过大或名称无效", "INVALID_ARGS");
            return;
        }
        // Case-insensitive, so "<HEAD lang=x>" matches and the policy is inserted right after its
        // closing '>'.
        Matcher head = Pattern.compile("<head\\b[^>]*>", Pattern.CASE_INSENSITIVE).matcher(html);
        if (!head.find()) {
            call.reject("报告格式无效", "INVALID_ARGS");
            return;
        }
        // The policy blocks scripts and all network and form targets, allowing only inline styles
        // and data: images and fonts.
        String secureHtml = html.substring(0, head.end())
            + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; "
            + "style-src 'unsafe-inline'; img-src data:; font-src data:; "
            + "base-uri 'none'; form-action 'none'\">"
            + html.substring(head.end());
        ReportPrint task;
        // Check and assignment happen under one lock so a save cannot take the gate between them.
        synchronized (this) {
            if (printing != null || savingCall != null || restorePendingSave) {
                call.reject("请先完成当前文件操作", "BUSY");
                return;
            }
            task = new ReportPrint(call, name, secureHtml);
            printing = task;
        }
        // WebView must be created on the main thread, and the handler is bound to the main looper.
        task.handler.post(task::start);
    }

    private BooleanSupplier reportDocument() {
        // Outside MainActivity the guard always answers false, so any scoped action through it
        // fails rather than runs.
        return getActivity() instanceof MainActivity
            ? ((MainActivity) getActivity()).captureReportDocumentGuard()
            : () -> false;
    }

    private boolean reportAction(
        PluginCall call,
        BooleanSupplier document,
        AccountRuntime.ReportOutput action
    ) throws IOException {
        // Calls without reportScope run the action directly and count as allowed; with a scope, a
        // null guard returns false without running the action.
        if (!call.getData().has("reportScope")) {
            action.run();
            return true;
        }
        JSObject scope = call.getObject("reportScope");
        return document != null && AccountRuntime
            .forApplication(getContext())
            .withReportScope(scope, document, action);
    }

    @PluginMethod
    public void save(PluginCall call) {
        // Scoped saves hop to the UI thread to capture the document guard and open the picker
        // inside the scope check.
        if (call.getData().has("reportScope")) {
            if (getActivity() == null) {
                call.reject("报告页面已关闭", "WORKSPACE_CHANGED");
                return;
            }
            getActivity().runOnUiThread(() -> {
                BooleanSupplier document = reportDocument();
                try {
                    if (!reportAction(call, document, () -> {
                        saveSelectedFile(call);
                        // Only records the guard if this call actually took the gate;
                        // saveSelectedFile may have rejected it as invalid or busy.
                        if (savingCall == call) savingDocument = document;
                    })) {
                        // Reached when withReportScope returned false, meaning the scope no longer
                        // matches and saveSelectedFile never ran.
                        call.reject("账号、学校或报告页面已变化，请重新生成报告",
                            "WORKSPACE_CHANGED");
                    }
                } catch (IOException | RuntimeException exception) {
                    call.reject("无法打开系统保存面板，请重试", "WRITE_FAILED");
                }
            });
            return;
        }
        saveSelectedFile(call);
    }

    /**
     * Validates the request, takes the save gate and launches the picker; the payload is not
     * decoded here but re-read from the call in the callback.
     */
    private void saveSelectedFile(PluginCall call) {
        String base64 = call.getString("base64");
        String mimeType = call.getString("mimeType", "application/octet-stream");
        String fileName = call.getString("fileName", "响哨导出");
        if (base64 == null || base64.length() > MAX_BASE64_LENGTH) {
            call.reject("导出文件为空或过大，请缩小导出范围");
            return;
        }
        if (!mimeType.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+")) {
            call.reject("文件类型无效");
            return;
        }
        String safeName = fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (safeName.length() > 100) safeName = safeName.substring(0, 100);
        // The gate is taken only after validation, so a malformed request never blocks later
        // saves.
        if (!takeSaveGate(call)) {
            call.reject("正在保存文件，请先完成当前操作", "BUSY");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Only offer destinations stored on this device.
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_TITLE, safeName);
            // The callback is looked up by this method name, so it must match writeSelectedFile.
            startActivityForResult(call, intent, "writeSelectedFile");
        } catch (RuntimeException exception) {
            // Releasing here keeps a failed launch from leaving the gate held forever.
            releaseSaveGate();
            call.reject("未能打开系统保存面板，请重试");
        }
    }

    @ActivityCallback
    private void writeSelectedFile(PluginCall call, ActivityResult result) {
        BooleanSupplier document = savingDocument;
        savingDocument = null;
        PluginCall activeCall = releaseSaveGate();
        if (call == null) return;
        // A different call is accepted only after recreation: no live holder, a restored pending
        // save, and a call with the dangling callback ID. Its guard is null, so a restored scoped
        // save ends as WORKSPACE_CHANGED.
        if (call != activeCall) {
            if (activeCall != null
                    || !restorePendingSave
                    || !PluginCall.CALLBACK_ID_DANGLING.equals(call.getCallbackId())) return;
            restorePendingSave = false;
        }
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("已取消保存", "CANCELLED");
            return;
        }
        Uri destination = result.getData().getData();
        // Only content: URIs from the picker are written; anything else is refused.
        if (destination == null || !"content".equals(destination.getScheme())) {
            call.reject("未取得文件保存位置");
            return;
        }
        String base64 = call.getString("base64");
        if (base64 == null || base64.length() > MAX_BASE64_LENGTH) {
            call.reject("导出内容已失效，请重新生成");
            return;
        }
        try {
            // Decoding before the scope check means malformed base64 fails through the
            // IllegalArgumentException catch without opening the file.
            byte[] content = android.util.Base64.decode(base64, android.util.Base64.DEFAULT);
            // The write runs inside the scope action, so nothing reaches the file once the
            // account, school or report page has changed.
            if (!reportAction(call, document, () -> {
                try (OutputStream output = openDestination(destination)) {
                    // openOutputStream can return null; that is turned into an IOException so the
                    // same rejection path applies.
                    if (output == null) throw new IOException("无法打开所选文件");
                    output.write(content);
                    output.flush();
                }
            })) {
                call.reject("账号、学校或报告页面已变化，请重新生成报告",
                    "WORKSPACE_CHANGED");
                return;
            }
        } catch (IOException | IllegalArgumentException | SecurityException exception) {
            call.reject("保存失败，请检查所选位置后重试");
            return;
        }
        JSObject response = new JSObject();
        response.put("saved", true);
        call.resolve(response);
    }

    OutputStream openDestination(Uri destination) throws IOException {
        return getContext().getContentResolver().openOutputStream(destination, "w");
    }

    /**
     * Owns one print from WebView load to print-job finish. Listeners, timers and cancellation
     * signals all hang off this task, and close tears them down once.
     */
    private final class ReportPrint {
        /**
         * Bound to the main looper so WebView work, timers and close run on the main thread.
         */
        final Handler handler = new Handler(Looper.getMainLooper());
        final PluginCall call;
        final String name;
        final String html;
        BooleanSupplier document;
        WebView view;
        PrintJob job;
        /**
         * Set once the call is resolved; after that close never rejects the call.
         */
        boolean opened;
        /**
         * Set when present starts, so a repeated page-finished event or a late load error cannot
         * act twice.
         */
        boolean requested;
        boolean closed;
        /**
         * Volatile because revoke sets it immediately so that layout or write work checking
         * current() sees the change.
         */
        volatile boolean revoked;
        volatile CancellationSignal layoutCancellation;
        volatile CancellationSignal writeCancellation;
        AccountRuntime runtime;
        MainActivity reportHost;
        /**
         * Registered with the runtime and the activity; any account or document change revokes the
         * task.
         */
        final Runnable invalidation = () -> revoke(
            "账号、学校或报告页面已变化，请重新生成报告", "WORKSPACE_CHANGED");
        /**
         * Re-runs scheduleExpiry, which re-reads the remaining time instead of trusting the first
         * value.
         */
        final Runnable expiry = this::scheduleExpiry;
        /**
         * Posted for 30 seconds before loading; removed once the print panel opens or the task
         * closes.
         */
        final Runnable timeout = () -> close("报告加载超时，请重试", "TIMEOUT");

        ReportPrint(PluginCall reportCall, String jobName, String content) {
            call = reportCall;
            name = jobName;
            html = content;
        }

        /**
         * A task stops owning state once closed or replaced; current() also turns false as soon as
         * revoke runs.
         */
        boolean owns() { return !closed && printing == this; }
        boolean current() { return owns() && !revoked; }
        boolean available() {
            Activity activity = getActivity();
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        }

        /**
         * Listeners are registered before the scope check, so a change right after the check still
         * revokes the task.
         */
        void start() {
            if (!current()) return;
            if (!available()) { close("页面已关闭，请重新打开报告", "CANCELLED"); return; }
            try {
                document = reportDocument();
                if (call.getData().has("reportScope")) {
                    runtime = AccountRuntime.forApplication(getContext());
                    runtime.addAnalysisListener(invalidation);
                    if (getActivity() instanceof MainActivity) {
                        reportHost = (MainActivity) getActivity();
                        reportHost.addReportDocumentListener(invalidation);
                    }
                }
                // An empty action only checks that the scope is valid at this moment.
                if (!reportAction(call, document, () -> {})) {
                    close("账号或学校已变化，请重新生成报告", "WORKSPACE_CHANGED");
                    return;
                }
                scheduleExpiry();
                // scheduleExpiry may already have revoked the task, so the WebView is only built
                // while still current.
                if (!current()) return;
                view = new WebView(getActivity());
                // Scripts, storage, file and content access and network loads are all disabled for
                // the untrusted report HTML.
                view.getSettings().setJavaScriptEnabled(false);
                view.getSettings().setDomStorageEnabled(false);
                view.getSettings().setAllowFileAccess(false);
                view.getSettings().setAllowContentAccess(false);
                view.getSettings().setBlockNetworkLoads(true);
                view.setWebViewClient(new WebViewClient() {
                    // Refusing every navigation keeps the view on the injected report.
                    @Override public boolean shouldOverrideUrlLoading(
                        WebView web,
                        WebResourceRequest request
                    ) { return true; }

                    @Override public WebResourceResponse shouldInterceptRequest(
                        WebView web,
                        WebResourceRequest request
                    ) {
                        // data: sub-resources load normally; every other request gets an empty
                        // text response instead of hitting the network.
                        if ("data".equals(request.getUrl().getScheme())) return null;
                        return new WebResourceResponse("text/plain", "UTF-8",
                            new ByteArrayInputStream(new byte[0]));
                    }

                    @Override public boolean shouldOverrideUrlLoading(WebView web, String url) {
                        return true;
                    }

                    @Override public void onPageFinished(WebView web, String url) {
                        // Only the top document load, reported as about:blank, triggers present,
                        // and only once.
                        if (!current() || web != view || !"about:blank".equals(url)
                                || requested) return;
                        present();
                    }

                    @Override public void onReceivedError(
                        WebView web,
                        int code,
                        String description,
                        String failingUrl
                    ) {
                        if (current() && !requested && "about:blank".equals(failingUrl))
                            close("报告加载失败，请重试", "PRINT_FAILED");
                    }
                });
                handler.postDelayed(timeout, 30_000L);
                view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
            } catch (IOException | RuntimeException exception) {
                close("无法准备打印报告，请重试", "PRINT_FAILED");
            }
        }

        /**
         * Marks the request first so that WebView events arriving during present are ignored.
         */
        void present() {
            if (!available()) { close("页面已关闭，请重新打开报告", "CANCELLED"); return; }
            requested = true;
            try {
                PrintManager manager = (PrintManager) getActivity()
                    .getSystemService(Context.PRINT_SERVICE);
                if (manager == null) { close("系统打印暂不可用", "PRINT_FAILED"); return; }
                // The WebView's own adapter does the rendering; the wrapper rechecks the scope and
                // the task state before each layout and write.
                PrintDocumentAdapter source = view.createPrintDocumentAdapter(name);
                PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                    @Override public void onStart() { source.onStart(); }
                    @Override public void onLayout(
                        PrintAttributes oldAttributes,
                        PrintAttributes newAttributes,
                        CancellationSignal cancellation,
                        LayoutResultCallback callback,
                        Bundle metadata
                    ) {
                        if (!current()) { callback.onLayoutCancelled(); return; }
                        // A signal owned by the task is handed to the WebView adapter so both the
                        // framework's cancellation and revoke or close can stop it.
                        CancellationSignal layoutCancellation = new CancellationSignal();
                        ReportPrint.this.layoutCancellation = layoutCancellation;
                        cancellation.setOnCancelListener(layoutCancellation::cancel);
                        try {
                            if (cancellation.isCanceled()) {
                                callback.onLayoutCancelled();
                                return;
                            }
                            // The scope is rechecked on every layout; a failed check cancels the
                            // layout and revokes the whole task.
                            if (!reportAction(call, document, () -> {
                                if (!current() || layoutCancellation.isCanceled()) {
                                    callback.onLayoutCancelled();
                                    return;
                                }
                                source.onLayout(oldAttributes, newAttributes,
                                    layoutCancellation, callback, metadata);
                            })) {
                                callback.onLayoutCancelled();
                                revoke("报告输出权限已变化，请重新生成报告", "WORKSPACE_CHANGED");
                            }
                        } catch (IOException | RuntimeException exception) {
                            callback.onLayoutCancelled();
                            revoke("打印排版已中断，请重试", "PRINT_FAILED");
                        }
                    }
                    @Override public void onWrite(
                        PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellation,
                        WriteResultCallback callback
                    ) {
                        if (!current()) { callback.onWriteCancelled(); return; }
                        // Same pattern as layout: a task-owned signal, the framework cancellation
                        // forwarded to it, and a scope check before writing pages.
                        CancellationSignal writeCancellation = new CancellationSignal();
                        ReportPrint.this.writeCancellation = writeCancellation;
                        cancellation.setOnCancelListener(writeCancellation::cancel);
                        try {
                            if (cancellation.isCanceled()) {
                                callback.onWriteCancelled();
                                return;
                            }
                            if (!reportAction(call, document, () -> {
                                if (!current() || writeCancellation.isCanceled()) {
                                    callback.onWriteCancelled();
                                    return;
                                }
                                source.onWrite(pages, destination, writeCancellation, callback);
                            })) {
                                callback.onWriteCancelled();
                                revoke("报告输出权限已变化，请重新生成报告", "WORKSPACE_CHANGED");
                            }
                        } catch (IOException | RuntimeException exception) {
                            callback.onWriteCancelled();
                            revoke("打印写出已中断，请重试", "PRINT_FAILED");
                        }
                    }
                    @Override public void onFinish() {
                        // close runs with a null message even if the source throws, so the already
                        // resolved call is never rejected.
                        try { source.onFinish(); }
                        finally { close(null, null); }
                    }
                };
                // The print job is started inside the scope check so it cannot open after the
                // scope has changed.
                if (!reportAction(call, document, () -> {
                    job = manager.print(name, adapter, new PrintAttributes.Builder().build());
                })) {
                    close("账号、学校或报告页面已变化，请重新生成报告", "WORKSPACE_CHANGED");
                    return;
                }
                // If the task was revoked while print() ran, the new job is cancelled rather than
                // left open.
                if (job == null || !current()) {
                    if (job != null) job.cancel();
                    close("未能打开系统打印面板，请重试", "PRINT_FAILED");
                    return;
                }
                // After opened is set, timeouts and later failures only clean up; the call already
                // reports success.
                opened = true;
                handler.removeCallbacks(timeout);
                JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (IOException | RuntimeException exception) {
                close("未能打开系统打印面板，请重试", "PRINT_FAILED");
            }
        }

        void scheduleExpiry() {
            // Unscoped prints have no runtime and never expire. Example: 90,000 ms remaining posts
            // expiry after 90 seconds, where the time is checked again; zero or less revokes at
            // once.
            if (!current() || runtime == null) return;
            handler.removeCallbacks(expiry);
            try {
                long remaining = runtime.reportRemainingMillis(
                    call.getObject("reportScope"), document);
                if (remaining <= 0) {
                    revoke("报告输出权限已到期，请重新生成报告", "WORKSPACE_CHANGED");
                } else {
                    handler.postDelayed(expiry, remaining);
                }
            } catch (IOException | RuntimeException exception) {
                revoke("报告输出权限无法确认，请重新生成报告", "WORKSPACE_CHANGED");
            }
        }

        /**
         * Sets revoked and cancels in-flight layout and write signals immediately; cancelling the
         * job and closing are posted to the main thread.
         */
        void revoke(String message, String code) {
            revoked = true;
            CancellationSignal currentLayout = layoutCancellation;
            CancellationSignal currentWrite = writeCancellation;
            if (currentLayout != null) currentLayout.cancel();
            if (currentWrite != null) currentWrite.cancel();
            handler.post(() -> {
                if (!owns()) return;
                try { if (job != null) job.cancel(); }
                finally { close(message, code); }
            });
        }

        void close(String message, String code) {
            // owns() makes close run at most once; later calls return at once.
            if (!owns()) return;
            closed = true;
            handler.removeCallbacks(timeout);
            handler.removeCallbacks(expiry);
            if (runtime != null) runtime.removeAnalysisListener(invalidation);
            if (reportHost != null) reportHost.removeReportDocumentListener(invalidation);
            CancellationSignal currentLayout = layoutCancellation;
            CancellationSignal currentWrite = writeCancellation;
            if (currentLayout != null) currentLayout.cancel();
            if (currentWrite != null) currentWrite.cancel();
            // printing is cleared under the plugin lock, matching the lock used when print and
            // takeSaveGate read it.
            synchronized (AppFilesPlugin.this) {
                if (printing == this) printing = null;
            }
            if (view != null) { view.stopLoading(); view.destroy(); view = null; }
            // Rejects only when a message is given and the call has not already been resolved.
            if (message != null && !opened) call.reject(message, code);
        }
    }
}
