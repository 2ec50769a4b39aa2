/*
 * Robolectric shadows for small natives: sync does nothing, pingOnce gives 0 only when the address
 * is reachable within one second, and disconnectNativeWindow ignores its surface and always
 * returns 0.
 */
package com.ixdario.nativecore;

import android.view.Surface;

import com.ixdario.common.utils.AppConfig;
import com.ixdario.display.DrawingThread;
import com.ixdario.meeting.utils.NetworkManager;
import com.ixdario.utils.CommonUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Stand-ins for the small natives of AppConfig (sync), NetworkManager (pingOnce) and DrawingThread
 * (disconnectNativeWindow), and for CommonUtils.loadNativeLibrary's loading of the core's libraries
 * (a shadowed class is instrumented, and there System.loadLibrary does nothing).
 */
public class ShadowSystemNatives {

    @Implements(AppConfig.class)
    public static class ShadowAppConfig {
        /** Files are written through at once here: nothing to flush. */
        @Implementation
        protected static void sync() {
        }
    }

    @Implements(CommonUtils.class)
    public static class ShadowCommonUtils {
    }

    /** A ShadowBroadcastReceiver, so that a connectivity broadcast is delivered as on a device. */
    @Implements(NetworkManager.class)
    public static class ShadowNetworkManager extends ShadowBroadcastReceiver {
        /**
         * 0 when the address answers within a second.
         */
        @Implementation
        protected static int pingOnce(String address) {
            try {
                return InetAddress.getByName(address).isReachable(1000) ? 0 : -1;
            } catch (IOException e) {
                return -1;
            }
        }
    }

    @Implements(DrawingThread.class)
    public static class ShadowDrawingThread {
        @Implementation
        protected static int disconnectNativeWindow(Surface surface) {
            return 0;
        }
    }
}
