// Stand-in for tor-android's TorService, the Tor daemon, whose served build loads Android-native
// code only. Its start command opens a loopback listener in place of Tor's SOCKS port.
package org.torproject.jni;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public final class TorService extends Service {
    /**
     * The SOCKS port, or -1 until Tor is ready.
     */
    public static volatile int socksPort = -1;
    private static String broadcastPackageName;

    private ServerSocket socksListener;

    /**
     * Unlike TorService, this stub sends no status broadcasts, so the name goes unused.
     */
    public static void setBroadcastPackageName(String packageName) {
        broadcastPackageName = packageName;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (socksListener == null) {
            try {
                socksListener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                socksPort = socksListener.getLocalPort();
            } catch (IOException error) {
                stopSelf();
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        socksPort = -1;
        if (socksListener != null) {
            try {
                socksListener.close();
            } catch (IOException ignored) {
            }
            socksListener = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
