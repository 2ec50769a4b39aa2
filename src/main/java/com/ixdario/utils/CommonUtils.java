/*
 * Collects stateless Android helpers: native library loading, array, IPv4 and string checks,
 * package version lookup, dp/sp conversion, copying assets, reading JSON files, waking the screen
 * and releasing the keyguard, and checking network state. Several methods log a failure and return
 * a default value instead of throwing.
 */
package com.ixdario.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.RequiresPermission;

import com.alibaba.fastjson.JSON;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public class CommonUtils {

	/**
	 * A null or empty name is skipped. A load failure, including UnsatisfiedLinkError, is printed
	 * and swallowed, so callers cannot tell whether the library loaded.
	 */
	public static void loadNativeLibrary(String name) {
        if (!TextUtils.isEmpty(name)) {
            try {
                System.loadLibrary(name);
            } catch (Exception | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
    }

	public static boolean isArrayEmpty(Object[] array) {
		return array == null || array.length == 0;
	}

	public static boolean isIpv4(String ip) {
		String regex = "((?:(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d?\\d))";
		return Pattern.compile(regex).matcher(ip).matches();
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getVersionName(Context context) {
		Context ac = context.getApplicationContext();
		String versionName = "";
		try {
			PackageInfo packageInfo = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.logException(e);
		}

		return versionName;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		Context ac = context.getApplicationContext();
		int versionCode = 0;
		try {
			PackageInfo packageInfo = ac.getPackageManager().getPackageInfo(ac.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.logException(e);
		}

		return versionCode;
	}

	/**
	 * Accepts null and logs a close failure instead of throwing, so a finally block can close
	 * several streams without one failure skipping the next.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Exception e) {
				Log.logException(e);
			}
		}
	}

	/**
	 * Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 32dp gives 48 +
	 * 0.5, which becomes 48, and at 2.75, 44dp gives 121 + 0.5, which becomes 121.
	 */
	public static int dipToPx(Context ctx, float dip) {
		float scale = ctx.getResources().getDisplayMetrics().density;
		return (int) (dip * scale + 0.5f);
	}

	/**
	 * scaledDensity includes the user's font scale: at 2.2, 14sp gives 30.8 + 0.5 = 31.3, which
	 * becomes 31.
	 */
	public static int spToPx(Context context, float sp) {
		float scale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scale + 0.5f);
	}

	/**
	 * The same fileName names both the asset and the target file under path. An existing target is
	 * kept unless force is set, an empty path or name does nothing, and IO errors are logged
	 * rather than thrown.
	 */
	public static void copyAsset(Context c, String path, String fileName, boolean force) {
		if (!TextUtils.isEmpty(path) && !TextUtils.isEmpty(fileName)) {
			InputStream is = null;
			OutputStream os = null;
			try {
				File outputFile = new File(path, fileName);
				if (outputFile.exists() && !force) {
					return;
				}

				is = c.getAssets().open(fileName);
				os = new FileOutputStream(outputFile);
				byte[] buffer = new byte[1024];

				int length;
				while ((length = is.read(buffer)) != -1) {
					os.write(buffer, 0, length);
				}

				os.flush();
			} catch (IOException e) {
				Log.logException(e);
			} finally {
				closeQuietly(is);
				closeQuietly(os);
			}
		}
	}

	/**
	 * An interrupt ends the sleep early and is only logged. Thread.sleep clears the thread's
	 * interrupted status when it throws.
	 */
	public static void sleepQuietly(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Log.logException(e);
		}
	}

	/**
	 * An index outside the array throws ArrayIndexOutOfBoundsException, and equal indexes leave
	 * the array unchanged.
	 */
	public static <T> void swap(T[] array, int x, int y) {
		T t = array[x];
		array[x] = array[y];
		array[y] = t;
	}

	/**
	 * 唤醒锁屏
	 */
	@RequiresPermission("android.permission.DISABLE_KEYGUARD")
	public static void wakeUpScreen(Context context) {
		//获取电源管理器对象
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		//后面的参数|表示同时传入两个值，最后的是调试用的Tag
		if (!pm.isScreenOn()) {
			// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, so the lock can
			// be released straight away.
			PowerManager.WakeLock wl = pm.newWakeLock
					(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"ScreenShare:bright");
			wl.acquire(10000); //超时10秒
			wl.release(); //任务结束后释放
		}

		//得到键盘锁管理对象
		KeyguardManager km= (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		// From API 22 on, an unlocked device returns here; on older releases the keyguard step
		// always runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			if (!km.isDeviceLocked()) {
				return;
			}
		}
		KeyguardManager.KeyguardLock kl = km.newKeyguardLock("ScreenShare:unlock");
		kl.reenableKeyguard(); //重启键盘锁
		kl.disableKeyguard(); //禁用键盘锁解锁
	}

	/**
	 * A separator follows every element, including the last: {"a","b"} with ',' gives "a,b,". A
	 * null or empty array gives the literal text "null".
	 */
	public static String joinStrings(String[] src, Character separator) {
		StringBuilder sb = new StringBuilder();
		if (src != null && src.length != 0) {
			for(String str : src) {
				sb.append(str);
				sb.append(separator);
			}
		} else {
			sb = new StringBuilder("null");
		}

		return sb.toString();
	}

	@RequiresPermission("android.permission.ACCESS_NETWORK_STATE")
    public static boolean isNetworkConnected(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// A network that is still connecting counts as connected, and no active network gives
		// false.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	/**
	 * Reads the whole file into memory and decodes it as UTF-8. An empty file or an IOException
	 * returns null. Only IOException is caught, so anything JSON.parseObject throws reaches the
	 * caller.
	 */
	public static <T> T readJsonFile(File file, Class<T> clazz) {
		InputStream inputStream = null;

		try {
			inputStream = new FileInputStream(file);

			int read;
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			read = inputStream.read(buffer);

			while ((read != -1)) {
				output.write(buffer, 0, read);
				read = inputStream.read(buffer);
			}

			output.close();
			inputStream.close();

			String text = output.toString("UTF-8");
			if (TextUtils.isEmpty(text)) {
				return null;
			}

			return JSON.parseObject(text, clazz);
		} catch (IOException e) {
			Log.logException(e);
		} finally {
			closeQuietly(inputStream);
		}

		return null;
	}

	/**
	 * Any value other than the four Surface rotations maps to 0.
	 */
	public static int rotationToDegrees(int rotation) {
		switch (rotation) {
			case Surface.ROTATION_90:
				return 90;
			case Surface.ROTATION_180:
				return 180;
			case Surface.ROTATION_270:
				return 270;
			case Surface.ROTATION_0:
			default:
				return 0;
		}
	}

}
