/*
 * start and stop only set and clear a running flag, and setListener only stores the SDKListener;
 * nothing in this class acts on either.
 */
package com.ixdario.controller;

import com.ixdario.sdk.agent.SDKListener;

/**
 * The host's side of a control session; it reports to the listener AgentImpl gives it.
 */
public class MiniController {
    private SDKListener listener;
    private boolean running;

    public void setListener(SDKListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
