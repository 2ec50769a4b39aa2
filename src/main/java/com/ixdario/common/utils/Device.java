/*
 * Gathers device facts and small device helpers. One shared instance caches vendor flags and
 * whether runtime permissions apply; detectVendor fills them and the getters read them. Static
 * helpers inspect network interfaces, resolve process names, toggle immersive system UI and
 * measure the status bar. Two natively implemented calls run shell commands and read system
 * properties.
 */
package com.ixdario.common.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.ixdario.utils.NumberUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

public class Device {

    private static final Device INSTANCE = new Device();
    private boolean runtimePermissions;
    /**
     * Stays 0 unless detectVendor matched the first vendor pair and the property read succeeded.
     */
    private int miuiVersionCode = 0;
    private boolean isXiaomi = false;
    private boolean isHuawei = false;
    private boolean isMeizu = false;
    private boolean isOppo = false;
    private boolean isVivo = false;
    private boolean isRockchip = false;

    public static Device getInstance() {
        return INSTANCE;
    }

    /**
     * Must run before the getters mean anything; until then every flag is false and the version 0.
     * Runtime permissions count only when both device and target SDK are above API 22, so device
     * 29 with target 22 gives false.
     */
    public void detectVendor(Context context) {
        int sdkInt = Build.VERSION.SDK_INT;
        int targetVersion = context.getApplicationInfo().targetSdkVersion;
        runtimePermissions = (sdkInt > Build.VERSION_CODES.LOLLIPOP_MR1 &&
                targetVersion > Build.VERSION_CODES.LOLLIPOP_MR1);
        String vendor = Build.MANUFACTURER;
        // An empty manufacturer leaves every vendor flag false but keeps the permission result.
        if (TextUtils.isEmpty(vendor)) {
            return;
        }
        if (vendor.equalsIgnoreCase("Xiaomi") || vendor.equalsIgnoreCase("Redmi")) {
            isXiaomi = true;
            miuiVersionCode = getMiuiVersionCode();
        } else if (vendor.equalsIgnoreCase("huawei") || vendor.equalsIgnoreCase("honor")) {
            isHuawei = true;
        } else if (vendor.equalsIgnoreCase("Meizu")) {
            isMeizu = true;
        } else if (vendor.equalsIgnoreCase("OPPO")) {
            isOppo = true;
        } else if (vendor.equalsIgnoreCase("vivo")) {
            isVivo = true;
        } else if ("rockchip".equalsIgnoreCase(Build.BRAND)) {
            isRockchip = true;
        }
    }

    /**
     * Runs getprop for one property and parses the first output line. A missing or unparsable
     * value, or any IOException, gives 0, and the process is destroyed only when reading succeeds.
     */
    public static int getMiuiVersionCode() {
        String propName = "ro.miui.ui.version.code";
        Process process = null;
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec("getprop " + propName);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
            String text = reader.readLine();
            process.destroy();
            return NumberUtils.parseIntOrDefault(text, 0);
        } catch (IOException e) {
            Log.logException(e);
        } finally {
            CommonUtils.closeQuietly(reader);
        }
        return 0;
    }

    public boolean isRuntimePermissions() {
        return runtimePermissions;
    }

    public boolean isXiaomiDevice() {
        return isXiaomi;
    }

    public boolean isMeizuDevice() {
        return isMeizu;
    }

    public boolean isOppoDevice() {
        return isOppo;
    }

    public boolean isVivoDevice() {
        return isVivo;
    }

    public int getMiuiVersion() {
        return miuiVersionCode;
    }

    public boolean isRockchipDevice() {
        return isRockchip;
    }

    /**
     * 检查名称以usb开头的网卡是否有有效的IPv4地址
     */
    public static boolean hasUsbNetwork() {
        try {
            Enumeration<NetworkInterface> netEnumeration =
                    NetworkInterface.getNetworkInterfaces();
            while (netEnumeration.hasMoreElements()) {
                NetworkInterface netInterface = netEnumeration.nextElement();
                String name = netInterface.getName();
                if (TextUtils.isEmpty(name) || !name.startsWith("usb")) {
                    continue;
                }

                Enumeration<InetAddress> addressEnumeration =
                        netInterface.getInetAddresses();
                while (addressEnumeration.hasMoreElements()) {
                    InetAddress address = addressEnumeration.nextElement();
                    if (address instanceof Inet6Address) {
                        continue;
                    }
                    String hostAddress = address.getHostAddress();
                    if (!TextUtils.isEmpty(hostAddress) && !hostAddress.equals("0.0.0.0")) {
                        Log.info("Device", "usb network is valid, ip = %s", hostAddress);
                        return true;
                    }
                }
            }
        } catch (SocketException e) {
            Log.logException(e);
        }
        return false;
    }

    /**
     * Searches running app processes for the pid first, then falls back to the first line of
     * /proc/<pid>/cmdline, and returns null when both give nothing. A failure in either step is
     * printed and does not stop the next.
     */
    public static String getProcessName(Context context, int pid) {
        try {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningApps =
                    (am != null ? am.getRunningAppProcesses() : null);
            if (runningApps != null) {
                for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                    if (procInfo.pid == pid && !TextUtils.isEmpty(procInfo.processName)) {
                        return procInfo.processName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try (BufferedReader mBufferedReader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"))) {
            String read = mBufferedReader.readLine();
            if (!TextUtils.isEmpty(read)) {
                // trim strips every character at or below a space, so the NUL bytes closing
                // cmdline go too; NULs between arguments stay.
                read = read.trim();
                if (!TextUtils.isEmpty(read)) {
                    return read;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void setImmersiveMode(View view) {
        // No effect below API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Hides the status bar and navigation bar
            int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // The sticky immersive flag lets a swipe show the bars briefly without clearing these
            // flags.
            view.setSystemUiVisibility(flags);
        }
    }

    /**
     * Resets all system UI flags to 0, not just those set by setImmersiveMode.
     */
    public static void clearImmersiveMode(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 恢复默认效果
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        // Framework status_bar_height in pixels; 0 when the resource is not found.
        int height = resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
        return height;
    }

    /**
     * Implemented in native code; UpdateManager passes a pm install command with timeout 3000 and
     * only logs the returned text.
     */
    public native static String execShell(String cmd, int timeout);

    public native static String getProperty(String name);
}
