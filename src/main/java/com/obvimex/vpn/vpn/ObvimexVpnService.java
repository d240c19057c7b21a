/*
 * Runs an Android VPN service that, on a START intent, brings up a WireGuard tunnel from a profile
 * file with per-app split rules. If WireGuard fails, or there is no profile file, it falls back to
 * an embedded Tor service whose local SOCKS port a native tun-to-SOCKS engine joins to a VPN TUN
 * descriptor. onStartCommand hands START to connectTunnel, which runs each attempt on a single
 * background worker; STOP cancels that attempt and tears down through disconnectActiveEngines. The
 * backend, the active tunnel, the Tor TUN descriptor and the current attempt live in static fields
 * shared by every attempt. Each state change is saved to the settings store and broadcast to this
 * app only; connected and error outcomes also update the ongoing notification.
 */
package com.obvimex.vpn.vpn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.obvimex.vpn.MainActivity;
import com.obvimex.vpn.R;
import com.obvimex.vpn.VpnSettingsStore;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.android.backend.Tunnel;
import com.wireguard.config.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.amnezia.awg.hevtunnel.TProxyService;
import org.torproject.jni.TorService;

public final class ObvimexVpnService extends VpnService {
    public static final String ACTION_START = "com.obvimex.vpnmobile.action.START";
    public static final String ACTION_STOP = "com.obvimex.vpnmobile.action.STOP";
    public static final String ACTION_STATE_CHANGED = "com.obvimex.vpnmobile.action.STATE_CHANGED";
    /**
     * Broadcasts put one of "connecting", "connected", "idle" or "error" under this key, with the
     * text under EXTRA_MESSAGE.
     */
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_MESSAGE = "message";
    /**
     * When this path is null or does not name a regular file, the attempt goes straight to the Tor
     * fallback.
     */
    public static final String EXTRA_PROFILE_PATH = "profile_path";
    public static final String EXTRA_PROFILE_NAME = "profile_name";
    public static final String EXTRA_PACKAGES = "packages";
    /**
     * "Exclude" in any letter case excludes the listed packages; any other value, null included,
     * treats the list as the apps to include.
     */
    public static final String EXTRA_SPLIT_MODE = "split_mode";

    private static final String CHANNEL_ID = "obvimex_vpn_android";
    /**
     * startForeground and updateNotification share this id, so each update replaces the foreground
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 7;
    /**
     * With 500 ms sleeps this allows at most about 180 polls of the SOCKS port, fewer when connect
     * probes take time.
     */
    private static final int TOR_START_TIMEOUT_MS = 90000;
    private static final int TOR_POLL_MS = 500;

    /**
     * Static, so these outlive a destroyed service instance; the backend is created once and
     * reused, while disconnectActiveEngines clears the other two.
     */
    private static GoBackend backend;
    private static RuntimeTunnel activeTunnel;
    private static ParcelFileDescriptor torTunFd;
    /**
     * Connect attempts run one at a time on this worker. STOP and each new START cancel the attempt
     * in flight, which then brings down whatever it brought up.
     */
    private static final ExecutorService CONNECT_WORKER =
            Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "ObviMex-VPN"));
    /**
     * Written only from connectTunnel, which onStartCommand calls, so cancel always targets the
     * most recently submitted attempt.
     */
    private static Future<?> connectAttempt;

    private VpnSettingsStore settingsStore;

    @Override
    public void onCreate() {
        super.onCreate();
        settingsStore = new VpnSettingsStore(this);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // The system passes a null intent when it recreates a sticky service; returning
            // START_NOT_STICKY keeps it from being recreated again without a START.
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (ACTION_STOP.equals(action)) {
            if (connectAttempt != null) {
                // cancel(true) interrupts the worker thread, which the attempt sees through
                // isCancelled or as an InterruptedException from its sleep.
                connectAttempt.cancel(true);
            }
            disconnectTunnel("VPN disconnected.");
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        if (ACTION_START.equals(action)) {
            // Posted before any connect work so the service is already in the foreground for the
            // whole attempt.
            startForeground(NOTIFICATION_ID, buildNotification("Starting", "Preparing secure tunnel..."));
            connectTunnel(intent);
            // If the process is killed, the system may recreate the service with a null intent,
            // which the check above ignores.
            return START_STICKY;
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unlike disconnectTunnel, this teardown neither saves nor broadcasts an idle state.
        disconnectActiveEngines();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return super.onBind(intent);
    }

    private void connectTunnel(Intent intent) {
        // The old attempt, once it notices the interrupt, brings down what it started; the single
        // worker thread runs the new attempt only after the old one returns.
        if (connectAttempt != null) {
            connectAttempt.cancel(true);
        }
        connectAttempt = CONNECT_WORKER.submit(() -> {
            String tunnelName = intent.getStringExtra(EXTRA_PROFILE_NAME);
            String profilePath = intent.getStringExtra(EXTRA_PROFILE_PATH);
            String splitMode = intent.getStringExtra(EXTRA_SPLIT_MODE);
            ArrayList<String> packages = intent.getStringArrayListExtra(EXTRA_PACKAGES);

            try {
                if (TextUtils.isEmpty(tunnelName)) {
                    tunnelName = "ObviMex";
                }
                // Both engines write the same static fields, so anything left from an earlier
                // attempt is torn down first.
                disconnectActiveEngines();
                // A null path becomes an empty File, which isFile() rejects, so WireGuard is
                // skipped.
                File profileFile = new File(profilePath == null ? "" : profilePath);
                if (profileFile.isFile()) {
                    try {
                        connectWireGuard(tunnelName, profileFile, splitMode, packages);
                        return;
                    } catch (Exception wireGuardError) {
                        // A WireGuard exception is reported as "connecting" and control falls
                        // through to the Tor fallback instead of the outer error handler.
                        String fallbackMessage = "WireGuard could not start, switching to Tor fallback: "
                                + safeMessage(wireGuardError);
                        settingsStore.saveConnectionState("connecting", fallbackMessage);
                        sendState("connecting", fallbackMessage);
                    }
                }
                connectTorFallback("ObviMex Tor Fallback", splitMode, packages);
            } catch (Exception error) {
                // An interrupt means STOP or a newer START cancelled this attempt, so it ends as
                // idle, not error.
                if (error instanceof InterruptedException || isCancelled()) {
                    disconnectTunnel("VPN disconnected.");
                    return;
                }
                // Engines are torn down before the error is reported so a half-started WireGuard
                // or Tor engine is not left running.
                disconnectActiveEngines();
                String message = "VPN connect failed: " + safeMessage(error);
                settingsStore.saveConnectionState("error", message);
                sendState("error", message);
                updateNotification("Needs attention", message);
            }
        });
    }

    private void connectWireGuard(
            String tunnelName,
            File profileFile,
            String splitMode,
            ArrayList<String> packages
    ) throws Exception {
        if (backend == null) {
            backend = new GoBackend(getApplicationContext());
        }

        // The profile is rewritten with the split rules from this START intent before parsing, so
        // any app list stored in the file is replaced.
        String runtimeConfig = buildRuntimeConfig(profileFile, splitMode, packages);
        Config config;
        try (ByteArrayInputStream input = new ByteArrayInputStream(runtimeConfig.getBytes(StandardCharsets.UTF_8))) {
            config = Config.parse(input);
        }

        // A new tunnel object per attempt; disconnectActiveEngines later brings down exactly this
        // object.
        RuntimeTunnel tunnel = new RuntimeTunnel(safeTunnelName(tunnelName));
        Tunnel.State state = backend.setState(tunnel, Tunnel.State.UP, config);
        // Stored before the cancel check so that the disconnectTunnel just below finds and downs
        // this tunnel.
        activeTunnel = tunnel;
        if (isCancelled()) {
            disconnectTunnel("VPN disconnected.");
            return;
        }

        // For example "VPN connected with Home. State: UP. Split mode: Include. Apps: 3."; a null
        // split mode prints as "null".
        String message = "VPN connected with " + tunnelName
                + ". State: " + state.name()
                + ". Split mode: " + splitMode
                + ". Apps: " + (packages == null ? 0 : packages.size());
        settingsStore.saveConnectionState("connected", message);
        sendState("connected", message);
        updateNotification(tunnelName, message);
    }

    private void connectTorFallback(
            String tunnelName,
            String splitMode,
            ArrayList<String> packages
    ) throws Exception {
        settingsStore.saveConnectionState("connecting", "Starting embedded Tor fallback...");
        sendState("connecting", "Starting embedded Tor fallback...");
        TorService.setBroadcastPackageName(getPackageName());

        Intent torIntent = new Intent(this, TorService.class);
        torIntent.setAction("org.torproject.android.intent.action.START");
        // Tor runs as a separate service; its readiness is learned only by polling for its SOCKS
        // port.
        startService(torIntent);

        int socksPort = waitForTorSocksPort();
        // Holds the descriptor until ownership passes to torTunFd; the finally block closes it
        // only when an exception stopped that handoff.
        ParcelFileDescriptor establishedTun = null;
        try {
            establishedTun = establishTorVpn(splitMode, packages);
            if (establishedTun == null) {
                throw new IllegalStateException("Android did not return a VPN tunnel file descriptor.");
            }
            File configFile = writeTorTunnelConfig(socksPort);
            // Stops any engine still running before starting one on the new descriptor and config
            // file.
            TProxyService.TProxyStopService();
            TProxyService.TProxyStartService(configFile.getAbsolutePath(), establishedTun.getFd());
            torTunFd = establishedTun;
            // From here disconnectActiveEngines is responsible for closing the descriptor, so the
            // finally block must not.
            establishedTun = null;
        } catch (UnsatisfiedLinkError error) {
            // UnsatisfiedLinkError is an Error, not an Exception, so it is wrapped to reach the
            // exception handling in connectTunnel.
            throw new IllegalStateException("Tor fallback native engine could not load: " + safeMessage(error), error);
        } finally {
            if (establishedTun != null) {
                closeQuietly(establishedTun);
            }
        }
        if (isCancelled()) {
            disconnectTunnel("VPN disconnected.");
            return;
        }

        String message = "VPN connected with embedded Tor fallback. Split mode: " + splitMode
                + ". Apps: " + (packages == null ? 0 : packages.size());
        settingsStore.saveConnectionState("connected", message);
        sendState("connected", message);
        updateNotification(tunnelName, message);
    }

    /**
     * True once STOP or a newer START has cancelled the attempt on this thread. It holds the lock of
     * disconnectActiveEngines, so a cancel that it misses comes before a teardown that sees the
     * tunnel this attempt has stored.
     */
    private synchronized boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

    private ParcelFileDescriptor establishTorVpn(String splitMode, List<String> packages) throws Exception {
        Builder builder = new Builder();
        builder.setSession("ObviMex Tor Fallback");
        builder.setMtu(1500);
        builder.setBlocking(false);
        builder.addAddress("198.18.0.1", 32);
        builder.addRoute("0.0.0.0", 0);
        builder.addDnsServer("198.18.0.2");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false);
        }
        applyPerAppRules(builder, splitMode, packages);
        return builder.establish();
    }

    private void applyPerAppRules(Builder builder, String splitMode, List<String> packages) {
        // Exclude with packages disallows them and this app; Exclude without packages disallows
        // only this app; any other mode with packages allows only them; otherwise every app but
        // this one is covered. Allowed and disallowed rules are never mixed in one builder, which
        // VpnService.Builder does not accept.
        boolean exclude = "Exclude".equalsIgnoreCase(splitMode);
        boolean hasPackages = packages != null && !packages.isEmpty();
        if (exclude) {
            if (hasPackages) {
                for (String packageName : packages) {
                    addDisallowedApp(builder, packageName);
                }
            }
            addDisallowedApp(builder, getPackageName());
        } else {
            if (hasPackages) {
                for (String packageName : packages) {
                    addAllowedApp(builder, packageName);
                }
            } else {
                addDisallowedApp(builder, getPackageName());
            }
        }
    }

    private void addAllowedApp(Builder builder, String packageName) {
        // Null or empty names are skipped, and packages that are not installed are dropped without
        // failing the tunnel.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            builder.addAllowedApplication(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private void addDisallowedApp(Builder builder, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            builder.addDisallowedApplication(packageName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    private int waitForTorSocksPort() throws Exception {
        long deadline = System.currentTimeMillis() + TOR_START_TIMEOUT_MS;
        while (System.currentTimeMillis() < deadline) {
            int port = TorService.socksPort;
            // A positive port alone is not enough; the loop waits until a TCP connect to it
            // succeeds.
            if (port > 0 && canConnect("127.0.0.1", port)) {
                return port;
            }
            // A cancel usually lands here: the interrupt throws InterruptedException, which
            // connectTunnel turns into an idle state.
            Thread.sleep(TOR_POLL_MS);
        }
        throw new IllegalStateException("Tor did not expose a local SOCKS port within 90 seconds.");
    }

    private boolean canConnect(String host, int port) {
        Socket socket = new Socket();
        try {
            // The 250 ms timeout bounds each probe; any exception counts as not ready.
            socket.connect(new InetSocketAddress(host, port), 250);
            return true;
        } catch (Exception ignored) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    private File writeTorTunnelConfig(int socksPort) throws Exception {
        // The same cache file is overwritten on each attempt, since the stream opens with append
        // set to false.
        File configFile = new File(getCacheDir(), "obvimex-tor-tproxy.yml");
        String yaml = "misc:\n"
                + " task-stack-size: 24576\n"
                + " tcp-buffer-size: 4096\n"
                + " connect-timeout: 15000\n"
                + " tcp-read-write-timeout: 300000\n"
                + " log-level: warn\n"
                + "tunnel:\n"
                + " mtu: 1500\n"
                + " ipv4: 198.18.0.1\n"
                + "socks5:\n"
                + " port: " + socksPort + "\n"
                + " address: '127.0.0.1'\n"
                + " udp: 'tcp'\n"
                + "mapdns:\n"
                + " address: 198.18.0.2\n"
                + " port: 53\n"
                + " network: 240.0.0.0\n"
                + " netmask: 240.0.0.0\n"
                + " cache-size: 10000\n";
        try (OutputStreamWriter writer = new OutputStreamWriter(
                new FileOutputStream(configFile, false),
                StandardCharsets.UTF_8
        )) {
            writer.write(yaml);
        }
        return configFile;
    }

    private void disconnectTunnel(String message) {
        try {
            // Any exception in this block reports "error" instead of "idle".
            disconnectActiveEngines();
            settingsStore.saveConnectionState("idle", message);
            sendState("idle", message);
        } catch (Exception error) {
            String errorMessage = "VPN disconnect failed: " + safeMessage(error);
            settingsStore.saveConnectionState("error", errorMessage);
            sendState("error", errorMessage);
        }
    }

    /**
     * Shares the instance lock with isCancelled. Teardown runs WireGuard, native engine, TUN
     * descriptor, then Tor service, and each step swallows its own failure so the later steps
     * still run.
     */
    private synchronized void disconnectActiveEngines() {
        if (backend != null && activeTunnel != null) {
            try {
                backend.setState(activeTunnel, Tunnel.State.DOWN, null);
            } catch (Exception ignored) {
            }
        }
        // Cleared even when bringing the tunnel down threw, so a later teardown does not retry it.
        activeTunnel = null;

        try {
            TProxyService.TProxyStopService();
        } catch (Throwable ignored) {
        }

        if (torTunFd != null) {
            // Closed only after the native engine that reads it has been stopped.
            closeQuietly(torTunFd);
            torTunFd = null;
        }

        try {
            stopService(new Intent(this, TorService.class));
        } catch (Exception ignored) {
        }
    }

    private void closeQuietly(ParcelFileDescriptor parcelFileDescriptor) {
        try {
            parcelFileDescriptor.close();
        } catch (Exception ignored) {
        }
    }

    // Drops existing application rules from the profile and inserts the current ones at the end of [Interface].
    private String buildRuntimeConfig(File profileFile, String splitMode, List<String> packages) throws Exception {
        List<String> lines = readProfileLines(profileFile);
        StringBuilder builder = new StringBuilder();
        boolean insideInterface = false;
        boolean injectedApplicationRule = false;

        for (String line : lines) {
            // Matching uses the trimmed, lowercased line, so "  IncludedApplications = a" and
            // "excludedapplications=b" are both dropped.
            String normalized = line.trim().toLowerCase(Locale.US);
            if (normalized.startsWith("includedapplications") || normalized.startsWith("excludedapplications")) {
                continue;
            }

            if ("[interface]".equals(normalized)) {
                insideInterface = true;
            }

            // For lines "[Interface]", "Address = x", "IncludedApplications = old", "[Peer]" with
            // packages a.b and c.d in Include mode, the output is "[Interface]", "Address = x",
            // "IncludedApplications = a.b, c.d", "[Peer]".
            if (insideInterface && !injectedApplicationRule && normalized.startsWith("[peer]")) {
                appendApplicationRule(builder, splitMode, packages);
                injectedApplicationRule = true;
            }

            builder.append(line).append('\n');
        }

        // With no [Peer] after [Interface], the rule goes at the end; with no [Interface] at all,
        // no rule is written.
        if (insideInterface && !injectedApplicationRule) {
            appendApplicationRule(builder, splitMode, packages);
        }

        return builder.toString();
    }

    private List<String> readProfileLines(File profileFile) throws Exception {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(profileFile), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } finally {
            reader.close();
        }
        return lines;
    }

    private void appendApplicationRule(StringBuilder builder, String splitMode, List<String> packages) {
        // With no packages no rule line is written, so the profile carries no per-app restriction.
        if (packages == null || packages.isEmpty()) {
            return;
        }

        // For packages a.b and c.d this yields "a.b, c.d".
        String packageList = TextUtils.join(", ", packages);
        if ("Exclude".equalsIgnoreCase(splitMode)) {
            builder.append("ExcludedApplications = ").append(packageList).append('\n');
        } else {
            builder.append("IncludedApplications = ").append(packageList).append('\n');
        }
    }

    private String safeTunnelName(String tunnelName) {
        // Every character outside the allowed set becomes "_", and the result is cut to 15
        // characters. For example, "My Home VPN #2" becomes "My_Home_VPN__2" (14 characters, kept
        // whole). A longer name such as "ObviMex Tor Fallback" becomes "ObviMex_Tor_Fa".
        String safe = tunnelName.replaceAll("[^A-Za-z0-9_=+.-]", "_");
        // replaceAll maps each character to exactly one character, so safe is empty only when
        // tunnelName is empty.
        if (TextUtils.isEmpty(safe)) {
            return "ObviMex";
        }
        return safe.length() > 15 ? safe.substring(0, 15) : safe;
    }

    private String safeMessage(Throwable error) {
        // Null errors and null or empty messages both become "unknown error".
        return error == null || TextUtils.isEmpty(error.getMessage()) ? "unknown error" : error.getMessage();
    }

    private Notification buildNotification(String state, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking another
        // copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The channel-id constructor exists only from API 26; older releases use the plain
        // constructor.
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);

        return builder
                .setContentTitle("ObviMex VPN")
                .setContentText(state)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private void updateNotification(String state, String message) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(state, message));
        }
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "ObviMex VPN",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Android VPN session state");
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void sendState(String state, String message) {
        Intent intent = new Intent(ACTION_STATE_CHANGED);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra(EXTRA_MESSAGE, message);
        sendBroadcast(intent);
    }

    /**
     * A minimal Tunnel for GoBackend whose state callbacks are ignored; the service tracks state
     * through its own broadcasts instead.
     */
    private static final class RuntimeTunnel implements Tunnel {
        private final String name;

        RuntimeTunnel(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void onStateChange(State newState) {
        }
    }
}
