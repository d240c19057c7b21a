// Stand-in for the native hev tun-to-SOCKS engine, which no registry serves. It keeps the config
// path and TUN descriptor it runs with and moves no traffic.
package org.amnezia.awg.hevtunnel;

public final class TProxyService {
    private static String configPath;
    private static int tunFd = -1;

    private TProxyService() {
    }

    public static synchronized void TProxyStartService(String path, int fd) {
        configPath = path;
        tunFd = fd;
    }

    public static synchronized void TProxyStopService() {
        configPath = null;
        tunFd = -1;
    }

    public static synchronized String getConfigPath() {
        return configPath;
    }

    public static synchronized int getTunFd() {
        return tunFd;
    }
}
