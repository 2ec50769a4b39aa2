/*
 * Receives update-check results from UpdateManager.onUpdateChecked.
 */
package com.ixdario.common.update;

public interface UpdateCallback {
    void onResult(int error, boolean haveNewVersion, String versionDesc);
}
