package com.ixdario.camera;

import android.content.Context;
import android.util.Size;
import android.view.SurfaceView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cameras of the device and the open captures, by camera id. apiType picks the implementation:
 * 1 the legacy android.hardware.Camera API (hosts), 2 camera2.
 */
public abstract class CameraManager2 {
    public static int apiType = 2;
    private static CameraManager2 instance;

    protected final Map<String, CameraProfile> cameraParams = new ConcurrentHashMap<>();
    protected final Map<String, CameraCapture> captures = new ConcurrentHashMap<>();

    /**
     * The manager of the current apiType; a new one when apiType changed since the last call.
     */
    public static synchronized CameraManager2 getInstance() {
        if (instance == null || (apiType == 1) != (instance instanceof LegacyCameraManager)) {
            instance = apiType == 1 ? new LegacyCameraManager() : new Camera2Manager();
        }
        return instance;
    }

    public abstract void init(Context context);

    /**
     * 0 when the camera is opening, -2 for an unknown id, -3 when it can't be opened, -4 when it
     * is in use.
     */
    public abstract int startCamera(String id, Size size, int fps, int rotation, int direction, SurfaceView view, FrameListener listener);

    public abstract void stopCamera(String id);

    public abstract void setPreviewView(String id, SurfaceView view);

    public abstract void resumeCamera(String id);

    public abstract boolean setOption(String id, Object surface);

    public boolean isCameraOpen(String id) {
        return captures.containsKey(id);
    }

    public int getCameraCount() {
        return cameraParams.size();
    }

    public Size getPreviewSize(String id, int width, int height) {
        CameraProfile profile = cameraParams.get(id);
        return profile == null ? null : profile.getClosestSize(width, height);
    }
}
