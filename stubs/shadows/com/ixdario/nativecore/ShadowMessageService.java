/*
 * Robolectric shadow whose receiveMessage reads from the NativeCore session current at this
 * service's first call.
 */
package com.ixdario.nativecore;

import com.ixdario.sdk.service.MessageService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Stand-in for MessageService's natives: records come from the simulated core's session that was
 * open when this service first read.
 */
@Implements(MessageService.class)
public class ShadowMessageService {
    private NativeCore.Session session;

    @Implementation
    protected int receiveMessage(ByteBuffer buffer) {
        if (session == null) {
            session = NativeCore.currentSession();
        }
        return NativeCore.receive(session, buffer);
    }

    @Implementation
    protected static String bytesToString(byte[] data) {
        return NativeCore.decode(data);
    }
}
