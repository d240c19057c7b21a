// Stand-in for WireGuard's GoBackend, which runs the native wireguard-go engine on a TUN device and
// cannot run on the JVM. It keeps the tunnel that is up with its Config and moves no traffic.
package com.wireguard.android.backend;

import android.content.Context;

import com.wireguard.config.Config;

public final class GoBackend {
    private Tunnel runningTunnel;
    private Config runningConfig;

    public GoBackend(Context context) {
    }

    /**
     * This stub returns TOGGLE unresolved, unlike GoBackend.
     */
    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        if (state == Tunnel.State.UP) {
            runningTunnel = tunnel;
            runningConfig = config;
        } else if (tunnel == runningTunnel) {
            runningTunnel = null;
            runningConfig = null;
        }
        tunnel.onStateChange(state);
        return state;
    }

    /**
     * The Config of the tunnel that is up, or null when none is.
     */
    public Config getRunningConfig() {
        return runningConfig;
    }
}
