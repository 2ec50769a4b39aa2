package com.ixdario.meeting.ui.contact;

/**
 * Events a contact view reports to its host: disconnection, toolbar setup and errors.
 */
public interface ContactCallback {

    void onDisconnected();
    void initToolbar();
    void onError();
}
