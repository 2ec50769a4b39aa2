/*
 * Reads every camera through the camera2 service into CameraProfile entries in the inherited
 * cameraParams map, then opens, pauses, retargets and stops cameras by id. init must run first,
 * because startCamera only finds ids that init stored. A start looks up the profile, gives the
 * camera its own HandlerThread, and builds a CameraCapture. It takes the profile's permit only
 * around the asynchronous openCamera call. On success the capture goes into the inherited captures
 * map. Every later call finds the capture there, and stopCamera removes it before stopping it.
 */
package com.ixdario.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.Surface;
import android.view.SurfaceView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresPermission;

import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Camera2Manager extends CameraManager2 {
    /**
     * Maps a Surface.ROTATION_* constant to a degree value used by computeSensorOrientation;
     * filled once in the constructor.
     */
    private final SparseIntArray sensorOrientations = new SparseIntArray();
    private CameraManager cameraManager = null;

    Camera2Manager() {
        sensorOrientations.append(Surface.ROTATION_0, 90);
        sensorOrientations.append(Surface.ROTATION_90, 0);
        sensorOrientations.append(Surface.ROTATION_180, 270);
        sensorOrientations.append(Surface.ROTATION_270, 180);
    }

    @Override
    public synchronized void init(Context context) {
        // If the service is missing, init returns without adding any profile, so every later
        // startCamera for any id returns -2.
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (null == cameraManager) {
            return;
        }

        try {
            Log.info("BYCameraManager2", "Detect camera: count = %d", cameraManager.getCameraIdList().length);
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                // Despite its name, this holds the lens facing constant; a camera that does not
                // report it is recorded as front facing.
                Integer distance = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (null == distance) {
                    Log.error("BYCameraManager2", "get camera[" + cameraId + "] info error, facing is null: ");
                    //不能获取，给一个默认的
                    distance = CameraCharacteristics.LENS_FACING_FRONT;
                }
                Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                if (null == orientation) {
                    Log.error("BYCameraManager2", "get camera[" + cameraId + "] info error, sensor orientation is null: ");
                    //不能获取，给一个默认的
                    orientation = 90;
                }
                //获取支持的分辨率和帧率列表
                StreamConfigurationMap configurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                // A camera without a stream configuration map gets no profile, so starting it
                // later fails with -2.
                if (null == configurationMap) {
                    Log.error("BYCameraManager2", "startPreview: get configuration error");
                    continue;
                }
                // Only YUV_420_888 output sizes are kept; a camera reporting none gets an empty
                // list, and getClosestSize then returns null for any request.
                Size[] previewSizes = configurationMap.getOutputSizes(ImageFormat.YUV_420_888);
                List<Size> sizes;
                if (null != previewSizes && previewSizes.length != 0) {
                    sizes = Arrays.asList(previewSizes);
                } else {
                    sizes = new ArrayList<>();
                }
                // May be null; CameraProfile.getClosestFpsRange then falls back to the exact range
                // [fps, fps].
                Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                CameraProfile camera = new CameraProfile(cameraId, distance, orientation, sizes, ranges);
                Log.debug("BYCameraManager2", camera.toString());
                cameraParams.put(cameraId, camera);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @RequiresPermission(Manifest.permission.CAMERA)
    public int startCamera(@NonNull String id, @NonNull Size size, int fps, int rotation,
                           int direction, @NonNull SurfaceView surfaceView,
                           @NonNull FrameListener listener) {
        // Returns -2 for an unknown id, after logging every known profile to help spot the
        // mismatch.
        CameraProfile profile = cameraParams.get(id);
        if (null == profile) {
            Log.error("BYCameraManager2", "startCamera: can't find the camera cameraId =" + id);
            for (Map.Entry<String, CameraProfile> repeat : cameraParams.entrySet()) {
                Log.debug("BYCameraManager2", repeat.getValue().toString());
            }
            return -2;
        }
        // Each start creates a new HandlerThread; the failure paths in openCameraDevice quit it,
        // and on success it is handed to the capture.
        HandlerThread handlerThread = new HandlerThread("camera-" + profile.getId());
        handlerThread.start();
        return openCameraDevice(profile, size, true, fps, direction, rotation, surfaceView.getHolder().getSurface(), handlerThread, listener);
    }

    @Override
    public void stopCamera(@NonNull String id) {
        Log.debug("BYCameraManager2", "camera id: %s", id);

        // The entry is removed before stopCapture runs, so a second stopCamera for the same id
        // only logs an error.
        CameraCapture capture = captures.get(id);
        if (null == capture) {
            Log.error("BYCameraManager2", "camera %s has not open!", id);
            return;
        }
        captures.remove(id);
        capture.stopCapture();
    }

    /**
     * Restarts a preview that resumeCamera stopped, on the given view.
     */
    @Override
    public void setPreviewView(@NonNull String id, SurfaceView surfaceView) {
        CameraCapture capture = captures.get(id);
        if (null != capture) {
            capture.switchSurface(surfaceView.getHolder().getSurface());
        }
    }

    /**
     * Stops the preview on its last frame; the camera stays open.
     */
    @Override
    public void resumeCamera(@NonNull String id) {
        CameraCapture capture = captures.get(id);
        if (null != capture) {
            capture.pausePreview();
        }
    }

    //开启摄像头
    @RequiresPermission(value = Manifest.permission.CAMERA)
    private int openCameraDevice(CameraProfile profile, Size size, boolean useImageReader, int fps, int direction, int screenRotation, Surface surface, HandlerThread handlerThread, FrameListener listener) {
        // With no thread, the handler stays null and both the capture and openCamera get a null
        // handler.
        Handler handler = null;
        if (null != handlerThread) {
            handler = new Handler(handlerThread.getLooper());
        }
        // The capture is built before the permit is taken, so on timeout it is simply dropped.
        CameraCapture capture = new CameraCapture(profile, handler, surface, size);
        // Waits up to 2500 ms for the profile's single permit and returns -4 if it does not come.
        if (!profile.acquire(2500)) {
            Log.error("BYCameraManager2", "startCamera error, camera already in use");
            // No permit was taken, so none is given back; the start's thread ends.
            if (null != handlerThread) {
                handlerThread.quitSafely();
            }
            return -4;
        }

        capture.setHandlerThread(handlerThread);
        capture.setUseImageReader(useImageReader);
        capture.setDirection(direction);
        capture.setFps(fps);
        capture.setListener(listener);

        //保存当前参数
        int orientation = computeSensorOrientation(screenRotation, profile.getOrientation());
        capture.setJpegOrientation(orientation);

        try {
            // openCamera returns at once and reports the result through the capture's device
            // callback on the handler. The finally block gives the permit back as soon as the call
            // returns or throws. On CameraAccessException the method returns -3 and the capture is
            // never stored.
            cameraManager.openCamera(profile.getId(), capture.getDeviceCallback(), handler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            if (null != handlerThread) {
                handlerThread.quitSafely();
            }
            return -3;
        } finally {
            profile.release();
        }
        // A second successful start for the same id replaces the earlier capture in the map.
        captures.put(profile.getId(), capture);
        return 0;
    }

    @Override
    public boolean setOption(@NonNull String id, @NonNull Object surface) {
        Log.debug("BYCameraManager2", "changeCameraSurface id: %s", id);
        CameraCapture capture = captures.get(id);
        if (null == capture) {
            Log.error("BYCameraManager2", "changeCameraSurface: camera %s has not open!", id);
            return false;
        }
        // A SurfaceView supplies its holder's surface. Any other object is cast to SurfaceTexture
        // and wrapped in a new Surface, so other types throw ClassCastException.
        Surface texture;
        if (surface instanceof SurfaceView) {
            texture = ((SurfaceView) surface).getHolder().getSurface();
        } else {
            texture = new Surface((SurfaceTexture) surface);
        }
        return capture.switchSurface(texture);
    }

    //计算正确的方向
    private int computeSensorOrientation(int screenRotation, int cameraOrientation) {
        // A rotation value that is not in the map reads as 0 from SparseIntArray. ROTATION_90 with
        // a sensor orientation of 270 gives (0 + 270 + 270) % 360 = 180.
        int degree = (sensorOrientations.get(screenRotation) + cameraOrientation + 270) % 360;

        return degree;
    }

}
