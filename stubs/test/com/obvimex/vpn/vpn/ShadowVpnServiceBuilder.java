// Stand-in for Android's VPN device under Robolectric: a shadow of VpnService.Builder that records
// what the tunnel is built with and hands out a file descriptor in place of a TUN interface.
package com.obvimex.vpn.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Records the addresses, routes, DNS servers and apps given to the builder, and establish opens a
 * cache file named tun instead of a TUN interface, exposing that shadow through
 * getLastEstablished.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static ShadowVpnServiceBuilder lastEstablished;

    final List<String> addresses = new ArrayList<>();
    final List<String> routes = new ArrayList<>();
    final List<String> dnsServers = new ArrayList<>();
    final List<String> allowedApps = new ArrayList<>();
    final List<String> disallowedApps = new ArrayList<>();
    ParcelFileDescriptor tunnel;

    @RealObject
    private VpnService.Builder realBuilder;

    static ShadowVpnServiceBuilder getLastEstablished() {
        return lastEstablished;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(allowedApps, disallowedApps, packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        return addApplication(disallowedApps, allowedApps, packageName);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        // Unlike Android, which returns null when the app is not prepared, this never returns
        // null; a failed open throws IllegalStateException.
        File device = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun");
        try {
            tunnel = ParcelFileDescriptor.open(device,
                    ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (FileNotFoundException error) {
            throw new IllegalStateException(error);
        }
        lastEstablished = this;
        return tunnel;
    }

    /**
     * Like Android, refuses a package that is not installed and never mixes allowed and disallowed
     * apps.
     */
    private VpnService.Builder addApplication(List<String> apps, List<String> otherApps, String packageName)
            throws PackageManager.NameNotFoundException {
        if (!otherApps.isEmpty()) {
            throw new UnsupportedOperationException("allowed and disallowed apps cannot be mixed");
        }
        RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(packageName, 0);
        apps.add(packageName);
        return realBuilder;
    }
}
