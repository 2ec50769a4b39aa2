/*
 * Wraps one Android MediaCodec as an encoder or decoder, together with static helpers that pick
 * bitrates by resolution and check what the device's codecs support. configure must succeed before
 * start, because start uses the codec it creates. start then runs a worker thread that keeps
 * calling the subclass's processInput until stop clears started. Each call gets its input from one
 * of three places: nothing when endOfStream is set, the ByteSource when one is present, or
 * otherwise frames that callers take from acquireFrame and hand over with queueFrame or
 * offerFrame. Frames pass through a three-slot blocking queue, and the worker puts used frames
 * back into a pool. The worker releases the codec when it exits.
 */
package com.ixdario.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class BaseCodec {

    /**
     * read fills data and returns how many bytes are ready, with a value of zero or less meaning
     * nothing was read. The worker passes header 17, a length of 1048576 and init true on its
     * first read only. It then reads the first 8 bytes of data as a little-endian timestamp and
     * passes the payload on from offset 17.
     */
    public interface ByteSource {
        int read(byte[] data, int header, int length, boolean init);
    }

    private String tag;
    private ByteSource source;

    /**
     * MediaCodec configure flag: CONFIGURE_FLAG_ENCODE (1) for encoders; start and the worker
     * treat 0 as a decoder.
     */
    private int mode;
    int channels;
    protected int width;
    protected int height;
    protected int bitrate;
    protected int frameRate;
    /**
     * True for media types numbered below MEDIA_G711, which are the four video entries numbered 0
     * to 3.
     */
    private boolean isVideo;
    MediaMime mediaMime;

    /**
     * The worker loop runs only while this is true, and stop clears it to end the loop.
     */
    boolean started;
    private boolean scaleToFit;
    /**
     * When true, each worker pass calls processInput with null input once per frame interval
     * instead of feeding data. Only video encoders take this value from the config.
     */
    boolean endOfStream;
    protected Surface surface;
    MediaCodec codec;

    /**
     * Frames the worker has finished with; acquireFrame reuses them last-in first-out.
     */
    private Vector<Frame> framePool;
    /**
     * Holds at most 3 frames waiting for the worker. It is fair, so producers blocked in put are
     * served in arrival order.
     */
    private BlockingQueue<Frame> frameQueue;

    /**
     * When set before start, packets are also written to a file in /sdcard/Download, named from
     * the mime subtype plus _dec.dat or _enc.dat.
     */
    boolean dumpEnabled = false;
    FileOutputStream dumpStream = null;

    /**
     * 0 when the configured color format is YUV420Planar and 1 for any other format; it is set
     * only for video.
     */
    private int inputType;
    private int frameIndex = 0;
    private long lastTimestamp = 0;

    BaseCodec(MediaMime mediaMime, int mode) {
        this.mediaMime = mediaMime;
        this.mode = mode;
        // Example: MEDIA_H265 has type 1, which is below 4, so it is video; MEDIA_AAC has type 5,
        // so it is audio.
        this.isVideo = mediaMime.type < MediaMime.MEDIA_G711.type;

        this.started = false;
        this.scaleToFit = false;
        this.endOfStream = false;
        // Default frame rate until configure sets one for video. The worker derives its pacing
        // from it: 20 fps gives 1000 / 20 = 50 ms.
        this.frameRate = 20;
        this.surface = null;

        this.framePool = new Vector<>();
        this.frameQueue = new ArrayBlockingQueue<>(3, true);

        this.tag = getClass().getSimpleName();
        this.source = null;
    }

    /**
     * Little-endian: b[0] is the lowest byte and b[7] the highest, so {1,0,0,0,0,0,0,0} gives 1. b
     * must have at least 8 elements.
     */
    public static long bytesToLong(byte[] b) {
        return ((b[7] & 0xFFL) << 56) |
                ((b[6] & 0xFFL) << 48) |
                ((b[5] & 0xFFL) << 40) |
                ((b[4] & 0xFFL) << 32) |
                ((b[3] & 0xFFL) << 24) |
                ((b[2] & 0xFFL) << 16) |
                ((b[1] & 0xFFL) << 8) |
                (b[0] & 0xFFL);
    }

    // picks a bitrate from the resolution; mode selects the quality table
    public static int getBitrate(int width, int height, int mode) {
        // Any mode other than 1, 2 or 3 falls back to the low table. Example: 1280x720 in mode 1
        // is 921600 pixels, which is not below 1280*720 but is below 1920*1080, so the result is
        // 1152000.
        switch (mode) {
            case 1: // medium
                return getBitrateMedium(width, height);
            case 2: // high
                return getBitrateHigh(width, height);
            case 3: // max
                return getBitrateMax(width, height);
            default: // low
                return getBitrateLow(width, height);
        }
    }

    /**
     * Returns true if any codec of the requested direction lists mime exactly; the string
     * comparison is case-sensitive. Inside each codec the type scan stops at the first match, and
     * codecs of the wrong direction are skipped.
     */
    public static boolean isCodecSupported(String mime, boolean forEncode) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);

        boolean support = false;
        for (MediaCodecInfo codecInfo : list.getCodecInfos()) {
            for (String type : codecInfo.getSupportedTypes()) {
                if (type.equals(mime)) {
                    if (codecInfo.isEncoder() && forEncode) {
                        Log.debug("BYMediaCodec", "Found %s encoder: %s", mime, codecInfo.getName());
                        support = true;
                    } else if (!codecInfo.isEncoder() && !forEncode) {
                        Log.debug("BYMediaCodec", "Found %s decoder: %s", mime, codecInfo.getName());
                        support = true;
                    }
                    break;
                }
            }
        }
        return support;
    }

    /**
     * Uses the first encoder that lists mime and considers only its three YUV420 formats: planar,
     * semi-planar and flexible. The first of these it finds is kept unless wanted appears later,
     * which then wins. Example: formats [SemiPlanar, Planar] with wanted Planar give Planar; with
     * any other wanted they give SemiPlanar. Returns 0 when there is no such encoder or none of
     * the three formats is offered.
     */
    public static int findColorFormat(String mime, int wanted) {
        MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);

        MediaCodecInfo codecInfo = null;
        for (MediaCodecInfo info : list.getCodecInfos()) {
            if (info.isEncoder()) {
                boolean found = false;
                for (String type : info.getSupportedTypes()) {
                    if (type.equals(mime)) {
                        found = true;
                        break;
                    }
                }

                if (found) {
                    codecInfo = info;
                    break;
                }
            }
        }
        if (codecInfo == null) {
            Log.error("BYMediaCodec", "can't find the encoder of supply mime:%s", mime);
            return 0;
        }

        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mime);
        int lastColor = 0;
        for (int i = 0; i < capabilities.colorFormats.length; ++i) {
            int color = capabilities.colorFormats[i];
            switch (color) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    if (lastColor == 0 || color == wanted) {
                        lastColor = color;
                    }
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    if (lastColor == 0 || color == wanted) {
                        lastColor = color;
                    }
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                    if (lastColor == 0 || color == wanted) {
                        lastColor = color;
                    }
                    break;
                default:
                    break;
            }
        }

        Log.debug("Media", "get color format of encoder, format = 0x%x, codec name = %s", lastColor, codecInfo.getName());
        return lastColor;
    }

    /**
     * Returns false for an empty mime, for missing capabilities, and for any exception. One such
     * case is a decoder, for which getEncoderCapabilities returns null.
     */
    public static boolean isBitrateModeSupported(@NonNull MediaCodec codec, String mimeType, int mode) {
        try {
            if (!TextUtils.isEmpty(mimeType)) {
                MediaCodecInfo info = codec.getCodecInfo();
                MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mimeType);
                if (cap != null) {
                    MediaCodecInfo.EncoderCapabilities encoderCapabilities = cap.getEncoderCapabilities();
                    return encoderCapabilities.isBitrateModeSupported(mode);
                }
            }
        } catch (Exception e) {
            Log.logException(e);
        }
        return false;
    }

    public int getInputType() {
        return inputType;
    }

    /**
     * MediaCodec allows this only after configure and before start, so the codec must already
     * exist.
     */
    public Surface createInputSurface() {
        return this.codec.createInputSurface();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Creates the codec from mediaMime and mode, builds a video or audio MediaFormat from config,
     * and configures the codec. Returns 0 on success. On failure it returns -1 with codec released
     * and set to null.
     */
    public int configure(CodecConfig config) {
        int result = 0;
        MediaFormat format;

        try {
            if (mode == MediaCodec.CONFIGURE_FLAG_ENCODE) {
                codec = MediaCodec.createEncoderByType(mediaMime.mime);
            } else {
                codec = MediaCodec.createDecoderByType(mediaMime.mime);
            }
            if (isVideo) {
                Log.debug(this.tag,
                        "init: width = %d, height = %d, bit_rate = %d, fps = %d, color = %d",
                        config.width,
                        config.height,
                        config.bitrate,
                        config.frameRate,
                        config.colorFormat);
                this.width = config.width;
                this.height = config.height;
                this.frameRate = config.frameRate;
                // Example: a config with COLOR_FormatYUV420Planar gives inputType 0; semi-planar
                // or flexible gives 1.
                this.inputType = config.colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                        ? 0
                        : 1;
                format = MediaFormat.createVideoFormat(mediaMime.mime, config.width, config.height);

                if (mode == MediaCodec.CONFIGURE_FLAG_ENCODE) {
                    this.endOfStream = config.endOfStream;
                    // A bitrate of zero or less falls back to the medium table. Example: 640x480
                    // is 307200 pixels, which is not below 640*480 but is below 720*576, so the
                    // result is 640000.
                    this.bitrate = config.bitrate > 0 ? config.bitrate : getBitrate(this.width, this.height, 1);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, config.colorFormat);
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.iFrameInterval);
                    // The bitrate mode is set only when the codec reports support for it;
                    // otherwise the codec keeps its own default.
                    if (BaseCodec.isBitrateModeSupported(codec, mediaMime.mime, config.bitrateMode)) {
                        format.setInteger(MediaFormat.KEY_BITRATE_MODE, config.bitrateMode);
                    }
                } else {
                    // Only video decoders take the output surface and the scaling choice; start
                    // applies the scaling after codec.start.
                    this.surface = config.surface;
                    this.scaleToFit = config.scaleToFit;
                }
            } else {
                Log.debug(this.tag,
                        "init: sample = %d, channel = %d",
                        config.sampleRate,
                        config.channelCount);
                this.channels = config.channelCount;
                format = MediaFormat.createAudioFormat(mediaMime.mime, config.sampleRate, config.channelCount);
                if (mode == MediaCodec.CONFIGURE_FLAG_ENCODE) {
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, config.maxInputSize);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrate);

                    // Every audio encoder gets the AAC LC profile, whatever mediaMime is.
                    format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                } else {
                    format.setInteger(MediaFormat.KEY_IS_ADTS, 1);//0 无 ｜1 有
                    // Audio decoders get this fixed two-byte codec-specific data in place of any
                    // that comes with the stream.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{(byte) 0x14, (byte) 0x08}));
                }
            }
            // surface is null unless it has been assigned, and for video decoders it is the one
            // taken from config.
            codec.configure(format, surface, null, mode);
            Log.debug(this.tag, "init %s successfully, output format:%s", codec.getName(), codec.getOutputFormat());
        } catch (IOException | IllegalStateException | IllegalArgumentException | MediaCodec.CryptoException e) {
            Log.logException(e);
            // A codec created but not configured is released.
            if (codec != null) {
                codec.release();
                codec = null;
            }
            result = -1;
        }

        return result;
    }

    /**
     * Returns 0 and does nothing more if already started, and returns -1 if codec.start throws.
     * Otherwise it opens the optional dump file, starts the worker thread and returns 0.
     */
    public int start() {
        if (started) {
            Log.error(this.tag, "codec already start");
            return 0;
        }
        if (dumpEnabled) {
            String filename = "";
            // Example: "video/avc" gives "avc", so an encoder dumps to avc_enc.dat.
            String indexName = mediaMime.mime.substring(mediaMime.mime.indexOf('/') + 1);
            if (mode == 0) {
                filename = indexName + "_dec.dat";
            } else {
                filename = indexName + "_enc.dat";
            }

            try {
                File file = new File("/sdcard/Download", filename);
                dumpStream = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                Log.logException(e);
            }
        }

        // Drops frames left over from an earlier run so the new worker does not process them.
        frameQueue.clear();
        try {
            codec.start();
            if (isVideo) {
                if (this.mode == 0 && scaleToFit) {
                    codec.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                }
            }
        } catch (IllegalStateException | IllegalArgumentException e) {
            Log.logException(e);
            return -1;
        }

        // Set before the thread starts so that the loop condition already holds on the worker's
        // first pass.
        started = true;
        final String threadName = (isVideo ? "video" : "audio") + (this.mode == MediaCodec.CONFIGURE_FLAG_ENCODE ? "-enc" : "-dec");
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            // Milliseconds per frame, used to pace reads. Example: 25 fps gives 40 ms. frameRate
            // must not be 0 here.
            long interval = 1000 / frameRate;

            // 1 MiB buffer, allocated only when there is a ByteSource to fill it.
            byte[] readBuffer = (source != null) ? new byte[1024 * 1024] : null;
            long le;

            boolean firstRead = true;
            long lastStamp = 0, sleepTime;
            while (codec != null && started) {
                if (this.endOfStream) {
                    processInput(null, 0, 0, 0, true);

                    le = System.currentTimeMillis();
                    // Sleeps for the rest of the interval since the previous pass. Example:
                    // interval 40 ms and the last pass 15 ms ago gives a 25 ms sleep.
                    sleepTime = interval - (le - lastStamp);
                    if (sleepTime > 0) {
                        CommonUtils.sleepQuietly(sleepTime);
                    }
                    lastStamp = le;
                } else if (source != null) {
                    int readBytes = source.read(readBuffer, 17, 1024 * 1024, firstRead);
                    if (readBytes > 0 && readBuffer != null) {
                        long timestamp = bytesToLong(readBuffer);

                        le = System.currentTimeMillis();
                        sleepTime = interval - (le - lastStamp);
                        if (sleepTime > 0) {
                            CommonUtils.sleepQuietly(sleepTime);
                        }

                        int count = 0;
                        boolean seqStart = true;
                        // Only a -1 result is retried, with seqStart false and a 5 ms sleep
                        // between tries, for at most 100 retries (about 500 ms). Any other result,
                        // including -2, ends the loop at once.
                        while (-1 == processInput(readBuffer, 17, readBytes, timestamp, seqStart) && count < 100) {
                            ++count;
                            seqStart = false;

                            CommonUtils.sleepQuietly(5);
                        }

                        // The warning is logged only for decoders, after all retries have failed.
                        if (mode == 0 && count >= 100) {
                            Log.warn(this.tag, "process: buffer is ignore after try %d times, length = %d, pts = %d", count, readBytes, timestamp);
                        }

                        lastStamp = le;
                        firstRead = false;
                    }
                } else {
                    try {
                        // Blocks until a frame arrives. stop queues an empty frame so that a
                        // worker waiting here wakes, skips it, and sees started is false.
                        Frame timeFrame = frameQueue.take();
                        if (timeFrame.data != null && (timeFrame.size - timeFrame.offset) > 0) {
                            // Encoders start the count at 100, so processInput is called just once
                            // per frame. Decoders may call it up to 101 times.
                            int count = (mode == MediaCodec.CONFIGURE_FLAG_ENCODE) ? 100 : 0;
                            boolean seqStart = true;
                            while (-1 == processInput(timeFrame.data, timeFrame.offset, timeFrame.size, timeFrame.timestamp, seqStart) && count < 100) {
                                ++count;
                                seqStart = false;
                                CommonUtils.sleepQuietly(5);
                            }

                            if (mode == 0 && count >= 100) {
                                Log.warn(this.tag, "process: buffer is ignore after try %d timeFrame error, length = %d, pts = %d",
                                        count, timeFrame.size, timeFrame.timestamp);
                            }

                            //recycle timeFrame
                            framePool.add(timeFrame);
                        }
                    } catch (InterruptedException | IllegalStateException e) {
                        Log.logException(e);
                    }
                }
            }

            // Releases the codec here unless processInput has already released it at end of
            // stream.
            if (codec != null) {
                Log.warn(this.tag, "Codec release because of thread exit");
                releaseCodec();
            }
            Log.warn(this.tag, "Thread[%s] exit", threadName);
        }, threadName).start();

        return 0;
    }

    /**
     * Only flags the worker to stop; the worker releases the codec on its way out. Logs an error
     * if the codec was never started or is already gone.
     */
    public void stop() {
        Log.debug(this.tag, "stop codec");
        if (!started || codec == null) {
            Log.error(tag, "codec[%s] already stop", tag);
        } else {
            started = false;

            framePool.clear();
            // An empty frame is queued only when nothing is waiting; otherwise the worker takes
            // the next queued frame, then sees started is false and exits.
            if (frameQueue.size() == 0) {
                queueFrame(new Frame());
            }

            if (dumpEnabled) {
                CommonUtils.closeQuietly(dumpStream);
            }
        }
    }

    /**
     * Returns a pooled frame or a new empty one (data null, size 0). Callers must set data and
     * size before queueing, because the worker drops frames without data.
     */
    public Frame acquireFrame() {
        int size = framePool.size();
        return size == 0 ? new Frame() : framePool.remove(size - 1);
    }

    /**
     * Blocks while 3 frames are waiting. If interrupted, the frame is not queued and the exception
     * is only logged.
     */
    public void queueFrame(Frame timeFrame) {
        try {
            frameQueue.put(timeFrame);
        } catch (InterruptedException e) {
            Log.logException(e);
        }
    }

    /**
     * pts is used as the wait limit in milliseconds; if no slot frees in that time, the frame is
     * not queued.
     */
    public void offerFrame(Frame timeFrame, long pts) {
        try {
            frameQueue.offer(timeFrame, pts, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Log.logException(e);
        }
    }

    /**
     * release runs in finally, so the codec is released and nulled even when stop throws. The
     * worker loop's codec != null check then ends the loop.
     */
    void releaseCodec() {
        try {
            codec.stop();
        } catch (IllegalStateException e) {
            Log.logException(e);
        } finally {
            codec.release();
            codec = null;
        }
    }

    long frameIndexToUs(long index) {
        // Example: at 25 fps, index 50 gives 50 * 1000000 / 25 = 2000000 µs.
        return index * 1000000 / frameRate;
    }

    /**
     * The tiers compare pixel counts with strict less-than, so exactly 352x288 (101376 pixels)
     * gets the second tier, 256000. The medium, high and max tables use the same thresholds with
     * higher rates.
     */
    protected static int getBitrateLow(int width, int height) {
        int pixels = width * height;

        if (pixels < 352 * 288) {
            return 128000;
        } else if (pixels < 640 * 480) {
            return 256000;
        } else if (pixels < 720 * 576) {
            return 448000;
        } else if (pixels < 1280 * 720) {
            return 512000;
        } else if (pixels < 1920 * 1080) {
            return 768000;
        } else {
            return 1536000;
        }
    }

    protected static int getBitrateMedium(int width, int height) {
        int pixels = width * height;

        if (pixels < 352 * 288) {
            return 256000;
        } else if (pixels < 640 * 480) {
            return 384000;
        } else if (pixels < 720 * 576) {
            return 640000;
        } else if (pixels < 1280 * 720) {
            return 896000;
        } else if (pixels < 1920 * 1080) {
            return 1152000;
        } else {
            return 2560000;
        }
    }

    protected static int getBitrateHigh(int width, int height) {
        int pixels = width * height;

        if (pixels < 352 * 288) {
            return 384000;
        } else if (pixels < 640 * 480) {
            return 512000;
        } else if (pixels < 720 * 576) {
            return 768000;
        } else if (pixels < 1280 * 720) {
            return 1024000;
        } else if (pixels < 1920 * 1080) {
            return 2048000;
        } else {
            return 3584000;
        }
    }

    protected static int getBitrateMax(int width, int height) {
        int pixels = width * height;

        if (pixels < 352 * 288) {
            return 448000;
        } else if (pixels < 640 * 480) {
            return 768000;
        } else if (pixels < 720 * 576) {
            return 1024000;
        } else if (pixels < 1280 * 720) {
            return 2048000;
        } else if (pixels < 1920 * 1080) {
            return 3072000;
        } else {
            return 4608000;
        }
    }

    /**
     * Called only from the worker thread. A return of -1 asks for a retry. seqStart is true only
     * on the first attempt for a given input, and input is null when endOfStream is set.
     */
    public abstract int processInput(byte[] input, int offset, int length, long timestamp, boolean seqStart);
}
