/*
 * Hosts the Capacitor web app and connects native services to its WebView. load() creates the
 * account, analysis-history and commerce message bridges on the WebView, and a page-start listener
 * tells each of them when the document changes. A physical volume-key press is forwarded to the
 * page as a volumeKey event through a JavaScript probe when the dispatcher agrees; if the page
 * reports that a run failed to start, the system music volume is adjusted instead. While resumed,
 * the activity polls the page state every 300 ms, marks the app as foreground and tracks whether a
 * Wi-Fi or Ethernet network is up; onPause undoes each of these. A notification tap arrives as an
 * OPEN_MESSAGES intent, which sends the page to its notifications route.
 */
package top.weldeza.xiangshao;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import top.weldeza.xiangshao.account.AccountMessageBridge;
import top.weldeza.xiangshao.account.AccountRuntime;
import top.weldeza.xiangshao.account.AnalysisHistoryMessageBridge;
import top.weldeza.xiangshao.account.HapticPatterns;
import top.weldeza.xiangshao.account.VolumeKeyDispatcher;
import top.weldeza.xiangshao.commerce.CommerceEntitlementMessageBridge;
import top.weldeza.xiangshao.commerce.CommerceMessageBridge;
import top.weldeza.xiangshao.commerce.CommerceRuntime;

public class MainActivity extends BridgeActivity {

    private CommerceMessageBridge commerceBridge;
    private CommerceEntitlementMessageBridge commerceEntitlementBridge;
    private final VolumeKeyDispatcher volumeKeyDispatcher = new VolumeKeyDispatcher();
    private AccountMessageBridge accountBridge;
    /**
     * Set when a press of this key was forwarded, so its auto-repeats and its key-up are swallowed
     * instead of reaching the system; cleared on that key-up or in onPause.
     */
    private boolean volumeDownCaptured;
    private boolean volumeUpCaptured;
    private WebView volumeKeyWebView;
    private int lastForwardedKeyCode = -1;
    private AnalysisHistoryMessageBridge analysisHistoryBridge;
    /**
     * Non-null only while a poll is scheduled, which also keeps startProbePolling from starting a
     * second loop.
     */
    private Runnable probeRunnable;
    /**
     * Bound to the main looper so the polling runnable, and its evaluateJavascript call, run on
     * the UI thread that WebView calls require.
     */
    private final Handler probeHandler = new Handler(Looper.getMainLooper());
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats of a press that was already forwarded are consumed so holding the key does not
        // also change the system volume.
        if (event.getRepeatCount() > 0 && (
                (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeDownCaptured) ||
                (keyCode == KeyEvent.KEYCODE_VOLUME_UP && volumeUpCaptured))) {
            return true;
        }
        // Only the first event of a press (repeat count 0) is forwarded. Holding volume-down gives
        // repeat 0, which is forwarded and captured, then repeats 1..n, which the branch above
        // swallows, then a key-up that onKeyUp swallows. If forwarding is refused, no flag is set
        // and every event of that press goes to super, so the system volume changes as usual.
        if (isVolumeKeyCode(keyCode) && event.getRepeatCount() == 0 && forwardVolumeKey(keyCode)) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) volumeDownCaptured = true;
            else volumeUpCaptured = true;
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A key-up is consumed only when its key-down was forwarded; the flag is cleared so the
        // next press starts fresh.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && volumeDownCaptured) {
            volumeDownCaptured = false;
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && volumeUpCaptured) {
            volumeUpCaptured = false;
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    private static boolean isVolumeKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
    }

    /**
     * Builds a self-invoking script whose return value is a status string: 'no-handler',
     * 'blocked:hidden', 'blocked:input' (a focused form field), 'blocked:modal' (a visible sheet
     * or aria-modal element), 'error' on any exception, or else 'handled'. With a null key it only
     * runs these checks. With "down" or "up" it dispatches the volumeKey message and returns
     * 'start-failed' when the #sw-exit element is absent both before and after the dispatch.
     */
    private static String volumeProbeScript(String key) {
        return "(function(){try{if(!window.peAccount||typeof peAccount.onmessage!=='function')return 'no-handler';" +
            "if(document.visibilityState==='hidden')return 'blocked:hidden';" +
            "var f=document.activeElement;if(f&&(f.tagName==='INPUT'||f.tagName==='TEXTAREA'||f.tagName==='SELECT'||f.isContentEditable))return 'blocked:input';" +
            "var ms=document.querySelectorAll('.m-sheet-ov,[aria-modal=\"true\"]');" +
            "for(var i=0;i<ms.length;i++){var m=ms[i];var r=m.getBoundingClientRect();if(r.width>0||r.height>0){return 'blocked:modal';}}" +
            (key == null ? "return 'handled';" :
            "var wasRunning=!!document.querySelector('#sw-exit');peAccount.onmessage({data:JSON.stringify({event:'volumeKey',key:'" + key + "'})});var nowRunning=!!document.querySelector('#sw-exit');if(!wasRunning&&!nowRunning)return 'start-failed';return 'handled';") +
            "}catch(e){return 'error';}})()";
    }

    /** Forward a physical volume-key press to the WebView's account bridge.
     *  If the page reports that a run failed to start, the system music
     *  volume is adjusted instead, with Android's own volume panel shown.
     *  Returns true if the key event was consumed.
     */
    private boolean forwardVolumeKey(int keyCode) {
        // Readiness needs both an armed account bridge and a WebView showing a page the bridge
        // accepts for volume keys; the dispatcher combines these with the key and the current
        // uptime.
        boolean bridgeReady = accountBridge != null && accountBridge.isVolumeKeyArmed();
        WebView wv = volumeKeyWebView;
        boolean webViewReady = wv != null
                && AccountMessageBridge.isVolumeKeyPageUrl(wv.getUrl());
        long now = SystemClock.uptimeMillis();
        if (!volumeKeyDispatcher.shouldConsumeKeyDown(keyCode, 0, bridgeReady, webViewReady, true, now)) {
            return false;
        }
        String key = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ? "down" : "up";
        lastForwardedKeyCode = keyCode;
        // The key is consumed before the page answers, because the callback runs asynchronously;
        // when the answer is start-failed, the volume change the user expected is applied through
        // compensateSystemVolume.
        wv.evaluateJavascript(volumeProbeScript(key), result -> {
            volumeKeyDispatcher.onProbeResult(result);
            if ("start-failed".equals(volumeKeyDispatcher.cachedProbeResult())) {
                compensateSystemVolume(keyCode);
            }
        });
        return true;
    }

    /**
     * Applies one step to the music stream: up raises it and any other code lowers it, with the
     * system volume panel shown. Runtime failures from the audio service are ignored, so the press
     * simply has no effect.
     */
    private void compensateSystemVolume(int keyCode) {
        try {
            AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audio != null) {
                audio.adjustStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        keyCode == KeyEvent.KEYCODE_VOLUME_UP
                                ? AudioManager.ADJUST_RAISE
                                : AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_VIBRATE);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** Fire a haptic pattern requested by the account bridge. Runtime
     *  failures are swallowed.
     *  Writes a one-line diagnostic log to pe-haptic.log in app-specific
     *  external files.
     */
    private void performHaptic(String kind) {
        long t0 = SystemClock.uptimeMillis();
        String result = "unknown";
        String source = "unknown";
        boolean hasVibrator = false;
        boolean hasAmp = false;
        try {
            // A null pattern means the requested kind has no mapping, so nothing vibrates and
            // result is recorded as unknown-kind.
            long[] pattern = HapticPatterns.patternFor(kind);
            if (pattern == null) { result = "unknown-kind"; return; }
            Vibrator vibrator = null;
            // From API 31 the default vibrator comes from VibratorManager; if that fails or is
            // unavailable, the older VIBRATOR_SERVICE lookup is used and source records which one
            // served.
            if (Build.VERSION.SDK_INT >= 31) {
                try {
                    VibratorManager vm = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                    if (vm != null) { vibrator = vm.getDefaultVibrator(); source = "vibrator-manager"; }
                } catch (RuntimeException ignored) {
                    // Fall back to the legacy vibrator service.
                }
            }
            if (vibrator == null) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                source = "legacy-vibrator";
            }
            if (vibrator == null || !vibrator.hasVibrator()) { result = "no-vibrator"; return; }
            hasVibrator = true;
            try {
                hasAmp = vibrator.hasAmplitudeControl();
            } catch (RuntimeException ignored) {
                // Amplitude support is only reported in the diagnostic log.
            }
            // Repeat index -1 plays the pattern once; from API 26 it is wrapped in a waveform
            // VibrationEffect, and earlier releases take the raw array.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1));
            } else {
                vibrator.vibrate(pattern, -1);
            }
            result = "ok";
        } catch (RuntimeException exception) {
            // Any runtime failure is reduced to its class simple name, for example
            // error:SecurityException, and still reaches the log in finally.
            result = "error:" + exception.getClass().getSimpleName();
        } finally {
            writeHapticDiag(kind, source, hasVibrator, hasAmp, result, t0);
        }
    }

    private void writeHapticDiag(String kind, String source, boolean hasVibrator, boolean hasAmp, String result, long t0) {
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; the log line is
            // then dropped.
            File dir = getExternalFilesDir(null);
            if (dir == null) return;
            File log = new File(dir, "pe-haptic.log");
            // The timestamp has no year, and costMs is uptime elapsed since performHaptic began,
            // including the service lookups.
            String ts = DateFormat.format("MM-dd HH:mm:ss", new Date()).toString();
            long cost = SystemClock.uptimeMillis() - t0;
            String line = ts + " kind=" + kind + " src=" + source
                    + " hasVib=" + hasVibrator + " amp=" + hasAmp
                    + " result=" + result + " costMs=" + cost + "\n";
            // Opened in append mode, so every call adds a line such as "kind=x src=legacy-vibrator
            // hasVib=true amp=false result=ok costMs=3" after the timestamp.
            try (FileOutputStream fos = new FileOutputStream(log, true)) {
                fos.write(line.getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // Diagnostic write failures are ignored.
        }
    }

    private void startProbePolling() {
        if (probeRunnable != null) return;
        probeRunnable = new Runnable() {
            @Override
            public void run() {
                final AccountMessageBridge bridge = accountBridge;
                final WebView wv = volumeKeyWebView;
                // A null key makes the probe only check the page state and never dispatch a key;
                // the result is still handed to the dispatcher so its cached state follows the
                // page between presses.
                if (bridge != null && wv != null && bridge.isVolumeKeyArmed()) {
                    wv.evaluateJavascript(volumeProbeScript(null),
                            result -> volumeKeyDispatcher.onProbeResult(result));
                }
                // The runnable reschedules itself even when the bridge is not armed, so polling
                // continues until stopProbePolling removes it.
                probeHandler.postDelayed(this, 300);
            }
        };
        probeHandler.postDelayed(probeRunnable, 300);
    }

    private void stopProbePolling() {
        if (probeRunnable != null) {
            probeHandler.removeCallbacks(probeRunnable);
            // Clearing the field lets the next onResume start a fresh loop.
            probeRunnable = null;
        }
    }

    /**
     * Before load() installs the account bridge or after onDestroy releases it, callers get a
     * guard that always answers false, and listener calls are ignored.
     */
    public BooleanSupplier captureReportDocumentGuard() {
        AccountMessageBridge bridge = accountBridge;
        return bridge != null ? bridge.captureReportDocumentGuard() : () -> false;
    }

    public void addReportDocumentListener(Runnable listener) {
        AccountMessageBridge bridge = accountBridge;
        if (bridge != null) bridge.addReportDocumentListener(listener);
    }

    public void removeReportDocumentListener(Runnable listener) {
        AccountMessageBridge bridge = accountBridge;
        if (bridge != null) bridge.removeReportDocumentListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        AccountMessageBridge bridge = accountBridge;
        // Tells the account bridge the activity is visible again; onPause sets this back to false.
        if (bridge != null) bridge.setVolumeKeyForeground(true);
        WebView wv = volumeKeyWebView;
        if (wv != null && AccountMessageBridge.isVolumeKeyPageUrl(wv.getUrl())) {
            // Runs the page's volume sync hook, if the page defines one, only on a page accepted
            // for volume keys, and any script error is swallowed.
            wv.evaluateJavascript(
                    "try{if(window.peFitnessVolumeSync)window.peFitnessVolumeSync();}catch(e){}",
                    null);
        }
        startProbePolling();
        AnalysisHistoryMessageBridge historyBridge = analysisHistoryBridge;
        if (historyBridge != null) historyBridge.resume();
        AccountRuntime runtime = AccountRuntime.forApplication(getApplicationContext());
        runtime.setHostForeground(true);
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return;
        }
        // A new callback is created on each resume; transferNetwork holds the current one and
        // onPause clears it.
        transferNetwork = new ConnectivityManager.NetworkCallback() {
            // Holds every matching network currently up. Callbacks run on a ConnectivityManager
            // thread, so both methods synchronize on the callback.
            private final Set<Network> available = new HashSet<>();

            @Override
            public synchronized void onAvailable(Network network) {
                // A callback that onPause has already replaced or cleared ignores late events, so
                // it cannot change the runtime state after unregistering.
                if (transferNetwork != this) {
                    return;
                }
                available.add(network);
                runtime.setTransferNetwork(true);
            }

            @Override
            public synchronized void onLost(Network network) {
                if (transferNetwork != this) {
                    return;
                }
                available.remove(network);
                // Transfer stays true while any tracked network remains: with Wi-Fi and Ethernet
                // both up, losing Wi-Fi leaves one entry, so the value is still true.
                runtime.setTransferNetwork(!available.isEmpty());
            }
        };
        try {
            // clearCapabilities drops the builder's default capability requirements, so matching
            // depends only on transport, and listing two transports accepts either Wi-Fi or
            // Ethernet.
            manager.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .clearCapabilities()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
                            .build(),
                    transferNetwork);
        } catch (RuntimeException exception) {
            // Cleared so onPause does not unregister a callback that was never registered; the
            // long toast tells the user that pending records are still checked when they return to
            // the app.
            transferNetwork = null;
            Toast.makeText(this, "暂未开启网络变化提醒，回到APP时仍会检查待发记录。", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onPause() {
        // Capture flags are reset because a key-up that arrives after the pause should not be
        // swallowed for a press the page no longer tracks.
        volumeDownCaptured = false;
        volumeUpCaptured = false;
        stopProbePolling();
        volumeKeyDispatcher.reset();
        AnalysisHistoryMessageBridge historyBridge = analysisHistoryBridge;
        if (historyBridge != null) historyBridge.pause();
        AccountMessageBridge bridge = accountBridge;
        if (bridge != null) bridge.setVolumeKeyForeground(false);
        AccountRuntime.forApplication(getApplicationContext()).setHostForeground(false);
        // The field is cleared before unregistering so any callback still in flight hits the
        // identity check and returns.
        ConnectivityManager.NetworkCallback callback = transferNetwork;
        transferNetwork = null;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (callback != null && manager != null) {
            manager.unregisterNetworkCallback(callback);
        }
        // super.onPause runs last, after every foreground flag and poll has been turned off.
        super.onPause();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so that they are included in the bridge it
        // creates.
        registerPlugin(AppFilesPlugin.class);
        registerPlugin(AppPushPlugin.class);
        super.onCreate(savedInstanceState);

        openMessages(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openMessages(intent);
    }

    private void openMessages(Intent intent) {
        // Only the OPEN_MESSAGES action sent by the push receiver is handled; any other intent
        // leaves the page as it is.
        if (intent == null || !"top.weldeza.xiangshao.OPEN_MESSAGES".equals(intent.getAction())) {
            return;
        }
        if (getBridge() != null) {
            getBridge().getWebView().loadUrl("https://localhost/training/index.html#/packages/notifications/index");
            // Clearing the action makes a later pass over the same intent return early; if the
            // bridge does not exist yet, the action is kept.
            intent.setAction(null);
        }
    }

    @Override
    protected void load() {
        // All bridges and the page-start listener are installed before super.load(); if the
        // WebView is not found, every bridge field stays null and each caller's null check skips
        // that bridge.
        WebView webView = (WebView) findViewById(com.getcapacitor.android.R.id.webview);
        if (webView != null) {
            webView.setBackgroundColor(0xFFF5F8FF);
            // 关闭 WebView 的所有缩放入口。
            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            volumeKeyWebView = webView;
            AccountRuntime accountRuntime = AccountRuntime.forApplication(getApplicationContext());
            accountBridge = new AccountMessageBridge(webView, accountRuntime, accountRuntime.executor());
            accountBridge.install();
            accountBridge.setHapticConsumer(this::performHaptic);
            analysisHistoryBridge = new AnalysisHistoryMessageBridge(
                    webView, accountRuntime, accountRuntime.executor());
            analysisHistoryBridge.install();
            CommerceRuntime commerceRuntime = CommerceRuntime.forApplication(getApplicationContext());
            commerceBridge = new CommerceMessageBridge(webView, commerceRuntime, commerceRuntime.executor());
            commerceBridge.install();
            commerceEntitlementBridge = new CommerceEntitlementMessageBridge(
                    webView, commerceRuntime, commerceRuntime.executor());
            commerceEntitlementBridge.install();
            // The listener is added to the builder before super.load(), so it is part of the
            // bridge that super.load() builds.
            bridgeBuilder.addWebViewListener(documentListener);
        }
        super.load();
    }

    @Override
    public void onDestroy() {
        // The listener is removed first so that a page start during teardown cannot reach bridges
        // that are being destroyed.
        if (getBridge() != null) {
            getBridge().removeWebViewListener(documentListener);
        }
        if (analysisHistoryBridge != null) {
            analysisHistoryBridge.destroy();
            analysisHistoryBridge = null;
        }
        if (commerceBridge != null) {
            commerceBridge.destroy();
            commerceBridge = null;
        }
        if (commerceEntitlementBridge != null) {
            commerceEntitlementBridge.destroy();
            commerceEntitlementBridge = null;
        }
        if (accountBridge != null) {
            accountBridge.destroy();
            accountBridge = null;
        }
        volumeKeyWebView = null;
        super.onDestroy();
    }

    /**
     * Volatile because the network callbacks compare against it from a thread other than the UI
     * thread.
     */
    private volatile ConnectivityManager.NetworkCallback transferNetwork;
    private final WebViewListener documentListener = new WebViewListener() {
        @Override
        public void onPageStarted(WebView view) {
            // Every navigation resets the volume-key dispatcher and tells each installed bridge
            // that the document changed; the commerce bridges also get the new URL.
            if (accountBridge != null) accountBridge.documentChanged();
            volumeKeyDispatcher.reset();
            if (analysisHistoryBridge != null)
                analysisHistoryBridge.documentChanged();
            if (commerceBridge != null)
                commerceBridge.documentChanged(view.getUrl());
            if (commerceEntitlementBridge != null)
                commerceEntitlementBridge.documentChanged(view.getUrl());
        }
    };
}
