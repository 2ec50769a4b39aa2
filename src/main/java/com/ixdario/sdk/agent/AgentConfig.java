/*
 * Plain holder of start-up settings with public fields and no checks; any field left unset keeps
 * its Java default of false, 0 or null.
 */
package com.ixdario.sdk.agent;

import android.util.Size;

/**
 * Start-up settings handed to IAgent.init. AgentImpl reads the first group; the launcher also
 * records the audio and video settings of the device in the second.
 */
public class AgentConfig {
    /** Host (TV box) mode. */
    public boolean isDevice;
    /**
     * AppHost fills only this field, with an absolute path, and isDevice before passing the config
     * to init.
     */
    public String workDir;
    public boolean enableHEVC;
    public boolean chatVibrate;
    public boolean incomingVibrate;
    public boolean nativeMode;
    public boolean logDebug;
    public boolean logEnable;
    public boolean netCamera;
    public String neighborAddress;

    public int echoCancellation;
    public int noiseSuppression;
    public int autoGainControl;
    public boolean usbNetwork;
    public boolean hardwareCodec;
    public Size videoResolution;
    public int videoBitrate;
    public int videoFrameRate;
}
