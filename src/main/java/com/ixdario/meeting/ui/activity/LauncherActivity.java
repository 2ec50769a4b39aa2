/*
 * Start-up screen that decides when to open MainActivity. If the agent is already initialized it
 * closes at once. Otherwise, on non-box devices, it shows a privacy dialog until the user accepts
 * it. Then checkPermissions either initializes the agent SDK directly or requests permissions and
 * lets onPermissionsGranted or onPermissionsDenied finish start-up. These steps share the
 * notFirstUse field and the "show_privacy", "not_first_use" and "save_external" preferences, so
 * checkPermissions has to run before initSdk.
 */
package com.ixdario.meeting.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.ixdario.common.base.AppConfig;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.update.UpdateManager;
import com.ixdario.common.utils.Device;
import com.ixdario.common.utils.DhtInfoHelper;
import com.ixdario.common.utils.SdkSettings;
import com.ixdario.meeting.R;
import com.ixdario.meeting.listeners.ListenerDispatcher;
import com.ixdario.meeting.users.UserManager;
import com.ixdario.sdk.agent.AgentConfig;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class LauncherActivity extends BaseActivity  {
	private static final String TAG = "LauncherActivity";

	/**
	 * Set only on first launch in checkPermissions and returned by getPermissions for the
	 * inherited permission request; otherwise it stays null.
	 */
	private String[] pendingPermissions = null;
	private AppConfig prefs;
	/**
	 * Stays true until checkPermissions loads the stored flag; false marks the first launch, the
	 * only time initSdk saves the storage choice.
	 */
	private boolean notFirstUse = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_launcher);
		// An already initialized agent means start-up has run before, so the screen closes without
		// reading or writing preferences.
		if (AgentHolder.getAgent().isInit()) {
			finish();
			return;
		}

		AppConfig.init(getApplicationContext(), false, "meeting");
		prefs = AppConfig.getInstance("meeting");

		final boolean isBox = getBooleanCompat(R.bool.isBox);
		final boolean privacyAccepted = prefs.get("show_privacy", Boolean.class);
		// Box devices skip the privacy dialog
		if (!isBox && !privacyAccepted) {
			showPrivacyDialog();
		} else  {
			checkPermissions();
		}

		// Box devices get the no-signal file copied whichever start-up path was taken above.
		if (isBox) {
			copyNoSignalFile();
		}
	}

	@Override
	protected boolean hasToolbar() {
		return false;
	}

	@Override
	protected boolean shouldRequestPermissions() {
		return false;
	}

	@Override
	protected boolean isBoxMode() {
		return true;
	}

	@Override
	protected String[] getPermissions() {
		return pendingPermissions;
	}

	@Override
	public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
		super.onPermissionsGranted(requestCode, perms);

		Log.debug(TAG, "onPermissionsGranted %s", perms);
		// The storage grant allows the external root dir, so true is passed; the isInit check
		// keeps the agent from being initialized twice.
		if (!AgentHolder.getAgent().isInit() && perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			initSdk(true);
			startMainActivity();
		}
		// Camera setup does not depend on storage, so it also runs when the agent was already
		// initialized.
		if (perms.contains(Manifest.permission.CAMERA)) {
			AgentHolder.getAgent().initCamera(getApplicationContext());
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
		super.onPermissionsDenied(requestCode, perms);

		Log.debug(TAG, "onPermissionsDenied %s", perms);
		// Only a storage denial continues start-up, with false selecting the app-specific dir;
		// other denials on their own do nothing here.
		if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			initSdk(false);
			startMainActivity();
		}
	}

	private void showPrivacyDialog() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			DhtInfoHelper.init();
		}

		View view = LayoutInflater.from(this).inflate(R.layout.dialog_pricavy, null);
		final AlertDialog dialog = new AlertDialog.Builder(this).setView(view)
				.setCancelable(true)
				.create();
		// The left button only dismisses; the dismiss listener then finishes the activity because
		// show_privacy is still false.
		view.findViewById(R.id.btn_left).setOnClickListener((v) -> dismissDialog(dialog,v));
		view.findViewById(R.id.btn_right).setOnClickListener((v) -> onPrivacyAgreed(dialog,v));

		WebView webView = view.findViewById(R.id.web_view);
		webView.loadUrl("file:///android_asset/privacy_V1.0.0.html");
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links starting with http or www open in WebViewActivity, titled by whether the
				// URL ends in "fwxy"; returning false lets other links, such as local assets, load
				// inside the dialog.
				if (url.startsWith("http") || url.startsWith("www")) {
					Intent intent = new Intent(LauncherActivity.this, WebViewActivity.class);
					intent.putExtra("URL", url);
					intent.putExtra("Title", url.endsWith("fwxy") ? "服务协议" : "隐私政策");
					startActivity(intent);
					return true;
				}
                return false;
            }
        });
		// The dialog is cancelable, so this runs on every kind of dismissal (button, back key or
		// outside touch), and the WebView is always torn down here.
		dialog.setOnDismissListener(di -> releaseWebView(webView,di));
		dialog.show();

	}

	private static void dismissDialog(AlertDialog dialog,View v) {
		dialog.dismiss();
	}

	private void onPrivacyAgreed(AlertDialog dialog,View v) {
		dialog.dismiss();
		// Saving the flag skips the dialog on later launches and keeps releaseWebView from
		// finishing the activity.
		prefs.put("show_privacy", true);
		checkPermissions();

	}

	private void releaseWebView(WebView webView,DialogInterface di) {
		android.util.Log.v(TAG, "showPrivacyDialog: 1111");
		webView.onPause();
		webView.stopLoading();
		webView.getSettings().setJavaScriptEnabled(false);
		webView.removeAllViews();
		webView.clearHistory();
		webView.destroy();
		ViewParent parent = webView.getParent();
		if (parent != null) {
			((ViewGroup) parent).removeView(webView);
		}
		// Privacy not accepted: leave the app
		if(!prefs.get("show_privacy", Boolean.class)){
			finish();
		}
	}
	private void initSdk(boolean savedToExternalStorage) {
		if (AgentHolder.getAgent().isInit()) {
			Log.warn(TAG, "initSDK: is already init");
			return;
		}
		// Holds the storage choice saved on first launch; it is read only on later launches.
		final boolean saveToExternal = prefs.get("save_external", Boolean.class);
		File rootDir = null;
		// Use the app-specific directory unless external storage was chosen and is allowed
		if (notFirstUse && !saveToExternal || !savedToExternalStorage) {
			// Grouped as (notFirstUse && !saveToExternal) || !savedToExternalStorage. Any call
			// with false lands here, and so does a later launch that saved false. A first launch
			// passed true, or a later one with save_external true and true passed, takes the
			// external branch.
			File file = getExternalFilesDir(null);
			if (file != null) {
				// The parent of the app's files dir is the app's own folder in external storage,
				// used as the root.
				rootDir = file.getParentFile();
			}
		} else  {
			File root = Environment.getExternalStorageDirectory();
			String path = "ExampleVendor/" + getPackageName();
			rootDir = new File(root, path);
		}

		// A null dir, or one that cannot be created, ends start-up. An existing dir skips mkdirs
		// because && binds tighter than ||.
		if (rootDir == null || !rootDir.exists() && !rootDir.mkdirs()) {
			Log.error(TAG, "could not create root dir");
			finish();
			return;
		} 
		// Only the first launch records the choice, so later launches keep the original storage
		// location.
		if (!notFirstUse) {
			prefs.put("not_first_use", true);
			prefs.put("save_external", savedToExternalStorage);
		}

		Log.warn(TAG, "init P2P SDK, root dir:%s", rootDir.getAbsolutePath());
		Context context = getApplicationContext();

		UpdateManager.getInstance(context);

		UserManager.getInstance().init(context);
		ListenerDispatcher.getInstance().init(context);
		AgentHolder.getAgent().setAgentListener(ListenerDispatcher.getInstance());

		AgentConfig config = new AgentConfig();
		config.workDir = rootDir.getAbsolutePath();
		config.isDevice = Device.getInstance().isRockchipDevice();
		config.enableHEVC = com.ixdario.common.utils.AppConfig.getInstance().isEnableHevc();
		config.neighborAddress = com.ixdario.common.utils.AppConfig.getInstance().getNeighborAddress();
		config.netCamera = com.ixdario.common.utils.AppConfig.getInstance().isUseNetCamera();
		config.chatVibrate = com.ixdario.common.utils.AppConfig.getInstance().isEnableMsgVibrate();
		config.incomingVibrate = com.ixdario.common.utils.AppConfig.getInstance().isEnableCallVibrate();
		config.echoCancellation = SdkSettings.getInstance().getEchoCancellation();
		// USB network needs both the setting and device support, and the hardware codec needs both
		// the device check and its setting.
		config.usbNetwork = SdkSettings.getInstance().isUsbNetworkEnabled() && Device.hasUsbNetwork();
		config.hardwareCodec = Device.getInstance().isRockchipDevice() && SdkSettings.getInstance().isHardwareCodecEnabled();
		config.videoResolution = SdkSettings.getInstance().getVideoResolution();
		config.videoBitrate = SdkSettings.getInstance().getVideoBitrate();
		config.videoFrameRate = SdkSettings.getInstance().getVideoFrameRate();
		config.logDebug = false;
		config.noiseSuppression = SdkSettings.getInstance().getNoiseSuppression();
		config.autoGainControl = SdkSettings.getInstance().getAutoGainControl();
		int result = AgentHolder.getAgent().init(context, config);
		
		// Any non-zero result is an error, and the process exits instead of opening the main
		// screen.
		if (0 != result) {
			Log.error(TAG, "init sdk error, %s", AgentHolder.getOperationError(result));
			System.runFinalization();
			System.exit(0);
			return;
		}
		// The jitter buffer is applied only after a successful init.
		AgentHolder.getAgent().setJitterBuffer(SdkSettings.getInstance().getJitterBuffer());
		logHardwareInfo();
	}

	private void logHardwareInfo() {
		Log.info(TAG, "--------------------Hardware Info--------------------");
		Log.info(TAG, "%-16s = %s", "BRAND", Build.BRAND);
		Log.info(TAG, "%-16s = %s", "MANUFACTURER", Build.MANUFACTURER);
		Log.info(TAG, "%-16s = %s", "MODEL", Build.MODEL);
		Log.info(TAG, "%-16s = %s", "BOARD", Build.BOARD);
		Log.info(TAG, "%-16s = %s", "PRODUCT", Build.PRODUCT);
		Log.info(TAG, "%-16s = %s", "DEVICE", Build.DEVICE);
		Log.info(TAG, "%-16s = %s", "TIME", DateFormat.format("yyyy-MM-dd HH:mm:ss", Build.TIME));

		StringBuilder sb = new StringBuilder();
		for (String str : Build.SUPPORTED_ABIS) {
			sb.append(str).append(" ");
		}
		Log.info(TAG, "%-16s = %s", "SUPPORTED_ABIS", sb.toString());

		DisplayMetrics dm = new DisplayMetrics();
		// getRealMetrics includes the system bar areas, so the full physical display size is
		// logged.
		getWindowManager().getDefaultDisplay().getRealMetrics(dm);
		Log.info(TAG, "%-16s = %dx%d", "RESOLUTION", dm.widthPixels, dm.heightPixels);
		Log.info(TAG, "%-16s = %.2f dpi: %d", "DENSITY", dm.density, dm.densityDpi);

		Log.info(TAG, "---------------------System Info---------------------");
		Log.info(TAG, "%-16s = %s", "SDK Version", "android-" + Build.VERSION.SDK_INT);
		Log.info(TAG, "%-16s = %s", "System Version", Build.VERSION.RELEASE);

		Log.info(TAG, "-----------------------APP Info----------------------");
		Log.info(TAG, "%-16s = %s", "App Version", "V1.1.0-zulu");
		Log.info(TAG, "%-16s = %s", "Version Code", 40);
		Log.info(TAG, "%-16s = %d", "SVN Revision", 1939);
		Log.info(TAG, "%-16s = %s", "Build Time", "2021-11-04 17:52");
		Log.info(TAG, "%-16s = %s", "Build Type", "release");

		AgentHolder.getAgent().printVersionInfo();
	}

	private void copyNoSignalFile() {
		final File path = getExternalFilesDir(null);
		File file = new File(path, "no_signal.yuv");
        // An existing non-empty file counts as a finished copy, so the raw resource is copied only
        // until one copy succeeds.
        if (file.exists() && file.isFile() && file.length() > 0) {
            return;
        }
		try {
			String package_name = getPackageName();
			// The lookup by name returns 0 when the build has no such raw resource, and the copy
			// is then skipped.
			int resId = getResources().getIdentifier("no_signal", "raw", package_name);
			if (resId > 0) {
				try (InputStream is = getResources().openRawResource(resId);
					 FileOutputStream fos = new FileOutputStream(file)) {
					byte[] buffer = new byte[8192];
					int count = 0;
					// Copies in 8 KB chunks until read returns -1 at the end of the stream.
					while ((count = is.read(buffer)) > 0) {
						fos.write(buffer, 0, count);
					}
				}
			}
		} catch (Exception e) {
			Log.logException(e);
			// A partial copy would be kept by the check above, so it goes.
			file.delete();
		}
	}

	private void startMainActivity() {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Finishing takes the launcher off the back stack, so pressing back in the main screen
		// does not return here.
		finish();
	}

	private void checkPermissions() {
		if (AgentHolder.getAgent().isInit()) {
			startMainActivity();
			return;
		}

		// Must be read before initSdk, which uses it to pick the root dir and to
		// decide whether to store the choice. The permission callbacks also rely on this value
		// being set here.
		notFirstUse = prefs.get("not_first_use", Boolean.class);
		// With storage permission the SDK starts with the external choice allowed. A later launch
		// without it starts with false and uses the app-specific dir.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			initSdk(true);
		} else if (!notFirstUse) {
			// First launch: ask for permissions, the callbacks continue the start-up
			pendingPermissions = getRequestedPermissions();
			Log.debug(TAG, "checkPermissions: request permissions %d!", pendingPermissions.length);
			requestPermissions();
			return;
		} else {
			initSdk(false);
		}
		// Reached only when initSdk ran above; after a permission request, the callbacks handle
		// the camera instead.
		if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
			AgentHolder.getAgent().initCamera(getApplicationContext());
		}
		startMainActivity();
	}
}
