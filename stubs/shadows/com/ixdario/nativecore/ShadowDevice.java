/*
 * Under Robolectric these replace Device's methods: execShell really runs the command through sh
 * -c on the host machine, and getProperty knows only four version keys, answering an empty string
 * for any other.
 */
package com.ixdario.nativecore;

import com.ixdario.common.utils.Device;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Device's natives: execShell runs the command in a shell, getProperty answers the
 * core's version keys.
 */
@Implements(Device.class)
public class ShadowDevice {

    /**
     * The output of the command; what it printed so far when it outlasts timeoutMs.
     */
    @Implementation
    protected static String execShell(String cmd, int timeoutMs) {
        try {
            Process process = new ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    in.transferTo(output);
                } catch (IOException ignored) {
                    // the stream closes with the process
                }
            });
            reader.start();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
            }
            reader.join(1000);
            return output.toString("UTF-8");
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }

    @Implementation
    protected static String getProperty(String name) {
        switch (name) {
            case "dht.sdk.version":
            case "session.sdk.version":
            case "quic.sdk.version":
            case "maintain.sdk.version":
                return "sim-1.0.0";
            default:
                return "";
        }
    }
}
