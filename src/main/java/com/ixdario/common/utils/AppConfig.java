/*
 * Keeps the app's settings in one shared Properties object, backed by settings.properties in the
 * app's files directory. init loads the saved file. With no saved file it loads the bundled asset
 * defaults, adds device-type values, saves them at once, and then derives videoSize. Getters read
 * the in-memory Properties with a default per key, and saveConfig writes all keys through a
 * temporary file. SdkSettings and DebugSettings read this same instance, so they see a change as
 * soon as it is made.
 */
package com.ixdario.common.utils;

import android.content.Context;
import android.util.Size;

import com.ixdario.meeting.R;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.ixdario.utils.NumberUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppConfig {
	/**
	 * Stays 0x0 until init reads the configured video width and height.
	 */
	private final static AppConfig instance = new AppConfig();
	/**
	 * Public so that SdkSettings can read keys that have no getter here.
	 */
	public final Properties properties = new Properties();

	private File configDir = null;
	private Context context = null;

	/**
	 * Always replaced, never changed in place: init and setVideoSize each assign a new Size.
	 */
	public Size videoSize = new Size(0, 0);

	private AppConfig() {
	}

	public static AppConfig getInstance() {
		return instance;
	}

	/**
	 * The first non-null context is kept and later ones are ignored. If no context is ever given,
	 * nothing is loaded.
	 */
	public final void init(Context context) {
		// Once a context is kept, a later call still runs the load below, so init can be repeated
		// to reread the file.
		if (this.context == null) {
			if (context != null) {
				this.context = context;
			} else {
				return;
			}
		}

		// External storage may be unavailable, so fall back to the internal files dir.
		configDir = this.context.getExternalFilesDir(null);
		if (configDir == null) {
			configDir = this.context.getFilesDir();
		}
		String filePath = configDir.getAbsolutePath();
		File f = new File(filePath, "settings.properties");

		boolean firstCopy;

		// A missing or empty file counts as no saved settings, so the asset defaults are used.
		if (f.exists() && f.isFile() && f.length() > 0) {
			//读取已保存的参数
			firstCopy = false;

			// Properties.load adds to what is already in memory, so a repeated init keeps keys
			// that the file lacks.
			try (FileInputStream in = new FileInputStream(f)) {
				properties.load(in);
			} catch (IOException e) {
				Log.logException(e);
			}
		} else {
			//拷贝默认参数
			firstCopy = true;

			try (InputStream in = this.context.getAssets().open("settings.properties")) {
				properties.load(in);
			} catch (IOException e) {
				Log.logException(e);
				// Nothing was loaded, so skip the overrides and do not write a file.
				firstCopy = false;
			}
		}

		// Device-type values replace the asset defaults only on first copy, and are then saved.
		if (firstCopy) {
			// isBox is a resource boolean, so a box build starts with the network camera and HEVC
			// on, and any other build starts with both off.
			properties.setProperty("USE_NET_CAMERA",
				this.context.getResources().getBoolean(R.bool.isBox) ? "true"
					: "false");

			properties.setProperty("ENABLE_HEVC",
				this.context.getResources().getBoolean(R.bool.isBox) ? "true"
					: "false");

			properties.setProperty("ENABLE_IPV6", "true");
			properties.setProperty("AUDIO_RECOGNIZE", "false");
			// Once this save has written the file, the next init takes the saved-file branch and
			// these values are not applied again.
			saveConfig("First Copy");
		}

		// Absent values fall back to 1920x1080.
		int width = NumberUtils.parseIntOrDefault(properties.getProperty("DEFAULT_VIDEO_WIDTH"), 1920);
		int height = NumberUtils.parseIntOrDefault(properties.getProperty("DEFAULT_VIDEO_HEIGHT"), 1080);
		// For example, DEFAULT_VIDEO_WIDTH of 1280 with no height set gives 1280x1080.
		videoSize = new Size(width, height);
	}

	/**
	 * 不要在UI线程中调用该方法。
	 */
	public final void saveConfig(String comments) {
		// configDir is set only by init, so saving before init does nothing.
		if (configDir == null) {
			Log.debug("ClientCfg", "saveCfg: dir is null");
			return;
		}
		// Writes to a separate .tmp file so that the rename below puts only a completely written
		// file in place.
		File f = new File(configDir, "settings.properties.tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			properties.store(out, comments);
			Log.info("ClientConfig", "property.store comments:" + comments);
		} catch (IOException e) {
			Log.logException(e);
			// A partly written file must not replace the saved settings.
			return;
		} finally {
			CommonUtils.closeQuietly(out);
		}

		// If the rename fails, the old settings.properties stays, and the new values exist only in
		// memory and in the .tmp file.
		if (!f.renameTo(new File(configDir, "settings.properties"))) {
			Log.debug("ClientConfig", "Rename file to %s error", "settings.properties");
		}

		// The native sync runs after every save that wrote the file, even when the rename failed.
		sync();
	}

	public final boolean isBox() {
		// Reads through the kept context, so init must have run first.
		return context.getResources().getBoolean(R.bool.isBox);
	}

	public final void setVideoSize(Size size) {
		// Sets both the field and the two properties, so a later save lets the next init restore
		// this size.
		videoSize = size;
		properties.setProperty("DEFAULT_VIDEO_WIDTH", String.valueOf(size.getWidth()));
		properties.setProperty("DEFAULT_VIDEO_HEIGHT", String.valueOf(size.getHeight()));
	}

	public final void setAudioRecognize(boolean v) {
		properties.setProperty("AUDIO_RECOGNIZE", String.valueOf(v));
	}

	public final void setNetCamera(boolean v) {
		properties.setProperty("USE_NET_CAMERA", String.valueOf(v));
	}

	public final boolean isWfdEnabled() {
		return "true".equals(properties.getProperty("ENABLE_WFD", "false"));
	}

	public final void setWfdEnabled(boolean v) {
		properties.setProperty("ENABLE_WFD", String.valueOf(v));
	}

	public final boolean isAutoAnswer() {
		return "true".equals(properties.getProperty("AUTO_ANSWER", "false"));
	}

	public final void setAutoAnswer(boolean v) {
		properties.setProperty("AUTO_ANSWER", String.valueOf(v));
	}

	public final boolean isLightEnabled() {
		return "true".equals(properties.getProperty("ENABLE_LIGHT", "false"));
	}

	public final void setLightEnabled(boolean v) {
		properties.setProperty("ENABLE_LIGHT", String.valueOf(v));
	}

	public final void setShowDebug(boolean v) {
		properties.setProperty("ENABLE_DEBUG", String.valueOf(v));
	}

	public final void setNeighborAddress(String address) {
		properties.setProperty("NEIGHBOR_ADDRESS", address);
	}

	public final void setJitterBuffer(int jitterBufferMs) {
		properties.setProperty("JITTER_BUFFER", String.valueOf(jitterBufferMs));
	}

	/**
	 * Bit 1 audio, bit 2 video.
	 */
	public final void setCallMediaType(int mediaType) {
		properties.setProperty("CALL_MEDIA_TYPE", String.valueOf(mediaType));
	}

	public final int getCallMediaType() {
		// 3, the default, sets both the audio and the video bit.
		return NumberUtils.parseIntOrDefault(properties.getProperty("CALL_MEDIA_TYPE"), 3);
	}

	/**
	 * The page NetworkManager fetches to tell whether the Internet is reachable.
	 */
	public final String getProbeUrl() {
		return properties.getProperty("NETWORK_PROBE_URL", "https://www.baidu.com");
	}

	/**
	 * The address NetworkManager pings while connected.
	 */
	public final String getPingAddress() {
		return properties.getProperty("NETWORK_PING_ADDRESS", "203.0.113.10");
	}

	public final boolean isAudioRecognize() {
		// Only the exact string "true" enables a flag.
		return "true".equals(properties.getProperty("AUDIO_RECOGNIZE", "false"));
	}

	public final boolean isUseNetCamera() {
		return "true".equals(properties.getProperty("USE_NET_CAMERA", "false"));
	}

	public final boolean isEnableIpv6() {
		// Defaults to enabled, unlike the other flags.
		return "true".equals(properties.getProperty("ENABLE_IPV6", "true"));
	}

	/**
	 * Setters change memory only; call saveConfig to persist.
	 */
	public final void setEnableIpv6(boolean v) {
		properties.setProperty("ENABLE_IPV6", String.valueOf(v));
	}

	public final boolean isEnableDebug() {
		return "true".equals(properties.getProperty("ENABLE_DEBUG", "false"));
	}

	public final void setEnableHevc(boolean v) {
		properties.setProperty("ENABLE_HEVC", v ? "true" : "false");
	}

	public final boolean isEnableHevc() {
		return "true".equals(properties.getProperty("ENABLE_HEVC", "false"));
	}

	public final boolean isBootstrap() {
		return "true".equals(properties.getProperty("IS_BOOTSTRAP", "false"));
	}

	public final String getNeighborAddress() {
		return properties.getProperty("NEIGHBOR_ADDRESS", "");
	}

	public final boolean isEnableCallVibrate() {
		return "true".equals(properties.getProperty("ENABLE_CALL_VIBRATE", "false"));
	}

	public final boolean isEnableMsgVibrate() {
		return "true".equals(properties.getProperty("ENABLE_MSG_VIBRATE", "false"));
	}

	public final int getJitterBuffer() {
		// SdkSettings.getJitterBuffer reads this same value.
		return NumberUtils.parseIntOrDefault(properties.getProperty("JITTER_BUFFER"), 300);
	}

	public static native void sync();
}
