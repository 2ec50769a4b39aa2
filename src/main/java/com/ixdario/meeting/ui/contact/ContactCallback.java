package com.ixdario.meeting.ui.contact;

/**
 * Steps of the info setting flow report to their host: next, previous and complete.
 */
public interface ContactCallback {

    void onNext();
    void onPrevious();
    void onComplete();
}
