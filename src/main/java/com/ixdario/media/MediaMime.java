/*
 * Pairs each codec with its Android mime string and a number. BaseCodec treats numbers below
 * MEDIA_G711's 4 as video and the rest as audio.
 */
package com.ixdario.media;

import android.media.MediaFormat;

public enum MediaMime {
    MEDIA_H264(0, MediaFormat.MIMETYPE_VIDEO_AVC),
    MEDIA_H265(1, MediaFormat.MIMETYPE_VIDEO_HEVC),
    MEDIA_VP8(2, MediaFormat.MIMETYPE_VIDEO_VP8),
    MEDIA_VP9(3, MediaFormat.MIMETYPE_VIDEO_VP9),

    MEDIA_G711(4, MediaFormat.MIMETYPE_AUDIO_G711_ALAW),
    MEDIA_AAC(5, MediaFormat.MIMETYPE_AUDIO_AAC),
    MEDIA_OPUS(6, MediaFormat.MIMETYPE_AUDIO_OPUS);

    public final int type;
    public final String mime;

    MediaMime(int type, String mime) {
        this.type = type;
        this.mime = mime;
    }
}
