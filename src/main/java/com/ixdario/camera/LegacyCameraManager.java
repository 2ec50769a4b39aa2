/*
 * Drives cameras through the older android.hardware.Camera API, with profiles keyed by camera
 * index as a string. init opens each camera briefly to read its preview sizes and fps ranges. A
 * start opens the camera, sets the preview target, size, frame rate and NV21 format, stores a
 * CameraCapture in captures, and starts the preview. When a listener is given, it first queues two
 * frame buffers. The capture's active flag follows the preview: resumeCamera stops the preview and
 * clears it, setPreviewView restarts only when it is clear, and setOption swaps targets only while
 * it is set. Profile semaphores are not used here.
 */
package com.ixdario.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class LegacyCameraManager extends CameraManager2 {
    @Override
    public synchronized void init(Context context) {
        // Cameras whose profile could not be built, for example because opening failed, get no
        // entry and cannot be started.
        int count = Camera.getNumberOfCameras();
        for (int repeat = 0; repeat < count; ++repeat) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(repeat, info);
            CameraProfile profile = buildCameraProfile(repeat, info);
            if (null != profile) {
                Log.debug("BYCameraManager", profile.toString());
                cameraParams.put(String.valueOf(repeat), profile);
            }
        }
    }

    @RequiresPermission(Manifest.permission.CAMERA)
    @Override
    public int startCamera(@NonNull String id, @NonNull Size size, int fps, int screenRotation, int facing, @NonNull SurfaceView textureView, FrameListener listener) {
        // screenRotation is a rotation constant that openLegacyCamera converts to degrees through
        // CommonUtils.rotationToDegrees.
        Log.debug("BYCameraManager", "Camera id = %s, Size = %s, fps = %d, rotation = %d, direction = %d", id, size, fps, screenRotation, facing);
        CameraProfile profile = cameraParams.get(id);
        if (null == profile) {
            Log.error("BYCameraManager", "startCapture: can't find the camera cameraId =" + id);
            for (Map.Entry<String, CameraProfile> repeat : cameraParams.entrySet()) {
                Log.debug("BYCameraManager", repeat.getValue().toString());
            }
            return -2;
        }

        // Returns -3 when opening or configuring throws, and 0 once the preview is running.
        return openLegacyCamera(profile, size, fps, screenRotation, facing, textureView, listener);
    }

    @Override
    public void stopCamera(@NonNull String id) {
        Log.debug("BYCameraManager", "stopCamera id: %s", id);

        CameraCapture capture = captures.get(id);
        if (null == capture) {
            Log.error("BYCameraManager", "camera %s has not open!", id);
            return;
        }
        // The entry goes first; then the preview, the callback and the display are detached before
        // release. Any exception is logged and ends the sequence.
        captures.remove(id);

        try {
            android.hardware.Camera camera = capture.getCamera();
            camera.stopPreview();
            camera.setPreviewCallback(null);
            camera.setPreviewDisplay(null);
            camera.release();
        } catch (Exception e) {
            Log.logException(e);
        }
    }

    @Override
    public void resumeCamera(@NonNull String id) {
        Log.debug("BYCameraManager", "stopPreview id: %s", id);

        CameraCapture capture = captures.get(id);
        if (null == capture) {
            Log.error("BYCameraManager", "stopPreview %s has not open!", id);
            return;
        }

        Camera camera = capture.getCamera();
        if (null == camera) {
            Log.error("BYCameraManager", "startPreview: camera[%s] == null", id);
            return;
        }

        // Clearing active lets a later setPreviewView start the preview again; if a step throws,
        // the flag stays set.
        try {
            camera.stopPreview();
            camera.setPreviewDisplay(null);
            capture.active = false;
        } catch (Exception e) {
            Log.logException(e);
        }
    }

    @Override
    public void setPreviewView(@NonNull String id, SurfaceView surfaceView) {
        CameraCapture capture = captures.get(id);
        if (null == capture) {
            Log.error("BYCameraManager", "startPreview: camera %s has not open!", id);
            return;
        }

        // A running preview is left as it is, and the given view is ignored.
        if (capture.active) {
            Log.info("BYCameraManager", "startPreview: " + id);
            return;
        }

        Camera camera = capture.getCamera();
        if (null == camera) {
            Log.error("BYCameraManager", "startPreview: camera[%s] == null", id);
            return;
        }

        try {
            // The camera is only re-registered as the buffered frame callback when a listener
            // exists.
            camera.setPreviewDisplay(surfaceView.getHolder());
            if (null != capture.listener) {
                capture.setUseImageReader(true);
                camera.setPreviewCallbackWithBuffer(capture);
            }
            camera.startPreview();
            capture.active = true;
        } catch (Exception e) {
            Log.logException(e);
        }
    }

    @Override
    public boolean setOption(@NonNull String id, @NonNull Object surface) {
        Log.debug("BYCameraManager", "changeCameraSurface id: %s", id);
        CameraCapture capture = captures.get(id);
        if (null == capture) {
            Log.error("BYCameraManager", "changeCameraSurface: camera %s has not open!", id);
            return false;
        }

        // 未在预览时无需切换
        if (!capture.active) {
            return true;
        }

        Camera camera = capture.getCamera();
        if (null == camera) {
            Log.error("BYCameraManager", "changeCameraSurface: camera[%s] == null", id);
            return false;
        }

        // The preview is stopped before its target changes and restarted afterwards; any failure,
        // including a bad cast, returns false.
        try {
            camera.stopPreview();
            if (surface instanceof SurfaceView) {
                camera.setPreviewDisplay(((SurfaceView) surface).getHolder());
            } else {
                camera.setPreviewTexture((SurfaceTexture) surface);
            }
            if (null != capture.listener) {
                capture.setUseImageReader(true);
                camera.setPreviewCallbackWithBuffer(capture);
            }
            camera.startPreview();
            capture.active = true;
            return true;
        } catch (Exception e) {
            Log.logException(e);
            return false;
        }
    }

    /**
     * Profiles from buildCameraProfile store facing XOR 1, so the first branch applies to cameras
     * whose CameraInfo.facing was front (1 XOR 1 = 0 = CAMERA_FACING_BACK). Example: orientation
     * 270 and screen 90 give (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0.
     */
    private int computeDisplayOrientation(CameraProfile profile, int screenRotation) {
        // 根据摄像头朝向、传感器方向和屏幕旋转角度计算预览显示方向
        boolean isBackFacing = profile.getFacing() == Camera.CameraInfo.CAMERA_FACING_BACK;
        int orientation;
        if (isBackFacing) {
            int rotation = (profile.getOrientation() + screenRotation) % 360;
            orientation = (360 - rotation) % 360;
        } else {
            // Example: orientation 90 and screen 90 give (90 - 90 + 360) % 360 = 0; adding 360
            // keeps the value non-negative.
            orientation = (profile.getOrientation() - screenRotation + 360) % 360;
        }
        return orientation;
    }


    /**
     * 打开LegacyCamera摄像头
     */
    private int openLegacyCamera(CameraProfile profile, @NonNull Size size, int fps, int rotation, int direction, @NonNull Object surfaceView, FrameListener listener) {
        android.hardware.Camera camera = null;
        try {
            // The profile id is the camera index as text, so it is parsed back to an int.
            camera = Camera.open(Integer.parseInt(profile.getId()));
            if (surfaceView instanceof SurfaceView) {
                camera.setPreviewDisplay(((SurfaceView) surfaceView).getHolder());
            } else {
                camera.setPreviewTexture((SurfaceTexture) surfaceView);
            }

            android.hardware.Camera.Parameters parameters = camera.getParameters();

            // Falls back to the requested size when no supported size has an area at or below it.
            Size camSize = profile.getClosestSize(size.getWidth(), size.getHeight());
            if (null != camSize) {
                size = camSize;
            }
            Range<Integer> range = profile.getClosestFpsRange(fps);
            parameters.setPreviewSize(size.getWidth(), size.getHeight());
            // Stored ranges are whole fps, while Parameters expects fps times 1000: [15, 30]
            // becomes 15000 and 30000.
            parameters.setPreviewFpsRange(range.getLower() * 1000, range.getUpper() * 1000);

            parameters.set("videoProcess", "0");
            parameters.set("recording-hint", "true");
            // Stabilization is switched on only when the camera reports it as supported.
            if ("true".equals(parameters.get("video-stabilization-supported"))) {
                parameters.set("video-stabilization", "true");
            }

            boolean autoFocus = false;
            String mode = "";
            List<String> modes = parameters.getSupportedFocusModes();
            // 先自动对焦，对焦成功后切换为连续对焦
            if (modes.contains(Camera.Parameters.FOCUS_MODE_AUTO) &&
                    modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                // Starts in auto mode; FocusCallback switches to continuous picture after the
                // first successful focus.
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                autoFocus = true;
            }
            Log.debug("BYCameraManager", "support preview formats:" + parameters.getSupportedPreviewFormats().toString());

            // The degree value sets the rotation for captured pictures and also feeds the display
            // orientation calculation.
            int degree = CommonUtils.rotationToDegrees(rotation);
            parameters.setRotation(degree);
            parameters.setPreviewFormat(ImageFormat.NV21);

            // If setParameters rejects a value, it throws and the start ends in the catch with -3.
            camera.setParameters(parameters);
            degree = computeDisplayOrientation(profile, degree);
            camera.setDisplayOrientation(degree);
            CameraCapture capture = new CameraCapture();
            capture.setCamera(camera);
            capture.setParams(profile);
            capture.setListener(listener);
            capture.setDirection(direction);
            capture.setPreviewSize(size);
            // The capture is stored before the preview starts, so the catch has an entry to remove
            // if a later step fails.
            captures.put(profile.getId(), capture);

            if (null != listener) {
                capture.setUseImageReader(true);
                // NV21 uses 12 bits per pixel, so 1280x720 needs 1280 * 720 * 12 / 8 = 1382400
                // bytes per buffer; both buffers are queued before the callback is set.
                byte[][] datas = capture.allocateBuffers(2, size.getWidth() * size.getHeight() * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8);
                camera.addCallbackBuffer(datas[0]);
                camera.addCallbackBuffer(datas[1]);

                camera.setPreviewCallbackWithBuffer(capture);
            }
            camera.startPreview();
            capture.active = true;

            // Focusing starts only after startPreview, because autoFocus needs a running preview.
            if (autoFocus) {
                Log.debug("BYCameraManager", "auto focus, mode = " + mode);
                camera.autoFocus(new FocusCallback(mode));
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            // An opened camera that failed to start is freed and forgotten.
            if (camera != null) {
                captures.remove(profile.getId());
                camera.release();
            }
            // A failure in Camera.open leaves camera null, so nothing is removed or released.
            return -3;
        }
    }

    /**
     * Returns null when opening or reading the camera throws; the camera is released as soon as
     * the parameters have been read.
     */
    private CameraProfile buildCameraProfile(int id, android.hardware.Camera.CameraInfo info) {
        CameraProfile profile = null;
        try {
            Camera camera = Camera.open(id);
            List<Size> sizes = new ArrayList<>();
            for (Camera.Size size : camera.getParameters().getSupportedPreviewSizes()) {
                sizes.add(new Size(size.width, size.height));
            }
            List<int[]> list = camera.getParameters().getSupportedPreviewFpsRange();
            camera.release();

            List<Range<Integer>> ranges = new ArrayList<>(list.size());

            for (int repeat = 0; repeat < list.size(); ++repeat) {
                // Fps values are divided by 1000 with integer division: 15000 becomes 15, and 7500
                // becomes 7.
                int min = list.get(repeat)[0] / 1000;
                int max = list.get(repeat)[1] / 1000;

                ranges.add(new Range<>(min, max));
            }
            Range<Integer> fpsRanges[] = new Range[ranges.size()];
            fpsRanges = ranges.toArray(fpsRanges);
            // 朝向取反后保存
            profile = new CameraProfile(String.valueOf(id), info.facing ^ 1, info.orientation, sizes, fpsRanges);
        } catch (Exception e) {
            Log.logException(e);
        }
        return profile;
    }

    /**
     * On success it cancels the finished focus and applies the stored mode; on failure the camera
     * stays in auto focus mode.
     */
    private static class FocusCallback implements Camera.AutoFocusCallback {
        private String focusMode;
        FocusCallback(String mode) {
            this.focusMode = mode;
        }
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log.debug("BYCameraManager", "AutoFocusCallback[%s] " + success, focusMode);
            if (success) {
                // The pending focus is cancelled before the mode changes, so the new mode starts
                // from a clear state.
                camera.cancelAutoFocus();
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFocusMode(this.focusMode);
                camera.setParameters(parameters);
            }
        }
    }
}
