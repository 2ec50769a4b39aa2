/*
 * Holds what one camera reports: its id, facing, sensor orientation, supported preview sizes and
 * fps ranges. It also holds a one-permit semaphore that start paths take while opening the device.
 * getClosestSize and getClosestFpsRange turn a requested size or frame rate into one of the stored
 * values.
 */
package com.ixdario.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.util.Range;
import android.util.Size;

import com.ixdario.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class CameraProfile {
    //唯一ID
    private String cameraId;
    //摄像头朝向
    public int facing;
    //支持的尺寸
    private List<Size> sizes;
    //摄像头方向
    public int orientation;
    //fps范围
    private Range<Integer>[] fpsRanges;

    //摄像头占用锁
    private boolean locked = false;
    /**
     * One permit: after a successful acquire, a second acquire waits until release is called.
     */
    private Semaphore lock = new Semaphore(1);

    /**
     * This profile has no fps ranges, so getClosestFpsRange returns [fps, fps], and getClosestSize
     * returns null because the size list is empty.
     */
    public CameraProfile() {
        cameraId = "1";
        facing = CameraCharacteristics.LENS_FACING_FRONT;
        sizes = new ArrayList<Size>();
        orientation = 0;
    }

    /**
     * Sizes are copied into a new list, while the fps array is stored as given; a null or empty
     * size list leaves the profile with no sizes.
     */
    public CameraProfile(String id, int facing, int orientation, List<Size> sizes, Range<Integer> fps[]) {
        cameraId = id;
        this.facing = facing;
        this.sizes = new ArrayList<Size>();
        this.orientation = orientation;
        if (null != sizes && sizes.size() > 0) {
            this.sizes.addAll(sizes);
        }
        fpsRanges = fps;
    }

    /**
     * Returns true only if the permit came within timeout milliseconds; a timeout or an interrupt
     * both return false.
     */
    public boolean acquire(long timeout) {
        Log.debug("BYCamera", "lock camera:" + cameraId);
        try {
            return lock.tryAcquire(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Semaphore.release adds a permit even when none was taken, so each call must follow a
     * successful acquire.
     */
    public void release() {
        Log.debug("BYCamera", "unlock camera:" + cameraId);
        lock.release();
    }

    public String getId() {
        return cameraId;
    }

    public int getFacing() {
        return facing;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * 获取跟给定值最接近的分辨率
     * 小于并且最接近
     */
    public Size getClosestSize(int width, int height) {
        int distance = Integer.MAX_VALUE;
        Size size = null;

        // Puts the request in landscape order so it compares with the stored sizes; 720x1280
        // becomes 1280x720.
        int tag = Math.min(width, height);
        width = Math.max(width, height);
        height = tag;

        // An exact match wins at once. Otherwise the size with the largest area not above the
        // target is kept. For a target of 921600 (1280x720), 1920x1080 and 1280x960 are too large,
        // 960x720 (distance 230400) beats 640x480 (614400), and if every size is larger the result
        // is null.
        int target = width * height;
        for (Size camera : sizes) {
            if (camera.getWidth() == width && camera.getHeight() == height) {
                size = camera;
                break;
            }

            tag = camera.getWidth() * camera.getHeight();
            tag = target - tag;

            int dis = Math.abs(tag);
            // A different shape with exactly the target area gives distance 0 and wins unless an
            // exact match appears later.
            if (dis < distance && tag >= 0) {
                distance = dis;
                size = camera;
            }
        }
        if (null != size) {
            Log.debug("BYCamera", "getClosestSize: %dx%d", size.getWidth(), size.getHeight());
        }
        return size;
    }

    /**
     * 获取能涵盖给定fps和最接近给定fps的范围
     */
    public Range<Integer> getClosestFpsRange(int fps) {
        // No ranges known: the exact requested rate is returned as a one-value range.
        if (null == fpsRanges || fpsRanges.length == 0) {
            return new Range<>(fps, fps);
        }

        //默认的fps
        Range<Integer> deftLimit = fpsRanges[0];
        //保存需要再比较的
        Range<Integer> deftGreater = deftLimit;
        // Score is the summed distance of both bounds from fps, and fpsRanges[0] is the fallback
        // when no range contains fps. For fps 30, [15,30] scores 15 and [30,30] scores 0.
        // Ties keep the earlier range.
        int dis = deftLimit.contains(fps)
                ? Math.abs(deftLimit.getUpper() - fps) + Math.abs(deftLimit.getLower() - fps) : Integer.MAX_VALUE;
        //寻找最接近的满足条件的范围
        for (Range<Integer> range : fpsRanges) {
            // Bounds are inclusive, so fps 30 fits [30, 30] and [15, 30].
            if (range.getLower() <= fps && range.getUpper() >= fps) {
                int tag = Math.abs(range.getUpper() - fps) + Math.abs(range.getLower() - fps);
                if (tag < dis) {
                    deftGreater = range;
                    dis = tag;
                }
            }
        }

        Log.debug("BYCamera", "The closest fps range is [%d,%d]", deftGreater.getLower(), deftGreater.getUpper());
        return deftGreater;
    }

    @Override
    public String toString() {
        // Sizes and fps ranges are left out of the text.
        return "BYCamera[Id = " + cameraId + ", facing = " + facing + ", Orientation = " + orientation + "]";
    }
}
