/*
 * Robolectric tests of ObvimexVpnService. Each test sends start and stop intents through send(),
 * waits for the service's static CONNECT_WORKER, then inspects the results. These are the
 * WireGuard GoBackend in the static backend field, the last VpnService.Builder recorded by
 * ShadowVpnServiceBuilder, TProxyService, the state saved in VpnSettingsStore, and the broadcasts.
 * Robolectric only records the service's startService call for TorService, so connectThroughTor
 * builds and starts TorService itself, and the worker can then finish the Tor path. Engine state
 * is static and outlives each service instance, so tearDown stops the service and destroys any
 * TorService after every test.
 */
package com.obvimex.vpn.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.obvimex.vpn.VpnSettingsStore;
import com.wireguard.android.backend.GoBackend;
import com.wireguard.config.Config;

import org.amnezia.awg.hevtunnel.TProxyService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.torproject.jni.TorService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class ObvimexVpnServiceTest {
    /**
     * Lists ExcludedApplications, yet the tests expect the running config to carry only the split
     * rule sent in the intent.
     */
    private static final String PROFILE = "[Interface]\n"
            + "PrivateKey = AQBPDPPGJosQGbeWIF8RUIWUAkTEOslSROadLV6rVfP=\n"
            + "Address = 10.66.0.2/32\n"
            + "ExcludedApplications = com.example.old\n"
            + "[Peer]\n"
            + "PublicKey = ISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0+P0A=\n"
            + "Endpoint = vpn.example.net:51820\n"
            + "AllowedIPs = 0.0.0.0/0\n";

    private Application app;
    private VpnSettingsStore settingsStore;
    private ServiceController<TorService> torService;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settingsStore = new VpnSettingsStore(app);
        // Mail is installed and com.example.missing is not. The per-app test expects only
        // installed packages in the builder's lists.
        PackageInfo mail = new PackageInfo();
        mail.packageName = "com.example.mail";
        shadowOf(app.getPackageManager()).installPackage(mail);
    }

    @After
    public void tearDown() throws Exception {
        // Sent even after tests that never connected, so no engine or Tor instance carries over to
        // the next test.
        send(ObvimexVpnService.ACTION_STOP, null, null);
        stopTor();
    }

    @Test
    public void wireGuardConnectBringsTheRuntimeConfigUp() throws Exception {
        send(ObvimexVpnService.ACTION_START, writeProfile(PROFILE), "Include", "com.example.mail");
        awaitWorker();

        Config config = backend().getRunningConfig();
        assertEquals(Collections.singleton("com.example.mail"), config.getInterface().getIncludedApplications());
        assertTrue(config.getInterface().getExcludedApplications().isEmpty());
        assertEquals(1, config.getPeers().size());
        // The message joins the profile name from the intent, the backend state, the split mode
        // and the package count.
        String message = "VPN connected with Home. State: UP. Split mode: Include. Apps: 1";
        assertState("connected", message);
        Intent broadcast = lastBroadcast();
        assertEquals(app.getPackageName(), broadcast.getPackage());
        assertEquals(message, broadcast.getStringExtra(ObvimexVpnService.EXTRA_MESSAGE));
        // The test reads the service's notification by id 7 and expects the profile name as its
        // text.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE))
                .getNotification(7);
        assertEquals("Home", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void runtimeConfigPutsTheSplitRuleBeforeThePeerOnlyWithPackages() throws Exception {
        File profile = writeProfile(PROFILE);
        send(ObvimexVpnService.ACTION_START, profile, "Exclude", "com.example.mail");
        awaitWorker();
        assertEquals(Collections.singleton("com.example.mail"),
                backend().getRunningConfig().getInterface().getExcludedApplications());

        // A second start without packages must clear the earlier rule, leaving both lists empty.
        send(ObvimexVpnService.ACTION_START, profile, "Exclude");
        awaitWorker();
        assertTrue(backend().getRunningConfig().getInterface().getExcludedApplications().isEmpty());
        assertTrue(backend().getRunningConfig().getInterface().getIncludedApplications().isEmpty());
    }

    @Test
    public void torFallbackTakesOverWhenWireGuardRejectsTheProfile() throws Exception {
        // A PrivateKey that will not parse makes WireGuard refuse the profile. The first broadcast
        // is then the "connecting" notice about the switch.
        ShadowVpnServiceBuilder tunnel = connectThroughTor(writeProfile("[Interface]\nPrivateKey = broken\n"), "Include");

        Intent fallback = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("connecting", fallback.getStringExtra(ObvimexVpnService.EXTRA_STATE));
        assertTrue(fallback.getStringExtra(ObvimexVpnService.EXTRA_MESSAGE).startsWith(
                "WireGuard could not start, switching to Tor fallback: "));
        // The tunnel gets one address, a default route and one DNS server. TProxyService receives
        // the fd of that same tunnel, and its YAML points at TorService's SOCKS port.
        assertEquals(Collections.singletonList("198.18.0.1/32"), tunnel.addresses);
        assertEquals(Collections.singletonList("0.0.0.0/0"), tunnel.routes);
        assertEquals(Collections.singletonList("198.18.0.2"), tunnel.dnsServers);
        assertEquals(tunnel.tunnel.getFd(), TProxyService.getTunFd());
        String yaml = new String(Files.readAllBytes(new File(TProxyService.getConfigPath()).toPath()));
        assertTrue(yaml.contains(" port: " + TorService.socksPort + "\n"));
        assertState("connected", "VPN connected with embedded Tor fallback. Split mode: Include. Apps: 0");
    }

    @Test
    public void stopTearsDownEachEngineAndStopsTheService() throws Exception {
        send(ObvimexVpnService.ACTION_START, writeProfile(PROFILE), "Include");
        awaitWorker();
        // Stopping a WireGuard connection leaves the backend with no running config.
        send(ObvimexVpnService.ACTION_STOP, null, null);
        assertNull(backend().getRunningConfig());

        ShadowVpnServiceBuilder tunnel = connectThroughTor(null, "Include");
        // Stopping the Tor path clears the proxy config, closes the tun fd, stops TorService,
        // saves idle and stops the service itself.
        ServiceController<ObvimexVpnService> service = send(ObvimexVpnService.ACTION_STOP, null, null);

        assertNull(TProxyService.getConfigPath());
        assertFalse(tunnel.tunnel.getFileDescriptor().valid());
        assertEquals(TorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertState("idle", "VPN disconnected.");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopWhileWaitingForTorCancelsTheAttempt() throws Exception {
        // An empty profile path sends the start down the Tor path. The stop arrives before
        // TorService has been created.
        send(ObvimexVpnService.ACTION_START, null, "Include");
        Intent torIntent = await(() -> shadowOf(app).getNextStartedService());
        send(ObvimexVpnService.ACTION_STOP, null, null);
        // TorService comes up only after the stop, and the cancelled attempt must not bring the
        // tunnel up.
        torService = Robolectric.buildService(TorService.class, torIntent).create().startCommand(0, 1);
        awaitWorker();

        assertNull(TProxyService.getConfigPath());
        assertState("idle", "VPN disconnected.");
    }

    @Test
    public void perAppRulesNeverMixAllowedAndDisallowedApps() throws Exception {
        String self = app.getPackageName();
        ShadowVpnServiceBuilder exclude = connectThroughTor(null, "Exclude", "com.example.mail", "com.example.missing");
        assertEquals(Arrays.asList("com.example.mail", self), exclude.disallowedApps);
        assertTrue(exclude.allowedApps.isEmpty());

        ShadowVpnServiceBuilder include = connectThroughTor(null, "Include", "com.example.mail", "com.example.missing");
        assertEquals(Collections.singletonList("com.example.mail"), include.allowedApps);
        assertTrue(include.disallowedApps.isEmpty());

        ShadowVpnServiceBuilder all = connectThroughTor(null, "Include");
        assertEquals(Collections.singletonList(self), all.disallowedApps);
        assertTrue(all.allowedApps.isEmpty());
    }

    /**
     * Starts the service and plays Android's part for the TorService it starts.
     */
    private ShadowVpnServiceBuilder connectThroughTor(File profile, String splitMode, String... packages)
            throws Exception {
        // Any earlier TorService is destroyed first, so the one started by this attempt is new.
        stopTor();
        send(ObvimexVpnService.ACTION_START, profile, splitMode, packages);
        // Polls until the service's call to start TorService has been recorded.
        Intent torIntent = await(() -> shadowOf(app).getNextStartedService());
        assertEquals(TorService.class.getName(), torIntent.getComponent().getClassName());
        torService = Robolectric.buildService(TorService.class, torIntent).create().startCommand(0, 1);
        awaitWorker();
        return ShadowVpnServiceBuilder.getLastEstablished();
    }

    private void stopTor() {
        if (torService != null) {
            torService.destroy();
            torService = null;
        }
    }

    /**
     * Each call builds a new service instance through create and startCommand. The static engines
     * and worker carry state from call to call. A null profile becomes an empty path, as
     * MainActivity sends it.
     */
    private ServiceController<ObvimexVpnService> send(String action, File profile, String splitMode, String... packages) {
        Intent intent = new Intent(app, ObvimexVpnService.class)
                .setAction(action)
                .putExtra(ObvimexVpnService.EXTRA_PROFILE_PATH, profile == null ? "" : profile.getAbsolutePath())
                .putExtra(ObvimexVpnService.EXTRA_PROFILE_NAME, "Home")
                .putExtra(ObvimexVpnService.EXTRA_SPLIT_MODE, splitMode)
                .putStringArrayListExtra(ObvimexVpnService.EXTRA_PACKAGES, new ArrayList<>(Arrays.asList(packages)));
        return Robolectric.buildService(ObvimexVpnService.class, intent).create().startCommand(0, 1);
    }

    private File writeProfile(String text) throws IOException {
        File file = new File(settingsStore.ensureProfilesDirectory(), "home.conf");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * Reads the static backend field, so the backend is shared by every service instance.
     */
    private static GoBackend backend() throws Exception {
        Field field = ObvimexVpnService.class.getDeclaredField("backend");
        field.setAccessible(true);
        return (GoBackend) field.get(null);
    }

    /**
     * Checks both the persisted state and the state carried by the last broadcast.
     */
    private void assertState(String state, String message) {
        assertEquals(state, settingsStore.loadConnectionState());
        assertEquals(message, settingsStore.loadConnectionMessage());
        assertEquals(state, lastBroadcast().getStringExtra(ObvimexVpnService.EXTRA_STATE));
    }

    private Intent lastBroadcast() {
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        return broadcasts.get(broadcasts.size() - 1);
    }

    /**
     * Waits until the service's worker has run every attempt handed to it, idling the main looper
     * meanwhile.
     */
    private static void awaitWorker() throws Exception {
        Field field = ObvimexVpnService.class.getDeclaredField("CONNECT_WORKER");
        field.setAccessible(true);
        Future<?> marker = ((ExecutorService) field.get(null)).submit(() -> { });
        // Polls until the marker task has run.
        await(() -> marker.isDone() ? Boolean.TRUE : null);
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails with "timed out" after that. It idles the
     * main looper between polls so main-thread work posted by the worker can run. It returns the
     * first non-null value.
     */
    private static <T> T await(Supplier<T> probe) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        T value;
        while ((value = probe.get()) == null) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value;
    }
}
