/*
 * Coordinates app updates between an agent obtained from AgentHolder and the app's UI. Checks,
 * downloads, cancels and ignores go to the agent, and only its nonzero return codes are logged.
 * Outside callers report back through onUpdateChecked, postProgress and notifyDownloadResult,
 * which hop onto the main thread through mainHandler before touching the shared progressDialog.
 * That dialog is replaced each time showInstallDialog or showUpdateDialog runs, and
 * progressSuppressed decides whether percent updates reach it. Installation either opens the
 * system installer through an intent or, for a uid of 1000 or below, runs pm install on a
 * background thread.
 */
package com.ixdario.common.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.ixdario.common.base.AppActivityManager;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.dialog.DialogManager;
import com.ixdario.common.utils.Device;
import com.ixdario.meeting.MainApplication;
import com.ixdario.meeting.R;
import com.ixdario.meeting.ui.dialog.UpdateDialog;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UpdateManager {

    @SuppressLint("StaticFieldLeak")
    private static UpdateManager instance;

    /**
     * Guards only the first creation in getInstance(Context); later calls read instance without
     * locking.
     */
    private static final byte[] lock = new byte[1];
    private final List<UpdateCallback> listeners = new ArrayList<>();
    private final Context context;
    private final Handler mainHandler;
    private final boolean isBoxDevice;
    /**
     * When true, updateProgress drops percent updates; set by suppressProgress, cleared by
     * downloadApk and notifyDownloadResult.
     */
    private boolean progressSuppressed;
    /**
     * Dialog most recently shown by showInstallDialog or showUpdateDialog; it gets events only
     * while added to its host.
     */
    private UpdateDialog progressDialog;

    private UpdateManager(Context context) {
        this.context = context;
        this.progressSuppressed = false;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.isBoxDevice = context.getResources().getBoolean(R.bool.isBox);
    }

    /**
     * The context from the very first call is kept for the singleton's lifetime; contexts passed
     * later are ignored.
     */
    public static UpdateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new UpdateManager(context);
                }
            }
        }
        return instance;
    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            MainApplication app = MainApplication.getInstance();
            return getInstance(app);
        }
        return instance;
    }

    /**
     * A listener already present by equals is not added again; onUpdateChecked calls them in
     * insertion order.
     */
    public void addListener(UpdateCallback callback) {
        if (!listeners.contains(callback)) {
            listeners.add(callback);
        }
    }

    public void removeListener(UpdateCallback callback) {
        listeners.remove(callback);
    }

    /**
     * 查询是否有新版本应用
     */
    public void checkUpdate(boolean report) {
        // Nothing is returned and no listener hears of a failure; a nonzero code is only logged
        // with the agent's text for it.
        int error = AgentHolder.getAgent().checkUpdate(report);
        if (error != 0) {
            String reason = AgentHolder.getOperationError(error);
            Log.error("UpdateManager", "Check update failed:%s", reason);
        }
    }

    /**
     * 下载应用
     */
    public int downloadApk(VersionDescription description) {
        // Re-enables progress so a new download shows its percent even after an earlier one was
        // suppressed.
        this.progressSuppressed = false;
        int error = AgentHolder.getAgent().downloadFile(
                description.fileType, description.fileName, description.md5);
        if (error != 0) {
            String reason = AgentHolder.getOperationError(error);
            Log.error("UpdateManager", "Download file failed:%s", reason);
        }
        return error;
    }

    /**
     * Keeps progress away from the dialog until the next downloadApk or notifyDownloadResult call.
     */
    public void suppressProgress() {
        this.progressSuppressed = true;
    }

    public void cancelDownload(int handle) {
        int error = AgentHolder.getAgent().cancelDownloadFile(handle);
        if (error != 0) {
            String reason = AgentHolder.getOperationError(error);
            Log.error("UpdateManager", "cancel download file failed:%s", reason);
        }
    }

    public void ignoreVersion(String name, int code) {
        int error = AgentHolder.getAgent().ignoreVersion(name, code);
        if (error != 0) {
            Log.error("UpdateManager", "ignoreUpdateVersion error: %s", name);
        }
    }

    /**
     * Hands the APK to the system installer UI; nothing is started unless the path is a nonempty
     * regular file.
     */
    public void installApk(Context context, String path) {
        File apkFile = new File(path);
        if (!apkFile.isFile() || !apkFile.exists() || apkFile.length() <= 0) {
            Log.error("UpdateManager", "installApk: invalid file path: " + path);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // From API 24 file URIs may not leave the app, so a content URI from the provider
            // registered as package name plus .fileprovider is used, with read access granted to
            // the installer.
            Uri uri = FileProvider.getUriForFile(
                    context,
                    context.getPackageName() + ".fileprovider",
                    apkFile);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    /**
     * Returns -12 for a missing or empty file and 0 otherwise; 0 only means installation was
     * started, since the pm output is just logged.
     */
    public int installApkSilently(final Context context, final String path, final String pkgName) {
        File apkFile = new File(path);
        if (!apkFile.isFile() || !apkFile.exists() || apkFile.length() <= 0) {
            Log.error("UpdateManager", "installApkSilence: File not exists:" + path);
            return -12;
        }
        ApplicationInfo appInfo = context.getApplicationInfo();
        // Only uid 1000 or below, root or the system uid, takes the shell route; any other uid
        // falls back to the interactive installer.
        if (appInfo.uid > 1000) {
            Log.debug("UpdateManager", "installApkSilence: uid = %d, permission denied", appInfo.uid);
            installApk(context, path);
            return 0;
        }
        // The shell call blocks until it ends or times out, so it runs off the caller's thread.
        new Thread(() -> runSilentInstall(path, pkgName), "installApk").start();
        return 0;

    }

    private void runSilentInstall(String path, String pkgName) {
        execPmInstall(path, pkgName);
    }

    /**
     * Example on API 24+: package a.b and path /sdcard/u.apk give pm install -r -i a.b --user 0
     * /sdcard/u.apk; older releases put -i first and omit --user.
     */
    private void execPmInstall(String path, String pkgName) {
        StringBuilder b = new StringBuilder();
        b.append("pm install ");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            b.append("-r -i ").append(pkgName).append(" --user 0 ").append(path);
        } else {
            b.append("-i ").append(pkgName).append(" -r ").append(path);
        }
        String cmd = b.toString();
        String result = Device.execShell(cmd, 3000);
        if (!TextUtils.isEmpty(result)) {
            Log.debug("UpdateManager", "installUseCmd: " + result);
        }
    }

    /**
     * Callable from any thread; the percent is applied on the main thread, where the dialog lives.
     */
    public void postProgress(final int handle, final int percent) {
        mainHandler.post(() -> updateProgress(percent));
    }

    private void updateProgress(final int percent) {
        if (progressSuppressed) {
            return;
        }
        if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.updateDownloadProgress(percent);
        }
    }

    public void postShowUpdateDialog(final int handle, final String path) {
        mainHandler.post(() -> showUpdateDialog(path, handle));
    }

    /**
     * Builds the dialog text handle:txtName:fileName:NO_MD5 from the last path segment, so handle
     * 7 with /d/app.apk gives 7:app.txt:app.apk:NO_MD5. A path without a separator shows nothing.
     */
    private void showUpdateDialog(String path, int handle) {
        int pos = path.lastIndexOf(File.separatorChar);
        if (pos == -1) {
            return;
        }
        String fileName = path.substring(pos + 1);
        String finishTxt = fileName.replace(".apk", ".txt");
        String text = String.format(
                Locale.CHINESE,
                "%d:%s:%s:NO_MD5",
                handle, finishTxt, fileName);
        // Needs a non-null top activity that is a BaseActivity.
        BaseActivity activity = (BaseActivity) AppActivityManager.getInstance().getTopActivity();
        DialogManager manager = activity.getDisposableManager();
        progressDialog = UpdateDialog.newInstance(text, 2);
        progressDialog.setDownloadPath(path);
        manager.showFragment(activity, "updateApp", progressDialog);
    }

    /**
     * Clears suppression at once, so progress posted before the delayed result runs reaches the
     * dialog again.
     */
    public void notifyDownloadResult(final int handle, final boolean success, final String path) {
        // 延时1.5秒后再处理下载结果
        progressSuppressed = false;
        mainHandler.postDelayed(() -> handleDownloadResult(success, path, handle), 1500);
    }

    /**
     * An attached dialog takes the result itself; otherwise success opens a new dialog for the
     * file through a further main-thread post, and failure only shows a toast.
     */
    private void handleDownloadResult(boolean success, String path, int handle) {
        if (progressDialog != null && progressDialog.isAdded()) {
            progressDialog.onDownloadFinished(success, path);
            return;
        }
        if (success) {
            postShowUpdateDialog(handle, path);
            return;
        }
        Toast.makeText(context, "下载升级文件失败!", Toast.LENGTH_SHORT).show();
    }

    /**
     * With no new version and no listeners only an up-to-date toast appears. Otherwise each
     * listener gets handle in its error slot and hasNews as a boolean, on the caller's thread, and
     * a new version then opens the install dialog on the main thread.
     */
    public void onUpdateChecked(int handle, int hasNews, String versionDesc) {
        if (hasNews == 0 && listeners.size() == 0) {
            MainApplication.getInstance().showToastSafely("当前已是最新版本");
            return;
        }

        for (UpdateCallback iter : listeners) {
            iter.onResult(handle, hasNews != 0, versionDesc);
        }
        if (hasNews == 0) {
            return;
        }
        // 有新版本, 显示更新提醒框
        mainHandler.post(() -> showInstallDialog(versionDesc));
    }

    /**
     * Replaces progressDialog, so later progress and results go to this dialog; also needs a
     * BaseActivity on top.
     */
    private void showInstallDialog(String version) {
        BaseActivity activity = (BaseActivity) AppActivityManager.getInstance().getTopActivity();
        DialogManager manager = activity.getDisposableManager();
        progressDialog = UpdateDialog.newInstance(version, 0);
        manager.showFragment(activity, "updateApp", progressDialog);
    }

    /**
     * Maps 500 to a connection error, 501 to queue full, 502 to server busy, 10 and 12 to an MD5
     * check failure, 1000 to timeout and any other code to unknown error.
     */
    public static String getErrorMessage(int error) {
        String result;
        switch (error) {
            case 500: {
                result = "服务器连接出错！";
                break;
            }
            case 502: {
                result = "服务器忙";
                break;
            }
            case 10:
            case 12: {
                result = "MD5校验错误";
                break;
            }
            case 501: {
                result = "队列已满";
                break;
            }
            case 1000: {
                result = "超时";
                break;
            }
            default: {
                result = "未知错误";
                break;
            }
        }
        return result;
    }
}
