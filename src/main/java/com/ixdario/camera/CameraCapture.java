package com.ixdario.camera;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * One open camera: the legacy Camera with its preview callback, or a camera2 device with its
 * capture session (preview surface, plus an ImageReader when frames are wanted).
 */
class CameraCapture implements Camera.PreviewCallback {
    private static final String TAG = "BYCameraCapture";

    /** True while the preview runs. */
    boolean active;
    FrameListener listener;

    private CameraProfile profile;
    private Size previewSize;
    private int direction;
    private boolean useImageReader;

    private Camera camera;

    private Handler handler;
    private HandlerThread handlerThread;
    private Surface previewSurface;
    private int fps;
    private int jpegOrientation;
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private boolean stopped;

    CameraCapture() {
    }

    CameraCapture(CameraProfile profile, Handler handler, Surface preview, Size size) {
        this.profile = profile;
        this.handler = handler;
        this.previewSurface = preview;
        this.previewSize = size;
    }

    void setCamera(Camera camera) {
        this.camera = camera;
    }

    Camera getCamera() {
        return camera;
    }

    void setParams(CameraProfile profile) {
        this.profile = profile;
    }

    void setPreviewSize(Size size) {
        this.previewSize = size;
    }

    void setListener(FrameListener listener) {
        this.listener = listener;
    }

    void setDirection(int direction) {
        this.direction = direction;
    }

    void setUseImageReader(boolean useImageReader) {
        this.useImageReader = useImageReader;
    }

    void setHandlerThread(HandlerThread handlerThread) {
        this.handlerThread = handlerThread;
    }

    void setFps(int fps) {
        this.fps = fps;
    }

    void setJpegOrientation(int orientation) {
        this.jpegOrientation = orientation;
    }

    byte[][] allocateBuffers(int count, int size) {
        return new byte[count][size];
    }

    private boolean isMirror() {
        return profile.getFacing() == CameraCharacteristics.LENS_FACING_FRONT;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (useImageReader && listener != null) {
            listener.onPreviewData(data, previewSize.getWidth(), previewSize.getHeight(), profile.getOrientation(), isMirror());
        }
        camera.addCallbackBuffer(data);
    }

    CameraDevice.StateCallback getDeviceCallback() {
        return new CameraDevice.StateCallback() {
            @Override
            public void onOpened(@NonNull CameraDevice camera) {
                synchronized (CameraCapture.this) {
                    if (stopped) {
                        camera.close();
                        return;
                    }
                    device = camera;
                    createSession();
                }
            }

            @Override
            public void onDisconnected(@NonNull CameraDevice camera) {
                Log.warn(TAG, "camera %s disconnected", camera.getId());
                stopCapture();
            }

            @Override
            public void onError(@NonNull CameraDevice camera, int error) {
                Log.error(TAG, "camera %s error %d", camera.getId(), error);
                stopCapture();
            }
        };
    }

    private void createSession() {
        List<Surface> targets = new ArrayList<>();
        targets.add(previewSurface);
        if (useImageReader) {
            if (imageReader == null) {
                imageReader = ImageReader.newInstance(previewSize.getWidth(), previewSize.getHeight(), ImageFormat.YUV_420_888, 2);
                imageReader.setOnImageAvailableListener(reader -> {
                    Image image = reader.acquireLatestImage();
                    if (image == null) {
                        return;
                    }
                    try {
                        if (listener != null) {
                            listener.onImageCaptured(image, jpegOrientation, isMirror());
                        }
                    } finally {
                        image.close();
                    }
                }, handler);
            }
            targets.add(imageReader.getSurface());
        }
        try {
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(@NonNull CameraCaptureSession captureSession) {
                    synchronized (CameraCapture.this) {
                        if (stopped || device == null) {
                            captureSession.close();
                            return;
                        }
                        session = captureSession;
                        try {
                            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            for (Surface target : targets) {
                                builder.addTarget(target);
                            }
                            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, profile.getClosestFpsRange(fps));
                            captureSession.setRepeatingRequest(builder.build(), null, handler);
                            active = true;
                        } catch (CameraAccessException | IllegalStateException e) {
                            Log.logException(e);
                        }
                    }
                }

                @Override
                public void onConfigureFailed(@NonNull CameraCaptureSession captureSession) {
                    Log.error(TAG, "camera %s: capture session failed", profile.getId());
                }
            }, handler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.logException(e);
        }
    }

    /**
     * Moves the preview to another surface; the capture session is made again on it.
     */
    synchronized boolean switchSurface(Surface surface) {
        previewSurface = surface;
        if (device == null) {
            return !stopped;
        }
        if (session != null) {
            session.close();
            session = null;
        }
        active = false;
        createSession();
        return true;
    }

    synchronized void pausePreview() {
        if (session != null) {
            try {
                session.stopRepeating();
            } catch (CameraAccessException | IllegalStateException e) {
                Log.logException(e);
            }
        }
        active = false;
    }

    synchronized void stopCapture() {
        stopped = true;
        active = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (handlerThread != null) {
            handlerThread.quitSafely();
        }
    }
}
