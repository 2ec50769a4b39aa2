/*
 * Runs a camera preview on a SurfaceView and keeps a copy of the latest frame for saving. The
 * camera opens only once the camera permission is held and the surface exists, whichever comes
 * last. It stops when the surface goes or the activity is destroyed. Frames arrive either as NV21
 * bytes or as a YUV Image, and both are written into one NV21 buffer with their size, rotation and
 * mirror flag under this activity's lock. savePicture reads that buffer under the same lock,
 * converts it to ARGB, turns it and writes a JPEG.
 */
package com.ixdario.meeting.ui.activity;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.Image;
import android.os.Bundle;
import android.os.Environment;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import com.ixdario.camera.CameraManager2;
import com.ixdario.camera.FrameListener;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.meeting.R;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Freeze-frame camera: a live preview that the stop button freezes (and a second tap resumes), a
 * save button that stores the frozen or current frame as a JPEG in the app's pictures folder, and
 * a switch between the cameras.
 */
public class CameraActivity extends BaseActivity implements FrameListener, SurfaceHolder.Callback {
    private static final String TAG = "CameraActivity";

    private SurfaceView previewView;
    /**
     * Cameras are named "0" and "1"; switching toggles between these two only.
     */
    private String cameraId = "0";
    private boolean surfaceReady;
    private boolean permitted;
    /**
     * While true, incoming frames are ignored, so the buffer keeps the frame it held when this was
     * set.
     */
    private boolean frozen;
    /** The last frame, NV21. */
    private byte[] frame;
    /**
     * Size, rotation and mirror of the frame in the buffer, written together with it in frameOf.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private boolean frameMirror;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        previewView = findViewById(R.id.sv_camera_preview);
        previewView.getHolder().addCallback(this);
        AgentHolder.getAgent().initCamera(getApplicationContext());
        // Recorded now so that a surface created before any permission callback can open the
        // camera at once.
        permitted = EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA);
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected String[] getPermissions() {
        return new String[]{Manifest.permission.CAMERA};
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        // The camera opens here only if the surface is already up; otherwise surfaceCreated opens
        // it.
        if (perms.contains(Manifest.permission.CAMERA)) {
            permitted = true;
            openCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsDenied(requestCode, perms);
        showToast("没有相机权限，无法拍摄");
        finish();
    }

    private void openCamera() {
        CameraManager2 manager = CameraManager2.getInstance();
        // Called from both the permission grant and surfaceCreated. It does nothing until both
        // have happened, and nothing if this camera is already open.
        if (!permitted || !surfaceReady || manager.isCameraOpen(cameraId)) {
            return;
        }
        // Asks for a preview size near 1280 by 720; null means this camera offers none.
        Size size = manager.getPreviewSize(cameraId, 1280, 720);
        if (size == null) {
            showToast("没有可用的摄像头");
            return;
        }
        // A fresh open always starts live, never frozen.
        frozen = false;
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        // Opens at 25 frames per second with the display's current rotation; a nonzero result is
        // an error code, logged with the camera id.
        int result = manager.startCamera(cameraId, size, 25, rotation, 0, previewView, this);
        if (result != 0) {
            Log.error(TAG, "open camera %s error: %d", cameraId, result);
            showToast("打开摄像头失败");
        }
    }

    public void onClick(View view) {
        CameraManager2 manager = CameraManager2.getInstance();
        int id = view.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.iv_switch_camera) {
            if (manager.getCameraCount() < 2) {
                showToast("当前设备只有一个摄像头");
                return;
            }
            // The old camera is stopped before the id changes, since stopCamera is addressed by
            // id.
            manager.stopCamera(cameraId);
            // Any id other than "0" switches to "0".
            cameraId = "0".equals(cameraId) ? "1" : "0";
            openCamera();
        } else if (id == R.id.iv_stop_preview) {
            // The camera stays open: the preview stops on the frame shown, or goes on again.
            frozen = !frozen;
            if (frozen) {
                manager.resumeCamera(cameraId);
            } else {
                manager.setPreviewView(cameraId, previewView);
            }
        } else if (id == R.id.iv_save_picture) {
            savePicture();
        }
    }

    private void savePicture() {
        int[] argb;
        int width, height, rotation;
        boolean mirror;
        // The conversion runs inside the lock, so a frame arriving meanwhile cannot change the
        // buffer or its size halfway.
        synchronized (this) {
            if (frame == null) {
                showToast("还没有画面");
                return;
            }
            width = frameWidth;
            height = frameHeight;
            rotation = frameRotation;
            mirror = frameMirror;
            argb = nv21ToArgb(frame, width, height);
        }
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // With no external files folder available, a pictures folder under the internal files
        // folder is used instead.
        if (dir == null) {
            dir = new File(getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.CHINA).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        // Created just before writing; mkdirs does nothing if the folder already exists.
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // Turned and mirrored as the frame says, so the picture stands as it was seen.
        Matrix matrix = new Matrix();
        // The flip is post-concatenated, so it mirrors the already rotated picture.
        matrix.postRotate(rotation);
        if (mirror) {
            matrix.postScale(-1, 1);
        }
        // Filtered; for 90 or 270 degrees the result has width and height swapped.
        Bitmap turned = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // When the matrix changes nothing, createBitmap may return the same bitmap, which must not
        // be recycled here.
        if (turned != bitmap) {
            bitmap.recycle();
            bitmap = turned;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90 of 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            showToast("图片已保存：" + name);
        } catch (IOException e) {
            Log.logException(e);
            showToast("保存图片失败");
        } finally {
            // Recycled whether or not the write succeeded.
            bitmap.recycle();
        }
    }

    /**
     * Each pixel takes its own Y byte and shares one V,U pair with its 2 by 2 block. The pairs
     * follow the whole Y plane, V first. nv21 must hold width*height*3/2 bytes.
     */
    private static int[] nv21ToArgb(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int y = nv21[row * width + col] & 0xff;
                // For width 4, height 2, row 1, col 3: 8 + 0*4 + 2 = 10, so V is byte 10 and U
                // byte 11; col & ~1 keeps the index on a pair's start.
                int uv = width * height + (row >> 1) * width + (col & ~1);
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Example: Y 200 with V byte 178 gives v 50 and r = 200 + 70 = 270, clamped to
                // 255. With U and V both 128, all three channels equal Y.
                int r = clamp(y + (int) (1.402f * v));
                int g = clamp(y - (int) (0.344f * u + 0.714f * v));
                int b = clamp(y + (int) (1.772f * u));
                // Alpha is forced to 0xff, then red, green and blue fill the low three bytes.
                argb[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return argb;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    @Override
    public void onPreviewData(byte[] data, int width, int height, int rotation, boolean mirror) {
        // Frames are dropped while frozen, before the lock is taken.
        if (frozen) {
            return;
        }
        synchronized (this) {
            // data must hold at least width*height*3/2 bytes, the length frameOf sizes the buffer
            // to.
            System.arraycopy(data, 0, frameOf(width, height, rotation, mirror), 0, frame.length);
        }
    }

    @Override
    public void onImageCaptured(Image image, int rotation, boolean mirror) {
        if (frozen) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();
        synchronized (this) {
            byte[] frame = frameOf(width, height, rotation, mirror);
            // The Y plane is copied pixel by pixel through its row and pixel strides, since the
            // Image's rows may be padded.
            ByteBuffer y = planes[0].getBuffer();
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    frame[row * width + col] = y.get(row * planes[0].getRowStride() + col * planes[0].getPixelStride());
                }
            }
            ByteBuffer u = planes[1].getBuffer();
            ByteBuffer v = planes[2].getBuffer();
            // Chroma is half size in both directions; each pair is written V then U to match NV21.
            for (int row = 0; row < height / 2; row++) {
                for (int col = 0; col < width / 2; col++) {
                    // For width 4, height 2, row 0, col 1: 8 + 0 + 2 = 10, the start of the second
                    // V,U pair.
                    int at = width * height + row * width + col * 2;
                    frame[at] = v.get(row * planes[2].getRowStride() + col * planes[2].getPixelStride());
                    frame[at + 1] = u.get(row * planes[1].getRowStride() + col * planes[1].getPixelStride());
                }
            }
        }
    }

    /** The frame buffer, NV21 of the given size; the rotation and mirror go with it. */
    private byte[] frameOf(int width, int height, int rotation, boolean mirror) {
        // 1.5 bytes a pixel: 1280 by 720 gives 921600 * 3 / 2 = 1382400 bytes.
        int size = width * height * 3 / 2;
        // The buffer is reused while the size holds and replaced when it changes; callers hold
        // this activity's lock.
        if (frame == null || frame.length != size) {
            frame = new byte[size];
        }
        frameWidth = width;
        frameHeight = height;
        frameRotation = rotation;
        frameMirror = mirror;
        return frame;
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        surfaceReady = true;
        // Opens only if the permission is already held; otherwise the grant callback opens it.
        openCamera();
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        surfaceReady = false;
        // The preview has nowhere to draw once the surface is gone.
        CameraManager2.getInstance().stopCamera(cameraId);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The camera is also stopped when the activity ends, whichever of the two teardowns runs.
        CameraManager2.getInstance().stopCamera(cameraId);
    }
}
