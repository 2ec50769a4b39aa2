/*
 * Shows the app's settings screen: it reads saved values from AppConfig into the bound views in
 * onCreate, then writes changes back to AppConfig and the agent. The box-only toggles and the
 * spinner save as soon as they change. The jitter buffer and neighbour address are applied in
 * onBackPressed, and call media type, IPv6 and HEVC in onDestroy, which then calls saveConfig.
 * Text edits go through InputTextActivity, and the request codes used in onClick match those
 * checked in onActivityResult. The QR code is built on a worker thread once the image view has a
 * size, and update checks report through a listener that lives from onCreate to onDestroy.
 */
package com.ixdario.meeting.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.ixdario.common.activity.InputTextActivity;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.dialog.LoadingDialog;
import com.ixdario.common.update.UpdateCallback;
import com.ixdario.common.update.UpdateManager;
import com.ixdario.common.update.VersionDescription;
import com.ixdario.common.utils.AppConfig;
import com.ixdario.common.utils.Device;
import com.ixdario.common.utils.ImageUtils;
import com.ixdario.media.BaseCodec;
import com.ixdario.media.MediaMime;
import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.QRContent;
import com.ixdario.meeting.widget.QrCodeDialog;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.ixdario.utils.NumberUtils;

import java.io.File;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements ViewTreeObserver.OnPreDrawListener {

    @BindView(R.id.cb_show_debug)
    CheckBox mShowDebug;
    @BindView(R.id.sp_video_size)
    Spinner mSizeView;
    @BindView(R.id.et_jitter_buffer)
    EditText mInputJitter;
    @BindView(R.id.cb_auto_answer)
    CheckBox mIsAutoAnswer;
    @BindView(R.id.cb_surface_round)
    CheckBox mEnableSurfaceRound;
    @BindView(R.id.cb_enable_ipv6)
    CheckBox mEnableIPv6;
    @BindView(R.id.cb_enable_hevc)
    CheckBox mEnableH265;
    @BindView(R.id.cb_enable_wfd)
    CheckBox mEnableWFD;
    @BindView(R.id.cb_enable_light)
    CheckBox mLightEnable;
    @BindView(R.id.cb_network_camera)
    CheckBox mNetCamera;
    @BindView(R.id.cb_audio_recognize)
    CheckBox mAudioRecognize;
    @BindView(R.id.tv_neighbor_ip)
    TextView mTvNeighborAddress;

    @BindView(R.id.layout_media_type)
    LinearLayout layoutMediaType;
    @BindView(R.id.tv_media_type)
    TextView tvMediaType;
    @BindView(R.id.cb_call_audio)
    CheckBox mCallAudio;
    @BindView(R.id.cb_call_video)
    CheckBox mCallVideo;
    @BindView(R.id.iv_qr_code)
    ImageView mIvQRCode;
    @BindView(R.id.tv_build_time)
    TextView mTvBuildTime;
    @BindView(R.id.tv_name)
    TextView mUserName;
    @BindView(R.id.tv_tox_id)
    TextView mTvToxID;
    @BindView(R.id.tv_version_name)
    TextView mTvVersionName;
    @BindView(R.id.tv_stream_version)
    TextView mTvStreamVersion;
    @BindView(R.id.tv_dht_version)
    TextView mTvDHTVersion;
    @BindView(R.id.tv_quic_version)
    TextView mTvQUICVersion;
    @BindView(R.id.tv_tox_signature)
    TextView mTvSignature;
    @BindView(R.id.tv_maintain_version)
    TextView mTvMaintainVersion;
    @BindView(R.id.iv_new_version)
    ImageView ivNewVersion;

    /**
     * Entries from the video_size array resource, each in a form Size.parseSize accepts; spinner
     * positions index straight into this array.
     */
    private String[] videoSizes;

    /**
     * Written on the QR worker thread and read on the UI thread in showQrImage, which is only
     * posted after the bitmap exists.
     */
    private Bitmap qrBitmap;
    private String toxId;
    private String signature;
    private String alias;
    /**
     * Remains null until generateQrCode runs, so showQrCodeDialog does nothing until the QR
     * content has been built.
     */
    private String qrContent;
    private String neighborAddress;

    /**
     * UpdateManager may call onResult on any thread, so the view and dialog work is posted to the
     * UI thread. A type of 0 is treated as a completed check and any other value as an error.
     */
    private final UpdateCallback updateCallback = new UpdateCallback() {
        @Override
        public void onResult(int type, boolean hasNewVersion, String filePath) {
            runOnUiThread(() -> updateVersionState(hasNewVersion, type));
        }

        private void updateVersionState(boolean hasNewVersion, int type) {
            ivNewVersion.setVisibility(hasNewVersion ? View.VISIBLE : View.GONE);
            // The key must match the one used with createAndShow when the check started.
            disposableManager.dismissDialog("update-checking");
            // The "up to date" toast appears only when the check succeeded and found nothing
            // newer; an error shows its message instead.
            if (type != 0) {
                showToast("检查版本错误：" + UpdateManager.getErrorMessage(type));
            } else {
                if (!hasNewVersion) {
                    showToast("当前已是最新版本！");
                }
            }
        }
    };

    private LoadingDialog updateDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        // Removed again in onDestroy so that the manager does not keep calling into a finished
        // activity.
        UpdateManager.getInstance().addListener(updateCallback);
        // onPreDraw runs once the view is laid out, which is the first point where the QR image
        // view's real width and height are known.
        mIvQRCode.getViewTreeObserver().addOnPreDrawListener(this);
        videoSizes = getResources().getStringArray(R.array.video_size);

        // Each selection parses the chosen entry and saves it right away, so the video size does
        // not wait for onDestroy.
        mSizeView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Size size = Size.parseSize(videoSizes[position]);
                AppConfig.getInstance().setVideoSize(size);
                AppConfig.getInstance().saveConfig("set video size");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // init values
        Size size = AppConfig.getInstance().videoSize;
        // Finds the index of the saved size by comparing parsed Size values rather than strings.
        // For example, a saved 1280x720 selects whichever entry parses to that size.
        int i = 0;
        for (; i < videoSizes.length; i++) {
            if (size.equals(Size.parseSize(videoSizes[i]))) {
                break;
            }
        }
        mSizeView.setSelection(i);

        // Rockchip devices get the auto-answer, network camera, Wi-Fi display, audio recognition
        // and light toggles. Other devices hide these and show the neighbour address row instead.
        boolean isBox = Device.getInstance().isRockchipDevice();

        if (isBox) {
            boolean isAudioRecognize = AppConfig.getInstance().isAudioRecognize();
            mAudioRecognize.setChecked(isAudioRecognize);
            // These box-only listeners are attached after setChecked, so restoring the saved state
            // does not trigger a write back to AppConfig.
            mAudioRecognize.setOnCheckedChangeListener((compoundButton, b) -> saveAudioRecognize(compoundButton, b));

            boolean isNetCamera = AppConfig.getInstance().isUseNetCamera();
            mNetCamera.setChecked(isNetCamera);
            mNetCamera.setOnCheckedChangeListener((compoundButton, b) -> saveNetCamera(compoundButton, b));

            boolean wfdEnable = AppConfig.getInstance().isWfdEnabled();
            mEnableWFD.setChecked(wfdEnable);
            mEnableWFD.setOnCheckedChangeListener((buttonView, isChecked) -> saveWifiDisplay(buttonView, isChecked));

            mEnableSurfaceRound.setVisibility(View.GONE);

            boolean autoAnswer = AppConfig.getInstance().isAutoAnswer();
            mIsAutoAnswer.setChecked(autoAnswer);
            mIsAutoAnswer.setOnCheckedChangeListener((compoundButton, b) -> saveAutoAnswer(compoundButton, b));

            boolean isLightEnable = AppConfig.getInstance().isLightEnabled();
            mLightEnable.setVisibility(View.VISIBLE);
            mLightEnable.setChecked(isLightEnable);
            mLightEnable.setOnCheckedChangeListener((compoundButton, b) -> saveLightEnable(compoundButton, b));
        } else {
            mEnableWFD.setVisibility(View.GONE);
            mNetCamera.setVisibility(View.GONE);
            mAudioRecognize.setVisibility(View.GONE);
            mIsAutoAnswer.setVisibility(View.GONE);
            mEnableSurfaceRound.setVisibility(View.GONE);

            mTvNeighborAddress.setVisibility(View.VISIBLE);
        }

        int mediaType = AppConfig.getInstance().getCallMediaType();
        // Bit 1 drives the audio checkbox and bit 2 the video checkbox. A stored 3 checks both,
        // and a stored 2 checks only video.
        mCallAudio.setChecked((mediaType & 1) != 0);
        mCallVideo.setChecked((mediaType & 2) != 0);

        boolean showDebug = AppConfig.getInstance().isEnableDebug();
        mShowDebug.setChecked(showDebug);
        mShowDebug.setOnCheckedChangeListener((buttonView, isChecked) -> saveShowDebug(buttonView, isChecked));

        // The IPv6 listener is only attached while the checkbox is visible; onDestroy reads its
        // checked state either way.
        if (mEnableIPv6.getVisibility() == View.VISIBLE) {
            boolean enableIPv6 = AppConfig.getInstance().isEnableIpv6();
            mEnableIPv6.setChecked(enableIPv6);
            mEnableIPv6.setOnCheckedChangeListener((buttonView, isChecked) -> saveIPv6(buttonView, isChecked));
        }

        boolean supportHEVC = BaseCodec.isCodecSupported(MediaMime.MEDIA_H265.mime, false);
        Log.debug("SettingActivity", "onCreate: supportHEVC = " + supportHEVC);
        // The H.265 option appears only when the codec check passes on a Rockchip device;
        // otherwise it is hidden and its listener is never attached.
        if (supportHEVC && Device.getInstance().isRockchipDevice()) {
            mEnableH265.setVisibility(View.VISIBLE);
            boolean enableHevc = AppConfig.getInstance().isEnableHevc();
            mEnableH265.setChecked(enableHevc);
            mEnableH265.setOnCheckedChangeListener((buttonView, isChecked) -> saveH265(buttonView, isChecked));
        } else {
            mEnableH265.setVisibility(View.GONE);
        }

        neighborAddress = AppConfig.getInstance().getNeighborAddress();
        mTvNeighborAddress.setText("邻居节点：" + neighborAddress);

        int jitter = AppConfig.getInstance().getJitterBuffer();
        mInputJitter.setText(String.valueOf(jitter));

        alias = AgentHolder.getAgent().getAlias();
        if (!TextUtils.isEmpty(alias)) {
            mUserName.setText("名       字：" + alias);
        }
        toxId = AgentHolder.getAgent().getToxID();

        long currentVersion = CommonUtils.getVersionCode(this);
        // Compares the installed version code against update descriptions already sitting in the
        // downloads folder, so the badge can show before any new check runs.
        ivNewVersion.setVisibility(hasNewVersion(currentVersion) ? View.VISIBLE : View.GONE);

        initVersionInfo();

        TextView tvCompany = findViewById(R.id.tv_company_name);
        // The HTML anchor, combined with LinkMovementMethod below, turns the company name into a
        // tappable link.
        tvCompany.setText(Html.fromHtml(String.format(Locale.CHINA, "<a href=\"%s\">%s</a>", "https://www.vendor.example", getString(R.string.company_name)), Html.FROM_HTML_MODE_LEGACY));
        tvCompany.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Each save helper below sets one flag on AppConfig as the toggle changes, and none of them
     * calls saveConfig. The save in onDestroy comes after all of them.
     */
    private static void saveWifiDisplay(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setWfdEnabled(isChecked);
    }

    private static void saveNetCamera(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setNetCamera(isChecked);
    }

    private static void saveAudioRecognize(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setAudioRecognize(isChecked);
    }

    private static void saveAutoAnswer(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setAutoAnswer(isChecked);
    }

    private static void saveLightEnable(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setLightEnabled(isChecked);
    }

    private static void saveShowDebug(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setShowDebug(isChecked);
    }

    private static void saveIPv6(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setEnableIpv6(isChecked);
    }

    private static void saveH265(CompoundButton compoundButton, boolean isChecked) {
        AppConfig.getInstance().setEnableHevc(isChecked);
    }

    /**
     * Returns true if any downloaded description file has a versionCode above currentVersion. For
     * example, with installed code 12, a matching file holding versionCode 13 gives true.
     */
    private boolean hasNewVersion(long currentVersion) {
        File root = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // getExternalFilesDir returns null when external storage is unavailable, and that case
        // counts as no new version.
        if (root == null) return false;

        // The isBox resource picks the file prefix, so box builds never match phone update files
        // and phone builds never match box files.
        boolean isBox = getBooleanCompat(R.bool.isBox);
        String label = isBox ? "Box_V" : "Phone_V";
        File[] versionFiles = root.listFiles((dir, name) -> matchesVersionFile(label, dir, name));
        if (versionFiles == null || versionFiles.length == 0) {
            return false;
        }

        for (File file : versionFiles) {
            // Files that fail to parse come back as null and are skipped, so a single bad file
            // does not hide a valid newer one.
            VersionDescription description = CommonUtils.readJsonFile(file, VersionDescription.class);
            if (description != null && description.versionCode > currentVersion) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by name only: the file must start with the build's label and end in ".txt".
     */
    private static boolean matchesVersionFile(String label, File dir, String name) {
        return name.startsWith(label) && name.endsWith(".txt");
    }

    private void initVersionInfo() {
        String version = CommonUtils.getVersionName(this);
        // Takes the date part of a "YYYY-MM-DD hh:mm" stamp and strips the hyphens, giving
        // "YYYYMMDD" for the version label.
        String build = "2021-11-04 17:52".substring(0, 10).replace("-", "");
        String appVersion = "  APP: DEMO-XH_Android-APP-" + version + "-" + build;
        mTvVersionName.setText(appVersion);

        // SDK versions come from device properties; the leading spaces in the formats below line
        // up the labels on screen.
        String dhtVersion = Device.getProperty("dht.sdk.version");
        String streamVersion = Device.getProperty("session.sdk.version");
        String quicVersion = Device.getProperty("quic.sdk.version");
        String maintainVersion = Device.getProperty("maintain.sdk.version");

        mTvDHTVersion.setText(String.format("  DHT: %s", dhtVersion));
        mTvStreamVersion.setText(String.format("    AV: %s", streamVersion));
        mTvQUICVersion.setText(String.format("QUIC: %s", quicVersion));
        mTvMaintainVersion.setText(String.format(" 运维: %s", maintainVersion));
    }

    @OnClick({R.id.tv_name, R.id.tv_tox_signature, R.id.rl_check_version, R.id.tv_neighbor_ip,
            R.id.tv_privacy_policy, R.id.tv_service_protocol, R.id.tv_feed_back})
    public void onClick(View view) {
        // One Intent is built up front and filled in by whichever text-input branch runs; the web
        // view branches create their own.
        Intent intent = new Intent(this, InputTextActivity.class);
        int id = view.getId();
        if (id == R.id.tv_name) {
            intent.putExtra("title", "设置别名");
            intent.putExtra("max", 8);
            intent.putExtra("text", alias);
            intent.putExtra("type", 6);
            // The request codes 292, 293 and 294 must match the ones checked in onActivityResult,
            // or the entered text is dropped.
            startActivityForResult(intent, 292);
        } else if (id == R.id.tv_tox_signature) {
            intent.putExtra("title", "个性签名");
            intent.putExtra("max", 128);
            intent.putExtra("text", signature);
            startActivityForResult(intent, 293);
        } else if (id == R.id.tv_neighbor_ip) {
            intent.putExtra("title", "邻居节点");
            intent.putExtra("max", 16);
            intent.putExtra("text", neighborAddress);
            intent.putExtra("type", 4);
            // A hint is supplied only when no address is set, because otherwise the current
            // address pre-fills the field.
            if (TextUtils.isEmpty(neighborAddress)) {
                intent.putExtra("hint", "请输入邻居节点IP");
            }
            startActivityForResult(intent, 294);
        } else if (id == R.id.rl_check_version) {
            LoadingDialog.LoadingDialogBuilder builder = new LoadingDialog.LoadingDialogBuilder(this, false, false);
            builder.setShowMessage(true).setMessage("正在检查版本…");
            // The "update-checking" key is what the update callback uses to dismiss this dialog
            // once a result arrives.
            updateDialog = (LoadingDialog) disposableManager.createAndShow("update-checking", builder);
            UpdateManager.getInstance().checkUpdate(true);
            // Returns early because the result comes back asynchronously through updateCallback.
            return;
        } else if (id == R.id.iv_qr_code) {
            showQrCodeDialog(view);
        } else if (id == R.id.tv_privacy_policy) {
            Intent webViewIntent = new Intent(this, WebViewActivity.class);
            webViewIntent.putExtra("URL", "https://www.vendor.example/teamfreemzsm");
            webViewIntent.putExtra("Title", "隐私政策");
            startActivity(webViewIntent);
        } else if (id == R.id.tv_service_protocol) {
            Intent webViewIntent = new Intent(this, WebViewActivity.class);
            webViewIntent.putExtra("URL", "https://www.vendor.example/teamfreefwxy");
            webViewIntent.putExtra("Title", "服务协议");
            startActivity(webViewIntent);
        } else if (id == R.id.tv_feed_back) {
            startActivity(new Intent(this, FeedbackActivity.class));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 292 && resultCode == RESULT_OK && data != null) {
            String dataString = data.getStringExtra("text");
            if (!TextUtils.isEmpty(dataString) && !dataString.equals(alias)) {
                // The alias and its label change only when the agent accepts the new name by
                // returning 0; on any other return, the old alias stays.
                if (AgentHolder.getAgent().setAlias(dataString) == 0) {
                    alias = dataString;
                    mUserName.setText("名       字：" + alias);
                }
            }
        } else if (requestCode == 293 && resultCode == RESULT_OK && data != null) {
            // The signature result is not applied
        } else if (requestCode == 294 && resultCode == RESULT_OK && data != null) {
            String dataString = data.getStringExtra("text");
            // A non-empty IPv4 address that differs from the current one replaces it. Empty input
            // clears it, and any other input leaves the old value unchanged. This only updates the
            // field and label; onBackPressed pushes the value to AppConfig and the agent.
            if (!TextUtils.isEmpty(dataString)
                    && CommonUtils.isIpv4(dataString)
                    && !dataString.equals(neighborAddress)) {
                neighborAddress = dataString;
                mTvNeighborAddress.setText("邻居节点：" + neighborAddress);
            } else if (TextUtils.isEmpty(dataString)) {
                neighborAddress = "";
                mTvNeighborAddress.setText("邻居节点：");
            }
        } else {
            // Only request codes that fall outside the three handled above reach the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showQrCodeDialog(View view) {
        if (TextUtils.isEmpty(qrContent)) return;
        QrCodeDialog.newInstance(qrContent).showNow(getSupportFragmentManager(), "image");
    }

    @Override
    protected void initViews() {
        // Box builds leave the toolbar untitled and without a back arrow.
        if (!getBooleanCompat(R.bool.isBox)) {
            toolbar.setTitle(R.string.setting);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Override
    public void onBackPressed() {
        // check input jitter
        String text = mInputJitter.getText().toString().trim();
        // The 300 passed here is used in place of text that cannot be parsed. The range check
        // below is inclusive: 100 and 1500 pass, while "50" or "1600" show a toast, move focus
        // back to the field and stay on the screen.
        int jitter = NumberUtils.parseIntOrDefault(text, 300);
        if (jitter < 100 || jitter > 1500) {
            showToast("无效输入");
            mInputJitter.requestFocus();
            return;
        }

        // Jitter and the neighbour address are applied both to AppConfig and to the running agent,
        // and this happens only when back is accepted.
        AppConfig.getInstance().setJitterBuffer(jitter);
        AgentHolder.getAgent().setJitterBuffer(jitter);
        AppConfig.getInstance().setNeighborAddress(neighborAddress);
        AgentHolder.getAgent().setNeighborAddress(neighborAddress);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Rebuilds the bit mask read in onCreate: audio and video checked gives 3, audio only
        // gives 1, and neither gives 0.
        int value = mCallAudio.isChecked() ? 1 : 0;
        value |= (mCallVideo.isChecked() ? 2 : 0);
        Log.debug("SettingActivity", "onDestroy: " + value);
        AppConfig.getInstance().setCallMediaType(value);
        AppConfig.getInstance().setEnableIpv6(mEnableIPv6.isChecked());
        AppConfig.getInstance().setEnableHevc(mEnableH265.isChecked());
        // A single saveConfig call persists the values set here together with the toggles written
        // earlier by the save helpers.
        AppConfig.getInstance().saveConfig("user setting");
        UpdateManager.getInstance().removeListener(updateCallback);
    }

    @Override
    public boolean onPreDraw() {
        int width = mIvQRCode.getWidth();
        int height = mIvQRCode.getHeight();
        // The size is known now, so the listener is only needed once
        mIvQRCode.getViewTreeObserver().removeOnPreDrawListener(this);
        // QR encoding runs off the UI thread. Returning true lets the current frame draw while the
        // image is still empty.
        new Thread(() -> generateQrCode(width, height), "generate QR").start();
        return true;
    }

    private void generateQrCode(int width, int height) {
        QRContent content = new QRContent();
        content.toxID = toxId;
        content.name = alias;
        // A Rockchip device marks itself as type 0 and any other device as type 1; the address
        // field is always left empty.
        content.type = Device.getInstance().isRockchipDevice() ? 0 : 1;
        content.address = "";
        // The payload is "tox:" followed by the JSON of content, and the same string is shown by
        // the QR dialog.
        qrContent = "tox:" + JSON.toJSONString(content);
        Log.debug("SettingActivity", "QR code content:%s", qrContent);
        qrBitmap = ImageUtils.createQrCode(qrContent, width, height);
        // If bitmap creation fails, the error is logged and the image view stays blank, but
        // qrContent has already been set, so the dialog can still show.
        if (qrBitmap == null) {
            Log.error("SettingActivity", "generateQRCode error");
            return;
        }
        runOnUiThread(this::showQrImage);
    }

    private void showQrImage() {
        mIvQRCode.setImageBitmap(qrBitmap);
    }
}
