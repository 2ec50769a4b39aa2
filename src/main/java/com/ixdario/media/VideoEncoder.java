/*
 * Encodes video through BaseCodec, with H.264 unless another mime is given to create, and passes
 * each encoded packet to a listener. Each processInput call queues one raw frame with a
 * presentation time taken from a running frame counter, then drains all ready output. The codec
 * config packet is stored, and it is sent again ahead of a key frame that does not directly follow
 * it. An end-of-stream output releases the codec, which also ends the worker loop.
 */
package com.ixdario.media;

import android.media.MediaCodec;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.ixdario.utils.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder extends BaseCodec {

    public interface EncodedListener {
        void onVideoEncoded(byte[] data, int offset, int length, int width, int height, long timestamp, boolean keyFrame, int fps);
    }

    private EncodedListener listener;
    private byte[] packetBuffer = null;
    private boolean hasConfig = false;
    private Frame configFrame = new Frame();

    private long ptsCounter = 0;

    private VideoEncoder() {
        super(MediaMime.MEDIA_H264, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    private VideoEncoder(MediaMime mime) {
        super(mime, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }

    public static VideoEncoder create(@NonNull EncodedListener listener) {
        VideoEncoder encoder = new VideoEncoder();
        encoder.setListener(listener);
        return encoder;
    }

    public static VideoEncoder create(@NonNull MediaMime mediaMime, @NonNull EncodedListener listener) {
        VideoEncoder encoder = new VideoEncoder(mediaMime);
        encoder.setListener(listener);
        return encoder;
    }

    private void setListener(EncodedListener listener) {
        this.listener = listener;
    }

    /**
     * Changes the bitrate while encoding; codec must exist, so call this only after configure.
     */
    public void setBitrate(int newBitrate) {
        Log.warn("VideoEncoder", "bitrate changed from %d to %d", bitrate, newBitrate);
        bitrate = newBitrate;
        Bundle bundle = new Bundle();
        bundle.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, newBitrate);
        this.codec.setParameters(bundle);
    }

    /**
     * Has effect only while started; otherwise the request is just logged.
     */
    public void requestKeyFrame() {
        Log.debug("VideoEncoder", "requestKeyFrame...");
        if (started) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            codec.setParameters(params);
        }
    }

    @Override
    public int processInput(byte[] data, int offset, int length, long timestamp, boolean seqStart) {
        boolean eos = false;
        ByteBuffer buffer;
        int inputIndex, outputIndex;

        if (!endOfStream) {
            inputIndex = codec.dequeueInputBuffer(5000);
            if (inputIndex < 0) {
                return -2;
            }

            buffer = codec.getInputBuffer(inputIndex);
            if (buffer == null || length > buffer.capacity()) {
                Log.error("VideoEncoder", "getInputBuffer of [%d] error", inputIndex);
                return -1;
            }
            buffer.clear();
            buffer.put(data, offset, length);

            // Example: at 20 fps the third frame, with counter 2, gets 100000 µs.
            long pts = frameIndexToUs(ptsCounter++);
            // After stop has cleared started, the buffer still being queued carries the
            // end-of-stream flag.
            codec.queueInputBuffer(inputIndex, 0, length, pts, started ? 0 : MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        // Waits up to 5 ms for each output; a negative index, such as try-again or a format
        // change, ends draining.
        outputIndex = codec.dequeueOutputBuffer(bufferInfo, 5000);
        while (outputIndex > -1) {
            buffer = codec.getOutputBuffer(outputIndex);
            if (buffer == null) {
                Log.error("VideoEncoder", "getOutputBuffer of [%d] error", outputIndex);
                break;
            }

            // an empty output buffer is treated as end of stream
            if (bufferInfo.size == 0) {
                eos = true;
                break;
            } else if (bufferInfo.size < 4) {
                Log.error("VideoEncoder", "bufferInfo of [%d] size < 4", outputIndex);
                codec.releaseOutputBuffer(outputIndex, false);
                break;
            }

            // The buffer only grows and is reused for every packet, so listeners must copy data
            // before returning.
            if (packetBuffer == null || packetBuffer.length < bufferInfo.size) {
                packetBuffer = new byte[bufferInfo.size];
            }
            buffer.get(packetBuffer, 0, bufferInfo.size);

            // Flags are compared with ==, so a buffer with combined flags matches none of these
            // branches.
            if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                configFrame.data = new byte[bufferInfo.size];
                configFrame.size = bufferInfo.size;
                configFrame.offset = 0;
                System.arraycopy(packetBuffer, 0, configFrame.data, 0, configFrame.size);

                hasConfig = true;
            } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                // hasConfig is true only if the config packet has been emitted since the last key
                // frame; if not, the stored config goes out first, marked as a key packet.
                if (!hasConfig && null != configFrame.data) {
                    emitPacket(configFrame.data, configFrame.offset, configFrame.size, bufferInfo.presentationTimeUs, true);
                }
                // Reset so that the next key frame gets the config sent again, unless a new config
                // packet arrives first.
                hasConfig = false;
            } else if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                // The end-of-stream buffer is neither emitted nor released here, and the codec is
                // released after the loop.
                eos = true;
                break;
            }

            // The config packet and key frames are flagged as key frames.
            emitPacket(packetBuffer, 0, bufferInfo.size, bufferInfo.presentationTimeUs,
                    hasConfig || bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME);
            codec.releaseOutputBuffer(outputIndex, false);

            outputIndex = codec.dequeueOutputBuffer(bufferInfo, 5000);
        }

        if (eos) {
            Log.warn("VideoEncoder", "Codec release because of end stream");
            releaseCodec();
        }

        return 0;
    }

    /**
     * Appends the packet to the dump file and flushes it when dumping is on, then hands it to the
     * listener with the configured size and frame rate, passing flush as the key-frame flag.
     */
    private void emitPacket(byte[] data, int offset, int length, long timestamp, boolean flush) {
        if (dumpEnabled && null != dumpStream) {
            try {
                dumpStream.write(data, offset, length);
                dumpStream.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (listener != null) {
            listener.onVideoEncoded(data, offset, length, width, height, timestamp, flush, frameRate);
        }
    }
}
