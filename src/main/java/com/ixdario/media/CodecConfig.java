/*
 * Holds the settings configure reads: size, color, bitrate, frame rate, key-frame interval and
 * bitrate mode for video, and sample rate, channels and input size for audio.
 */
package com.ixdario.media;

import android.media.MediaCodecInfo;
import android.view.Surface;

public class CodecConfig {
    public int width = 352;
    public int height = 288;
    public int colorFormat;
    public int bitrate;
    public int frameRate = 25;
    public int iFrameInterval = 8;
    public boolean scaleToFit = false;
    public boolean endOfStream = false;
    public int maxInputSize;
    public int sampleRate = 0;
    public int channelCount = 0;
    public Surface surface = null;
    public int bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
}
