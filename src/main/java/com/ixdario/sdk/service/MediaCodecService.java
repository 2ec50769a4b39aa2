/*
 * Bound service that drives camera capture, video encoding and a network call window, keeping
 * per-camera state keyed by string camera ids where "-1" is the network camera or call window and
 * "-2" a second call surface. onBind reads the device flags from the intent, and openLocalCamera
 * then either starts the network camera through AgentImpl or starts a Java VideoEncoder and opens
 * a local camera through CameraManager2 with this service as its FrameListener. Captured frames
 * come back through onPreviewData or onImageCaptured, are copied into encoder frames under
 * encoderLock, and leave through sendVideoFrame or sendHdmiVideoFrame. On RockChip devices a
 * native encoder in AgentImpl can take raw frames instead.
 */
package com.ixdario.sdk.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.Image;
import android.media.MediaCodecInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Size;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.ixdario.camera.CameraManager2;
import com.ixdario.camera.FrameListener;
import com.ixdario.media.BaseCodec;
import com.ixdario.media.CodecConfig;
import com.ixdario.media.Frame;
import com.ixdario.media.MediaMime;
import com.ixdario.media.VideoEncoder;
import com.ixdario.sdk.agent.AgentImpl;
import com.ixdario.sdk.bean.ErrorMessages;
import com.ixdario.utils.Log;
import com.ixdario.utils.NumberUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MediaCodecService extends Service implements FrameListener {
    /**
     * Static, so it is shared by every instance; it guards videoEncoder and frameBuffer across the
     * camera callback threads and the binder-facing methods.
     */
    private static final Object encoderLock = new Object();
    private static final String TAG = "MediaCodecService";
    private LocalBinder binder = new LocalBinder();
    private VideoEncoder videoEncoder;
    /**
     * Direct staging buffer that AgentImpl.yuvToBuffer writes converted Image planes into before
     * they are copied into an encoder frame; it is allocated by startVideoEncoder and dropped by
     * stopVideoEncoder.
     */
    private ByteBuffer frameBuffer;
    /**
     * onBind overwrites this with 25 before any camera or encoder can be started through the
     * binder.
     */
    private int frameRate = 30;
    private boolean useHevc = false;
    private boolean rockChipDevice = false;
    private String currentCameraId = "0";
    /**
     * Last known size per camera id; getCameraSize fills in a device default on first lookup, and
     * the "-1" entry holds the network camera size.
     */
    private Map<String, Size> cameraSizes;
    /**
     * Surface per camera id, plus "-1" for the call window and "-2" for the second call surface;
     * the preview and window switching methods read and rewrite these entries.
     */
    private Map<String, SurfaceView> cameraSurfaces;
    /**
     * True only after AgentImpl.startVideoEncoder returned 0; while it is set on a RockChip
     * device, onPreviewData hands raw frames to the native encoder.
     */
    private boolean nativeEncoderRunning = false;
    /**
     * Stored by openLocalCamera and reused by switchCamera, which reopens the other camera with
     * the same values.
     */
    private int bitrate;
    /**
     * Compared with Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE to choose encoder
     * width and height.
     */
    private int orientation;
    private boolean networkCamera;
    private boolean networkCameraOpen;


    @Override
    public void onCreate() {
        super.onCreate();

        videoEncoder = null;
        networkCameraOpen = false;
        // Both maps start empty, so the first getCameraSize call for an id falls back to the
        // device default.
        cameraSizes = new HashMap<>(3);
        cameraSurfaces = new HashMap<>(3);

        Log.verbose(TAG, "onCreate 11111111111");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.debug(TAG, "onDestroy: 11111");
        // Nothing the service started outlives it: encoders, the network camera and the camera.
        stopVideoEncoder();
        if (networkCameraOpen) {
            stopNetworkCamera(false);
        }
        // Only the current id is checked, so the camera that openLocalCamera or switchCamera
        // opened last is the one closed here.
        if (CameraManager2.getInstance().isCameraOpen(currentCameraId)) {
            CameraManager2.getInstance().stopCamera(currentCameraId);
        }
    }

    /**
     * Asks the running encoder for a key frame, at once when delayMs is zero or negative,
     * otherwise from a fresh Timer thread after delayMs; the timer task reads videoEncoder only
     * when it fires.
     */
    public void stopEncoderDelayed(long delayMs) {
        if (delayMs <= 0 && videoEncoder != null) {
            videoEncoder.requestKeyFrame();
            return;
        }

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (videoEncoder != null) {
                    videoEncoder.requestKeyFrame();
                }
            }
        }, delayMs);
    }

    /**
     * Returns the cached size for the id, or caches and returns 1920x1080 on RockChip and 1280x720
     * otherwise, so later calls see the same object.
     */
    private Size getCameraSize(String cameraId) {
        Size size = cameraSizes.get(cameraId);
        if (size == null) {
            if (rockChipDevice) {
                size = new Size(1920, 1080);
            } else {
                size = new Size(1280, 720);
            }

            cameraSizes.put(cameraId, size);
        }

        return size;
    }

    /**
     * Returns 0 on every path; id -1 goes to the network camera and any other id becomes the
     * current camera, with the encoder started before capture so that early frames find an
     * encoder.
     */
    public int openLocalCamera(int cameraId, Size previewSize, SurfaceView surfaceView, int bitrate, int rotation, boolean startVideoEncoder) {
        Log.debug(TAG, "openLocalCamera: id = %d, size = %s", cameraId, previewSize);
        this.bitrate = bitrate;
        this.orientation = rotation;

        String cameraIdStr = String.valueOf(cameraId);
        if (cameraIdStr.equals("-1")) {
            // 使用网络摄像头
            startNetworkCamera(previewSize.getWidth(), previewSize.getHeight(), surfaceView);

            return 0;
        }

        currentCameraId = cameraIdStr;

        if (startVideoEncoder) {
            // A bitrate of 0 makes startVideoEncoder derive one from the size with
            // BaseCodec.getBitrate.
            startVideoEncoder(previewSize.getWidth(), previewSize.getHeight(), 0, frameRate);
        }

        startCameraCapture(surfaceView, previewSize.getWidth(), previewSize.getHeight(), bitrate, rotation);

        return 0;
    }

    // 返回 0 成功
    public int startShareVideoEncoder() {
        // Returns 0 with no action while the network camera is current, and -99 or -100 when the
        // local camera is closed or has no recorded size; otherwise it starts the Java encoder on
        // non-RockChip devices or the native one on RockChip.
        if (currentCameraId.equals("-1")) {
            return 0;
        }

        if (!CameraManager2.getInstance().isCameraOpen(currentCameraId)) {
            Log.error(TAG, "startShareVideoEncoder: camera[%s] hasn't open yeah!", currentCameraId);
            return -99;
        }

        Size size = cameraSizes.get(currentCameraId);
        if (size == null) {
            Log.error(TAG, "startShareVideoEncoder: can't not get the video size!");
            return -100;
        }

        if (!rockChipDevice) {
            startVideoEncoder(size.getWidth(), size.getHeight(), 0, frameRate);
            return 0;
        }

        if (nativeEncoderRunning) {
            Log.error(TAG, "startVideoEncoder: encoder is already start");
            return 0;
        }

        int bitrate = BaseCodec.getBitrate(size.getWidth(), size.getHeight(), 2);

        // 启动本地编码器
        int error = AgentImpl.startVideoEncoder(size.getWidth(), size.getHeight(), 15, bitrate, 8);
        if (error != 0) {
            Log.error(TAG, "start native video encoder error:%s", ErrorMessages.getOperationErrorMessage(error));
        }

        // Only a zero result marks the native encoder as running, so a failed start can be retried
        // by a later call.
        nativeEncoderRunning = error == 0;

        return error;
    }

    /**
     * Id -1 only stops the network camera; for a local camera the encoders always stop, and on
     * RockChip with the flag set the camera is left open while camera "0" gets a 0x0 size.
     */
    public void closeLocalCamera(int cameraId, boolean isMutePleaseWaitImageVisible) {
        Log.debug(TAG, "closeLocalCamera  1111: id = %d", cameraId);
        if ("-1".equals(String.valueOf(cameraId))) {
            stopNetworkCamera(isMutePleaseWaitImageVisible);
            return;
        }

        stopVideoEncoder();

        if (rockChipDevice && isMutePleaseWaitImageVisible) {
            cameraSizes.put("0", new Size(0, 0));
            return;
        }

        if (CameraManager2.getInstance().isCameraOpen(currentCameraId)) {
            // 关闭摄像头
            CameraManager2.getInstance().stopCamera(currentCameraId);
        }

        // With the current id set to "-1", startShareVideoEncoder returns 0 without starting
        // anything until another camera is opened.
        currentCameraId = "-1";
    }

    public void setSecondSurface(SurfaceView secondSurfaceView) {
        cameraSurfaces.put("-2", secondSurfaceView);
    }

    /**
     * Swaps only the "-1" and "-2" map entries and does nothing when either is missing; no surface
     * is handed to the camera or to AgentImpl here.
     */
    public void swapPreviewSurfaces() {
        SurfaceView firstView = cameraSurfaces.get("-1");
        SurfaceView secondView = cameraSurfaces.get("-2");

        if (firstView == null || secondView == null) {
            return;
        }

        cameraSurfaces.put("-1", secondView);
        cameraSurfaces.put("-2", firstView);
    }

    /**
     * If the network camera is already open and a different view is passed, only the call window
     * moves to that view and the requested size is ignored.
     */
    private void startNetworkCamera(int width, int height, SurfaceView surfaceView) {
        SurfaceView curSurfaceView = cameraSurfaces.get("-1");
        if (networkCameraOpen && surfaceView != curSurfaceView) {
            AgentImpl.changeCallWindow(0, 0, surfaceView.getHolder().getSurface());
            cameraSurfaces.put("-1", surfaceView);
            return;
        }

        Size size = getCameraSize("-1");

        Log.debug(TAG, "startNetworkCamera: new:%dx%d, old:%s", width, height, size);

        // Sizes are compared by pixel count, so a switch from 1280x720 to 720x1280 (921600 pixels
        // each) keeps the running camera, while 1920x1080 against 1280x720 restarts it.
        if (networkCameraOpen && width * height != size.getWidth() * size.getHeight()) {
            // 相同不需要重启
            stopNetworkCamera(true);
        }

        if (!networkCameraOpen) {
            Size netSize = new Size(width, height);
            // The size and surface are recorded before the start call, and networkCameraOpen
            // reflects the boolean AgentImpl returns.
            cameraSizes.put("-1", netSize);

            cameraSurfaces.put("-1", surfaceView);

            int bitrate = BaseCodec.getBitrate(width, height, 3);
            boolean ret = AgentImpl.startNetworkCamera(useHevc, width, height, frameRate, bitrate, surfaceView.getHolder().getSurface());
            networkCameraOpen = ret;
        }
    }

    private void stopNetworkCamera(boolean isMutePleaseWaitImageVisible) {
        // The flag is cleared first, so the next startNetworkCamera call starts a new network
        // camera.
        networkCameraOpen = false;
        AgentImpl.stopNetworkCamera(isMutePleaseWaitImageVisible);
        Log.info(TAG, "stop network camera!");
    }

    /**
     * A camera that is open on a different surface is only pointed at the new surface; an open
     * camera on the same surface is kept when the size is unchanged and restarted otherwise.
     */
    private void startCameraCapture(@NonNull SurfaceView surfaceView, int width, int height, int bitrate, int rotation) {
        SurfaceView curSurfaceView = cameraSurfaces.get(currentCameraId);

        if (CameraManager2.getInstance().isCameraOpen(currentCameraId) && surfaceView != curSurfaceView) {
            CameraManager2.getInstance().setOption(currentCameraId, surfaceView);
            cameraSurfaces.put(currentCameraId, surfaceView);
            return;
        }

        Size curSize = cameraSizes.get(currentCameraId);
        Size newSize = new Size(width, height);
        if (CameraManager2.getInstance().isCameraOpen(currentCameraId)) {
            // equals is false when no size was recorded, so an open camera with no entry in
            // cameraSizes is restarted.
            if (newSize.equals(curSize)) {
                Log.info(TAG, "startCameraCapture: same size!");
                return;
            }

            CameraManager2.getInstance().stopCamera(currentCameraId);
        }

        // The requested size is replaced by the size CameraManager2 offers for this camera, and
        // null is treated as an unsupported size or missing camera.
        newSize = CameraManager2.getInstance().getPreviewSize(currentCameraId, width, height);
        if (newSize == null) {
            Log.error(TAG, "Camera[%s] can't support size:%dx%d, maybe camera no exists", currentCameraId, width, height);
            return;
        }

        if (ActivityCompat.checkSelfPermission(surfaceView.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            Log.error(TAG, "open camera failed, have not permission!!!");
            return;
        }

        // RockChip capture runs at 15 fps, the rate the native encoder path uses in
        // startShareVideoEncoder.
        int fps = (rockChipDevice) ? 15 : frameRate;

        if (CameraManager2.getInstance().startCamera(currentCameraId, newSize, fps, bitrate, rotation, surfaceView, this) != 0) {
            Log.error(TAG, "Open camera[%s] failed", currentCameraId);
        }

        cameraSizes.put(currentCameraId, newSize);
        cameraSurfaces.put(currentCameraId, surfaceView);
        Log.debug(TAG, "open local camera[%s] successfully!", currentCameraId);
    }

    // 启动视频编码器
    private void startVideoEncoder(int videoWidth, int videoHeight, int bitrate, int fps) {
        // Zero or negative bitrate selects the derived value, as openLocalCamera and
        // startShareVideoEncoder pass 0.
        if (bitrate <= 0) {
            bitrate = BaseCodec.getBitrate(videoWidth, videoHeight, 1);
        }

        synchronized (encoderLock) {
            // Only one Java encoder exists at a time; a second start keeps the running one with
            // its old size and settings.
            if (videoEncoder != null) {
                Log.warn(TAG, "VideoEncoder already running!");
                return;
            }

            // An existing buffer is reused when it holds at least 3840*816 bytes, otherwise a new
            // direct buffer of that size replaces it.
            if (frameBuffer == null || frameBuffer.capacity() < 3840 * 816) {
                frameBuffer = ByteBuffer.allocateDirect(3840 * 816);
            }

            // H.265 is chosen only when HEVC is enabled and the device is not RockChip; RockChip
            // output goes through sendHdmiVideoFrame, all other output through sendVideoFrame.
            videoEncoder = VideoEncoder.create((useHevc && !rockChipDevice) ? MediaMime.MEDIA_H265 : MediaMime.MEDIA_H264, (rockChipDevice) ?
                    MediaCodecService::sendHdmiVideoFrame : MediaCodecService::sendVideoFrame);

            CodecConfig videoConfig = new CodecConfig();
            // 填充视频编码参数
            if (!rockChipDevice && orientation == Configuration.ORIENTATION_PORTRAIT) {
                videoConfig.width = Math.min(videoWidth, videoHeight);
                videoConfig.height = Math.max(videoWidth, videoHeight);
            } else {
                videoConfig.width = Math.max(videoWidth, videoHeight);
                videoConfig.height = Math.min(videoWidth, videoHeight);
            }

            // With useHevc set the bitrate is halved, for example 2000000 becomes 1000000.
            videoConfig.bitrate = (useHevc) ? bitrate / 2 : bitrate;
            videoConfig.frameRate = (rockChipDevice) ? 15 : fps;
            videoConfig.iFrameInterval = 8;
            // The color format is looked up for the H.264 mime type with YUV420 semi-planar as the
            // preferred format.
            videoConfig.colorFormat = BaseCodec.findColorFormat(MediaMime.MEDIA_H264.mime, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            if (videoEncoder.configure(videoConfig) == 0) {
                videoEncoder.start();
            } else {
                Log.error(TAG, "startVideoEncode error");
            }
        }
    }

    /**
     * Output callback for VideoEncoder.create; it reorders the arguments for
     * AgentImpl.sendHDMIVideoFrame, which takes pts and the key-frame flag before width, height
     * and orientation.
     */
    private static void sendHdmiVideoFrame(final byte[] frameData, int offset, int length, int width, int height, long pts, final boolean isKeyFrame, int orientation) {
        AgentImpl.sendHDMIVideoFrame(frameData, offset, length, pts, isKeyFrame, width, height, orientation);
    }

    /**
     * Same reordering as sendHdmiVideoFrame, but for AgentImpl.sendVideoFrame.
     */
    private static void sendVideoFrame(final byte[] frameData, int offset, int length, int width, int height, long timestamp, final boolean isKeyFrame, int captureOrientation) {
        AgentImpl.sendVideoFrame(frameData, offset, length, timestamp, isKeyFrame, width, height, captureOrientation);
    }

    // 停止视频编码器
    public void stopVideoEncoder() {
        // The Java encoder and its staging buffer are released under encoderLock, so a frame
        // callback holding the lock finishes before they go.
        synchronized (encoderLock) {
            if (videoEncoder != null) {
                try {
                    videoEncoder.stop();
                    videoEncoder = null;
                } catch (Exception e) {
                    Log.logException(e);
                }

                if (frameBuffer != null) {
                    frameBuffer.clear();
                    frameBuffer = null;
                }
            }
        }

        // The native encoder is stopped outside the lock and its flag cleared, so onPreviewData
        // goes back to the Java encoder path.
        if (nativeEncoderRunning) {
            Log.info(TAG, "Stop native encoder!");
            AgentImpl.stopVideoEncoder();
            nativeEncoderRunning = false;
        }
    }

    /**
     * Returns -98 for a RockChip network camera, -97 with fewer than two cameras and -99 when the
     * current camera has no surface; otherwise the camera id flips its lowest bit ("0" to "1", "1"
     * to "0").
     */
    public int switchCamera() {
        if (rockChipDevice && networkCamera) {
            Log.error(TAG, "Current camera is network camera!");
            return -98;
        }

        if (CameraManager2.getInstance().getCameraCount() < 2) {
            Log.warn(TAG, "Current device only has one camera");
            return -97;
        }

        // The size is read before the id changes, so the new camera is asked for the old camera's
        // size.
        Size size = getCameraSize(currentCameraId);
        int id = NumberUtils.parseIntOrDefault(currentCameraId, 0);
        String cameraId = String.valueOf(id ^ 0x01);
        if (currentCameraId.equals(cameraId)) {
            Log.warn(TAG, "Camera id is same, old = %s %d", currentCameraId, id);
            return 0;
        }

        SurfaceView surfaceView = cameraSurfaces.get(currentCameraId);

        if (surfaceView == null) {
            Log.warn(TAG, "Can't get surface view, camera id = %s", currentCameraId);
            return -99;
        }

        if (CameraManager2.getInstance().isCameraOpen(currentCameraId)) {
            // 先关闭当前摄像头
            CameraManager2.getInstance().stopCamera(currentCameraId);
        }

        currentCameraId = cameraId;
        Log.warn(TAG, "change camera, id = %s", currentCameraId);

        // The old camera's surface, bitrate and orientation are reused; startCameraCapture finds
        // the new id closed and takes its full open path.
        startCameraCapture(surfaceView, size.getWidth(), size.getHeight(), bitrate, orientation);

        return 0;
    }

    public @Nullable
    SurfaceView getSurfaceView(int id) {
        return cameraSurfaces.get(String.valueOf(id));
    }

    /**
     * When the camera is open this calls resumeCamera on it, and does nothing for a closed camera.
     */
    public void stopCameraPreview(int id) {
        String cameraId = String.valueOf(id);
        if (CameraManager2.getInstance().isCameraOpen(cameraId)) {
            CameraManager2.getInstance().resumeCamera(cameraId);
        }
    }

    /**
     * Gives the open camera its recorded surface again; a missing surface or a closed camera is
     * only logged.
     */
    public void startCameraPreview(int id) {
        String stringId = String.valueOf(id);
        SurfaceView surfaceView = cameraSurfaces.get(stringId);
        if (surfaceView != null && CameraManager2.getInstance().isCameraOpen(stringId)) {
            CameraManager2.getInstance().setPreviewView(stringId, surfaceView);
        } else {
            Log.error(TAG, "startCameraPreview: cameraId = %d", id);
        }
    }

    // 切换窗口显示
    public int changeCameraView(SurfaceView newView) {
        // Swaps the call window and the current camera between their two views by way of newView;
        // it returns -99 when either view is unknown, -100 on a camera failure, or AgentImpl's
        // error code.
        SurfaceView callView = cameraSurfaces.get("-1");
        SurfaceView cameraView = cameraSurfaces.get(String.valueOf(currentCameraId));

        if (callView == null || cameraView == null) {
            Log.error(TAG, "changeCameraView: callView == null || cameraView == null");
            return -99;
        }

        // Order: camera to newView, call window to the old camera view, then camera to the old call
        // view. A failure after the first step returns with the camera on newView and the map
        // unchanged.
        if (!CameraManager2.getInstance().setOption(currentCameraId, newView)) {
            Log.error(TAG, "changeCameraView: changeCameraSurface error");
            return -100;
        }

        int error = AgentImpl.changeCallWindow(0, 0, cameraView.getHolder().getSurface());
        if (error != 0) {
            Log.error(TAG, "changeCameraView: setNetworkCameraWindow error[%d]", error);
            return error;
        }

        // The call window now shows on the old camera view, so that view is recorded under "-1"
        // before the camera moves on.
        cameraSurfaces.put("-1", cameraView);

        if (!CameraManager2.getInstance().setOption(currentCameraId, callView)) {
            Log.error(TAG, "changeCameraView: changeCameraSurface 2 error");
            return -100;
        }

        cameraSurfaces.put(currentCameraId, callView);

        return 0;
    }

    /**
     * Ids -1 and -2 move the call window slots through AgentImpl, and any other id moves that
     * camera; -2 is the only id accepted without a recorded view, so a second surface can be set
     * this way for the first time.
     */
    public int changeCameraSurface(int id, SurfaceView view) {
        String cameraId = String.valueOf(id);
        SurfaceView currentView = cameraSurfaces.get(cameraId);
        if (currentView == null && id != -2) {
            Log.error(TAG, "changeCameraSurface: currentView == null");
            return -99;
        }

        int error = 0;

        if (id == -1) {
            error = AgentImpl.changeCallWindow(0, 0, view.getHolder().getSurface());
        } else if (id == -2) {
            error = AgentImpl.changeCallWindow(0, 2, view.getHolder().getSurface());
        } else if (!CameraManager2.getInstance().setOption(cameraId, view)) {
            Log.error(TAG, "changeCameraView: changeCameraSurface error");
            return -100;
        }

        android.util.Log.v(TAG, "changeCameraView: " + cameraId + " view = " + view);

        // For a camera id error stays 0 after a successful setOption, so the map is updated; a
        // failed AgentImpl call leaves the old view recorded.
        if (error == 0) {
            cameraSurfaces.put(cameraId, view);
        }

        return error;
    }

    // 调整本地视频大小
    private void changeLocalVideoSize(Size size, int bitrate, int fps) {
        Log.warn(TAG, "changeLocalVideoSize: change to size %s, bitrate = %d, fps = %d, camera = %s", size, bitrate, fps, currentCameraId);
        SurfaceView surfaceView = cameraSurfaces.get(currentCameraId);
        if (surfaceView == null) {
            Log.error(TAG, "changeLocalVideoSize error, view == null");
            return;
        }

        if (CameraManager2.getInstance().isCameraOpen(currentCameraId)) {
            CameraManager2.getInstance().stopCamera(currentCameraId);
        }

        stopVideoEncoder();

        int width = size.getWidth(), height = size.getHeight();
        Size newSize = CameraManager2.getInstance().getPreviewSize(currentCameraId, width, height);
        if (newSize == null) {
            Log.error(TAG, "Camera[%s] can't support size:%s, maybe camera no exists", currentCameraId, size);
            return;
        }

        // Encoder dimensions default to portrait (shorter side as width) and switch to landscape
        // only for ORIENTATION_LANDSCAPE; startVideoEncoder then applies its own orientation rule
        // to them.
        int encoderWidth = Math.min(newSize.getWidth(), newSize.getHeight());
        int encoderHeight = Math.max(newSize.getWidth(), newSize.getHeight());
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            encoderWidth = Math.max(newSize.getWidth(), newSize.getHeight());
            encoderHeight = Math.min(newSize.getWidth(), newSize.getHeight());
        }

        startVideoEncoder(encoderWidth, encoderHeight, bitrate, fps);
        Log.debug(TAG, "startCameraCapture width new size: %s", size);
        // The camera was stopped above, so startCameraCapture always reopens it at newSize here.
        startCameraCapture(surfaceView, newSize.getWidth(), newSize.getHeight(), bitrate, orientation);
    }

    /**
     * Rejects sizes outside 352x288 to 1920x1080, bitrates outside 128000 to 6144000 and rates
     * outside 10 to 30 fps; the frameRate argument only reaches the encoder through
     * changeLocalVideoSize.
     */
    public void setEncodeParams(int type, int width, int height, int bitrate, int frameRate) {
        if (width < 352 || height < 288 || width > 1920 || height > 1080
                || bitrate < 128 * 1000 || bitrate > 6144 * 1000 || frameRate < 10 || frameRate > 30) {
            Log.error(TAG, "invalid paramters: size:%dx%d, bitrate:%d, fps:%d", width, height, bitrate, frameRate);
            return;
        }

        // On RockChip, type 0 only records the network camera size, which startNetworkCamera later
        // compares by pixel count against the next request.
        if (rockChipDevice && type == 0) {
            cameraSizes.put("-1", new Size(width, height));
            return;
        }

        if (!rockChipDevice) {
            Size size = getCameraSize(currentCameraId);
            // A different pixel count, for example 1280x720 to 1920x1080, restarts camera and
            // encoder; the same count only changes the bitrate of the running encoder.
            if (width * height != size.getWidth() * size.getHeight()) {
                changeLocalVideoSize(new Size(width, height), bitrate, frameRate);
                return;
            }
        }

        if (videoEncoder != null) {
            videoEncoder.setBitrate(bitrate);
        }
    }

    public void setUseHevc(boolean useHevc) {
        this.useHevc = useHevc;
    }

    @Override
    public @Nullable
    IBinder onBind(Intent intent) {
        // A null intent keeps the current flags, but the frame rate and camera id below are still
        // reset.
        if (intent != null) {
            rockChipDevice = intent.getBooleanExtra("DeviceType", false);
            networkCamera = intent.getBooleanExtra("NetCamera", false);
            useHevc = intent.getBooleanExtra("EnableHEVC", false);
            Log.debug(TAG, "Device type: %s", rockChipDevice ? "RockChip" : "Normal");
            Log.debug(TAG, "Use network camera: %s", networkCamera ? "Yes" : "No");
            Log.debug(TAG, "Use HEVC video coder: %s", useHevc ? "Yes" : "No");
        }

        frameRate = 25;
        if (rockChipDevice) {
            // RockChip devices use the network camera when the NetCamera extra was set and camera
            // "0" otherwise; other devices start on "1" when more than one camera exists.
            currentCameraId = (networkCamera) ? "-1" : "0";
        } else {
            // The local variable has the class's simple name, so the class is referenced by its
            // fully qualified name on this line.
            CameraManager2 CameraManager2 = com.ixdario.camera.CameraManager2.getInstance();
            currentCameraId = (CameraManager2.getCameraCount() > 1) ? "1" : "0";
        }

        return binder;
    }

    @Override
    public void onPreviewData(byte[] frameData, int width, int height, int rotation, boolean mirror) {
        if (rockChipDevice && nativeEncoderRunning) {
            AgentImpl.putVideoFrame(frameData, width, height);
            return;
        }

        synchronized (encoderLock) {
            // Frames that arrive while no Java encoder exists are dropped.
            if (videoEncoder != null) {
                Frame frame = videoEncoder.acquireFrame();
                if (frame.data == null) {
                    // A frame without data gets a YUV 4:2:0 sized array, width*height*3/2 bytes,
                    // so 1280x720 gives 1382400 bytes; frame.size bytes are then copied from the
                    // preview data.
                    frame.size = width * height * 3 >> 1;
                    frame.data = new byte[frame.size];
                }

                System.arraycopy(frameData, 0, frame.data, 0, frame.size);
                videoEncoder.offerFrame(frame, 1L);
            }
        }
    }

    @Override
    public void onImageCaptured(Image image, int captureOrientation, boolean mirror) {
        // Image callback from CameraManager2; images with fewer than three planes are skipped,
        // since Y, U and V are all read.
        if (image.getPlanes().length < 3) {
            Log.warn(TAG, "onVideoImageCapture: error , plane size = %d", image.getPlanes().length);
            return;
        }

        // Unlocked early exit; both fields are checked again under the lock because
        // stopVideoEncoder can clear them in between.
        if (videoEncoder == null) {
            return;
        }

        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();

        synchronized (encoderLock) {
            if (frameBuffer != null && videoEncoder != null) {
                frameBuffer.clear();
                Frame frame = videoEncoder.acquireFrame();
                if (frame.data == null) {
                    frame.size = width * height * 3 >> 1;
                    frame.data = new byte[frame.size];
                }

                int yPixelStride = planes[0].getPixelStride();
                int uPixelStride = planes[1].getPixelStride();
                int vPixelStride = planes[2].getPixelStride();
                int yRowStride = planes[0].getRowStride();
                int uRowStride = planes[1].getRowStride();
                int vRowStride = planes[2].getRowStride();
                // a negative height asks for a mirrored conversion
                int signedHeight = (mirror) ? -height : height;

                // Converts the three planes with their strides into frameBuffer, passing the
                // capture orientation and the encoder's input type.
                AgentImpl.yuvToBuffer(yBuffer, uBuffer, vBuffer, yPixelStride, uPixelStride, vPixelStride, yRowStride, uRowStride, vRowStride, width, signedHeight, frameBuffer, captureOrientation, videoEncoder.getInputType());
                // The frame data is filled only when the conversion produced at least frame.size
                // bytes; the frame is queued either way.
                if (frameBuffer.remaining() >= frame.size) {
                    frameBuffer.get(frame.data, frame.offset, frame.size);
                }

                videoEncoder.queueFrame(frame);
            }
        }
    }

    /**
     * Binder for clients in the same process; getService hands them this service instance
     * directly.
     */
    public class LocalBinder extends Binder {
        public MediaCodecService getService() {
            return MediaCodecService.this;
        }
    }
}
