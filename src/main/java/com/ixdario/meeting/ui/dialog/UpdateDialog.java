/*
 * Runs a non-cancelable app update dialog through four steps: choose a version (0), download (1),
 * install (2) and installing (3). The arguments give the starting step and a string of version
 * entries. onCreateView parses that string into the two-slot versions array, with stable in slot 0
 * and beta in slot 1. The same array is shared with UpdateStepAdapter, which draws one pager page
 * per step. The two buttons move between steps by calling UpdateManager, and the code that owns
 * the download feeds in progress, completion and the apk path through the public methods. On each
 * step change the code sets step, moves the pager and then calls updateStepUi, which keeps the
 * three in agreement.
 */
package com.ixdario.meeting.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.ixdario.common.dialog.BaseDialog;
import com.ixdario.common.update.UpdateManager;
import com.ixdario.common.update.VersionDescription;
import com.ixdario.meeting.R;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.ixdario.utils.NumberUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateDialog extends BaseDialog {

    private Context context;
    private TextView titleView;
    private ViewPager2 pager;
    private Button leftButton;
    private Button rightButton;
    /**
     * The current step, from 0 to 3, which is also the pager page index.
     */
    private int step;

    private UpdateStepAdapter adapter;
    /**
     * Slot 0 holds the stable version and slot 1 the beta; either slot may stay null.
     */
    private final VersionDescription[] versions = new VersionDescription[2];
    private String versionFileContent = "";

    /**
     * Filled by onDownloadFinished or setDownloadPath. When it is empty, installing builds a
     * default path from the selected version.
     */
    private String downloadPath = "";

    /**
     * The versions index that was chosen when the download started, reused when the download is
     * retried at step 1.
     */
    private int selectedVersionType = 0;
    private Timer timer = null;

    private final Handler handler = new Handler();

    public static UpdateDialog newInstance(@NonNull String newVersion, int startStep) {
        UpdateDialog dialog = new UpdateDialog();
        dialog.setCancelable(false);

        Bundle args = new Bundle();
        args.putInt("current_step", startStep);
        args.putString("new_version", newVersion);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle == null) {
            dismissAllowingStateLoss();
            return;
        }
        step = bundle.getInt("current_step", 0);
        versionFileContent = bundle.getString("new_version");
        // Step 1 may open without version content; every other step needs it and closes the dialog
        // without it.
        if (step != 1 && TextUtils.isEmpty(versionFileContent)) {
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // With both set, neither back nor an outside touch closes the dialog; only the button
        // actions and callbacks dismiss it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_update, container);

        // onStart, onResume and the button actions all use this context, so they depend on
        // onCreateView having run first.
        context = inflater.getContext();

        titleView = root.findViewById(R.id.tv_title);

        pager = root.findViewById(R.id.vp_update_step);
        // Swiping is off, so pages change only through setCurrentItem calls that follow step.
        pager.setUserInputEnabled(false);
        leftButton = root.findViewById(R.id.btn_left);
        rightButton = root.findViewById(R.id.btn_right);
        leftButton.setOnClickListener(this::onLeftClicked);
        rightButton.setOnClickListener(this::onRightClicked);

        updateStepUi(step);

        // This must run after context is set, because it resolves files with it. It must also run
        // before the adapter is built, because the adapter's constructor reads versions to choose
        // its starting selection.
        loadVersionFile();

        adapter = new UpdateStepAdapter(versions);
        pager.setAdapter(adapter);
        // Without animation, a dialog opened partway through goes straight to the page for its
        // step.
        pager.setCurrentItem(step, false);

        return root;
    }

    private void onLeftClicked(View view) {
        onLeftAction();
    }

    private void onRightClicked(View view) {
        onRightAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                // On devices where the isBox resource is true, the window becomes 40% of the
                // display width and 60% of its height; for example, 1920x1080 gives 768x648.
                if (context.getResources().getBoolean(R.bool.isBox)) {
                    DisplayMetrics dm = new DisplayMetrics();
                    window.getWindowManager().getDefaultDisplay().getMetrics(dm);
                    window.setLayout((int) (dm.widthPixels * 0.4f), (int) (dm.heightPixels * 0.6f));
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 如果安装失败，会回到本界面，此处做兼容。
        if (step == 3) {
            Toast.makeText(context, "安装失败！", Toast.LENGTH_SHORT).show();
            dismissAllowingStateLoss();
        }
        if (context.getResources().getBoolean(R.bool.isBox)) {
            // On box devices the right button gets focus, so key navigation starts on the main
            // action.
            rightButton.requestFocus();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a pending install timeout so onInstallTimeout does not run after the dialog is
        // destroyed.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Step 3 hides both buttons, so no action can start while installing. A step outside 0 to 3
     * leaves the views as they are.
     */
    private void updateStepUi(int step) {
        switch (step) {
            case 0: {
                titleView.setText("应用升级");
                leftButton.setText("忽略");
                rightButton.setText("升级");
            }
            break;
            case 1: {
                titleView.setText("应用升级-下载");
                leftButton.setText("取消");
                rightButton.setText("后台下载");
            }
            break;
            case 2: {
                titleView.setText("应用升级-安装");
                leftButton.setText("取消");
                rightButton.setText("安装");
            }
            break;
            case 3: {
                titleView.setText("应用安装中...");
                leftButton.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);
            }
            break;
        }
    }

    /**
     * Closes first and then acts on the step. At 0 it tells UpdateManager to ignore the selected
     * version if that slot is loaded. At 1 it cancels the download for the selected file type,
     * using 0 when the slot is empty. At 2 it only closes.
     */
    private void onLeftAction() {
        dismissAllowingStateLoss();
        if (step == 0) {
            int index = adapter.getSelectedIndex();
            if (versions[index] != null) {
                UpdateManager.getInstance().ignoreVersion(versions[index].versionName,
                        versions[index].versionCode);
            }
        } else if (step == 1) {
            int index = adapter.getSelectedIndex();
            int type = versions[index] != null ? versions[index].fileType : 0;
            UpdateManager.getInstance().cancelDownload(type);
        }
    }

    /**
     * At step 0 it starts downloading the selected version, where 0 means started, then moves to
     * step 1 and remembers the index. At step 1 the button's tag picks between sending the
     * download to the background and retrying. Every other step installs from downloadPath.
     */
    private void onRightAction() {
        if (step == 0) {
            int index = adapter.getSelectedIndex();
            if (UpdateManager.getInstance().downloadApk(versions[index]) == 0) {
                step = 1;
                pager.setCurrentItem(step, true);
                updateStepUi(step);
                selectedVersionType = index;
            } else {
                Toast.makeText(context, "下载失败，请稍候再试", Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
            }
        } else if (step == 1) {
            // The tag starts as null, which TextUtils.isEmpty treats as empty, so without a
            // recorded failure the button means background download. Clearing the tag first means
            // a retry is used up until onDownloadFinished reports another failure.
            String tag = (String) rightButton.getTag();
            rightButton.setTag("");
            if (TextUtils.isEmpty(tag)) {
                dismissAllowingStateLoss();
                UpdateManager.getInstance().suppressProgress();
            } else {
                if (UpdateManager.getInstance().downloadApk(versions[selectedVersionType]) == 0) {
                    adapter.resetProgress();
                    rightButton.setText("后台下载");
                } else {
                    Toast.makeText(context, "下载失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    dismissAllowingStateLoss();
                }
            }
        } else {
            // Falls back to the selected version's file name in the downloads directory.
            if (TextUtils.isEmpty(downloadPath)) {
                Log.warn("UpdateDialog", "Apk file Path error, test default path");
                File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                downloadPath = new File(downloadDir, versions[adapter.getSelectedIndex()].fileName).getAbsolutePath();
            }
            // A non-zero result means the install could not start, so the dialog reports it and
            // closes without going to step 3.
            if (UpdateManager.getInstance().installApkSilently(context,
                    downloadPath, context.getPackageName()) != 0) {
                Toast.makeText(context, "安装失败，文件不存在或已损坏", Toast.LENGTH_SHORT).show();
                dismissAllowingStateLoss();
                return;
            }
            step = 3;
            pager.setCurrentItem(step, true);
            updateStepUi(step);

            // onInstallTimeout runs on the Timer's thread after 10000 ms, unless onDestroy cancels
            // it first.
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onInstallTimeout();
                }
            }, 10000L);
        }
    }

    private void onInstallTimeout() {
        Activity activity = getActivity();
        // getActivity is null once the fragment is detached. Otherwise the work moves to the UI
        // thread, because dismissing and showing a toast need it; the failure is reported only on
        // box devices.
        if (activity != null && activity.getResources().getBoolean(R.bool.isBox)) {
            activity.runOnUiThread(() -> showInstallFailure(activity));
        }
    }

    private void showInstallFailure(Activity activity) {
        dismissAllowingStateLoss();
        Toast.makeText(activity, "安装失败！", Toast.LENGTH_SHORT).show();
    }

    public void setDownloadPath(String path) {
        downloadPath = path;
    }

    /**
     * Before onCreateView the adapter is null and updates are dropped. Inside the adapter they
     * reach the screen only once page 1 has been bound.
     */
    public void updateDownloadProgress(int progress) {
        android.util.Log.v("UpdateDialog", "updateDownloadProgress: " + progress);
        if (adapter != null) {
            adapter.updateProgress(progress);
        }
    }

    /**
     * Success stores the path and moves to step 2. Failure marks the wave view as not finished and
     * relabels the right button. It also tags the button "failed", so the next right click retries
     * instead of sending the download to the background.
     */
    public void onDownloadFinished(boolean success, String path) {
        android.util.Log.v("UpdateDialog", "onDownloadFinish: " + success);
        if (success) {
            downloadPath = path;
            step = 2;
            // Before the view exists, onCreateView opens at this step.
            if (pager != null) {
                pager.setCurrentItem(step, true);
                updateStepUi(step);
            }
        } else if (adapter != null) {
            adapter.setDownloadFinished(false);
            rightButton.setText("重试");
            rightButton.setTag("failed");
        }
    }

    /**
     * Content is ";"-separated entries of the form "type:jsonFile:apkFile:md5", e.g.
     * "1:v.json:v.apk:abc". type must parse above 0, and both names must be non-empty. split drops
     * trailing empty parts, so an entry with an empty md5 has 3 parts and is skipped. A later
     * entry of the same stability overwrites an earlier one. With no usable entry the dialog
     * closes, except at step 1, which may open without version content.
     */
    private void loadVersionFile() {
        String[] items = versionFileContent.split(";");
        for (String item : items) {
            String[] detail = item.split(":");
            if (detail.length != 4) {
                Log.error("UpdateDialog", "loadVersionFile 1: " + item);
                continue;
            }
            // Text that is not a number parses to -1, so an entry such as "x:v.json:v.apk:abc" is
            // skipped the same way as type 0.
            int type = NumberUtils.parseIntOrDefault(detail[0], -1);
            if (type <= 0) {
                Log.error("UpdateDialog", "loadVersionFile 2: " + item);
                continue;
            }
            if (TextUtils.isEmpty(detail[1]) || TextUtils.isEmpty(detail[2])) {
                Log.error("UpdateDialog", "loadVersionFile 3: " + item);
                continue;
            }
            // The JSON file name is resolved inside the app's external downloads directory, and a
            // file that fails to read gives null and is skipped.
            File downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(downloadDir, detail[1]);
            VersionDescription version = CommonUtils.readJsonFile(file, VersionDescription.class);
            if (version == null) {
                Log.error("UpdateDialog", "parseFileToJson: error");
                continue;
            }
            // These three fields come from the entry, not from the JSON, and overwrite whatever
            // the JSON held.
            version.fileType = type;
            version.fileName = detail[2];
            version.md5 = detail[3];
            android.util.Log.v("UpdateDialog", "loadVersionFile: " + version.stable + " " + version.versionName);
            if (version.stable) {
                versions[0] = version;
            } else {
                versions[1] = version;
            }
        }
        if (step != 1 && versions[0] == null && versions[1] == null) {
            dismissAllowingStateLoss();
        }
    }

}
