/*
 * Drives the camera screen under Robolectric against two shadow cameras, back at id 0 and front at
 * id 1, both mounted at 90 degrees. Setup registers the cameras before the SDK starts. open builds
 * the activity and fires the preview surface's callbacks, and click idles the main looper after
 * each press so posted work lands before the checks. The tests cover switching cameras, freezing
 * and saving a frame, and both answers to the permission request, reading camera state through the
 * CameraManager2 singleton.
 */
package com.ixdario.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ixdario.AppHost;
import com.ixdario.meeting.R;
import com.ixdario.meeting.ui.activity.CameraActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The freeze-frame camera on a box build, whose camera API is the legacy one, with two cameras. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraScreenTest {
    private Application app;
    private ActivityController<CameraActivity> controller;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Camera info must be registered before the activity opens a camera; id 0 faces back and
        // id 1 faces front, so the switch test can expect 0 and then 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        AppHost.startSdk(app, Files.createTempDirectory("work").toFile(), true);
    }

    @After
    public void stopSdk() {
        // A test may already have destroyed the screen itself, so it is torn down only if still
        // alive; the shadow camera list is then cleared so the next setup does not add to it.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        ShadowCamera.clearCameraInfo();
        AppHost.stopSdk();
    }

    private CameraActivity open() {
        controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity activity = controller.get();
        SurfaceView preview = activity.findViewById(R.id.sv_camera_preview);
        // The fake holder never reports a surface on its own, so surfaceCreated is called on every
        // registered callback to play the part of the surface appearing, which the preview needs
        // before it can start.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(preview)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return activity;
    }

    private static void click(CameraActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted to the main looper, so state checked right after a
        // click is settled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void thePreviewOpensOnTheFirstCameraAndSwitchesToTheOther() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = open();
        CameraManager2 manager = CameraManager2.getInstance();
        assertTrue(manager.isCameraOpen("0"));
        assertTrue(shadowOf(manager.captures.get("0").getCamera()).isPreviewing());

        click(activity, R.id.iv_switch_camera);
        assertFalse(manager.isCameraOpen("0"));
        assertTrue(manager.isCameraOpen("1"));

        // Destroying the screen must release the camera it holds, here camera 1 after the switch.
        controller.pause().stop().destroy();
        assertFalse(manager.isCameraOpen("1"));
    }

    @Test
    public void aFrozenFrameIsSavedAsAnUprightJpeg() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraActivity activity = open();
        CameraCapture capture = CameraManager2.getInstance().captures.get("0");
        Camera camera = capture.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // A 4:2:0 frame holds a full luma plane plus half as many chroma bytes, hence width times
        // height times 3/2; a 640 by 480 preview would need 460800 bytes.
        byte[] gray = new byte[size.width * size.height * 3 / 2];
        // Every byte at 128 gives mid-level luma with neutral chroma, a flat gray that the saved
        // picture is checked against.
        java.util.Arrays.fill(gray, (byte) 128);
        shadowOf(camera).invokePreviewCallback(gray);

        // The first press freezes on the last delivered frame and stops the preview; the second
        // press at the end resumes it.
        click(activity, R.id.iv_stop_preview);
        assertFalse(shadowOf(camera).isPreviewing());
        // A frame that arrives while frozen is not kept.
        shadowOf(camera).invokePreviewCallback(new byte[gray.length]);
        click(activity, R.id.iv_save_picture);

        File[] pictures = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertNotNull(pictures);
        assertEquals(1, pictures.length);
        assertEquals("图片已保存：" + pictures[0].getName(), ShadowToast.getTextOfLatestToast());
        assertTrue(pictures[0].length() > 0);
        byte[] jpeg = Files.readAllBytes(pictures[0].toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // The sensor is turned 90 degrees: the picture stands upright, its sides swapped.
        assertEquals(size.height, saved.getWidth());
        assertEquals(size.width, saved.getHeight());
        // The blue channel of the first pixel must stay within 2 of 128 to allow for JPEG loss;
        // had the all-zero frame sent while frozen been kept, it would be far lower.
        assertEquals(128, saved.getPixel(0, 0) & 0xff, 2);

        click(activity, R.id.iv_stop_preview);
        assertTrue(shadowOf(camera).isPreviewing());
    }

    @Test
    public void withoutPermissionItAsksAndOpensOnlyWhenGranted() {
        CameraActivity activity = open();
        // With no camera permission granted, opening the screen must request exactly the camera
        // permission and leave camera 0 closed.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertFalse(CameraManager2.getInstance().isCameraOpen("0"));

        // The grant is recorded in the shadow before the result is delivered, as the system does
        // before it calls back.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(CameraManager2.getInstance().isCameraOpen("0"));
    }

    @Test
    public void aDeniedPermissionEndsTheScreen() {
        CameraActivity activity = open();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("没有相机权限，无法拍摄", ShadowToast.getTextOfLatestToast());
        // On denial the screen shows a toast and finishes without opening any camera.
        assertTrue(activity.isFinishing());
        assertFalse(CameraManager2.getInstance().isCameraOpen("0"));
    }
}
