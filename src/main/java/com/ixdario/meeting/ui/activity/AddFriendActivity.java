/*
 * Screen for sending a friend request by Tox ID, with the ID and name fields filled from a QR
 * payload. The payload comes either from the launching intent's "Content" extra or from the zxing
 * scanner opened by the toolbar scan item, and is parsed as JSON into QRContent in both cases. A
 * payload without a toxID closes the screen when it came from the intent, but only shows a toast
 * when it came from a scan. onAddFriend sends the entered ID and remark through the agent and
 * closes the screen only when the agent returns 0.
 */
package com.ixdario.meeting.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.QRContent;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

public class AddFriendActivity extends BaseActivity {
    @BindView(R.id.et_input_tox_id)
    EditText mInputToxID;

    @BindView(R.id.et_input_name)
    EditText mInputName;

    @BindView(R.id.et_input_remark)
    EditText mInputRemark;

    /**
     * Last parsed QR payload; stays null when parsing fails or nothing has been parsed yet.
     */
    private QRContent qrContent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_friend);

        Intent intent = getIntent();
        // With no "Content" extra the screen stays open with empty fields; only a payload that is
        // present but unusable closes it.
        if(intent != null) {
            String extra = intent.getStringExtra("Content");
            if(!TextUtils.isEmpty(extra)) {
                Log.debug("AddFriendActivity", "Scan result:%s", extra);
                try {
                    // A parse exception is only logged and leaves qrContent null, so the check
                    // below finishes the activity.
                    qrContent = JSON.parseObject(extra, QRContent.class);
                } catch (Exception e) {
                    Log.logException(e);
                }

                if(qrContent != null && !TextUtils.isEmpty(qrContent.toxID)) {
                    mInputName.setText(qrContent.name == null ? "" : qrContent.name);
                    mInputToxID.setText(qrContent.toxID);
                    // Puts the cursor after the last character of the filled-in ID.
                    mInputToxID.setSelection(qrContent.toxID.length());
                }else {
                    finish();
                }
            }
        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        toolbar.setTitle("添加好友");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.inflateMenu(R.menu.menu_add_friend);
    }

    @Override
    protected void initNavigation() {
        super.initNavigation();

        toolbar.setOnMenuItemClickListener(menuItem -> handleMenuItem(menuItem));
    }

    /**
     * Only the scan item does anything, and false is returned in every case, so the click is
     * reported as not consumed.
     */
    private boolean handleMenuItem(MenuItem menuItem) {
        if(menuItem.getItemId() == R.id.menu_item_scan) {
            startQrScan();
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 0x123 must match the request code given to the scanner in startQrScan.
        if(requestCode == 0x123) {
            if(resultCode == Activity.RESULT_OK) {
                // The request code was already checked above, so this only unpacks the scanner's
                // result intent.
                IntentResult result = IntentIntegrator.parseActivityResult(resultCode, data);
                String content = result.getContents();
                // Requires more than four characters, so a bare "tox:" is rejected;
                // "tox:{"toxID":"A"}" becomes "{"toxID":"A"}" once the prefix is stripped.
                if(!TextUtils.isEmpty(content) && content.length() > 4) {
                    Log.info("AddFriendActivity", "QRcode content:%s", content);
                    if(content.startsWith("tox:")) {// start with tox:
                        content = content.substring(4);
                    }
                    // Cleared first so a failed parse cannot leave the previous payload in place
                    // and refill the fields with it.
                    qrContent = null;
                    try {
                        qrContent = JSON.parseObject(content, QRContent.class);
                    } catch (Exception e) {
                        Log.logException(e);
                    }

                    if(qrContent != null && !TextUtils.isEmpty(qrContent.toxID)) {
                        mInputName.setText(qrContent.name == null ? "" : qrContent.name);
                        mInputToxID.setText(qrContent.toxID);
                        mInputToxID.setSelection(qrContent.toxID.length());
                    }else {
                        Toast.makeText(this, "无法识别二维码，请重试", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(this, "二维码识别失败，请重试", Toast.LENGTH_SHORT).show();
                }
            }
        }

        // Passed on for every request code, so results meant for other handlers still reach the
        // base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void startQrScan() {
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);

        intentIntegrator.setCaptureActivity(QRCodeScanActivity.class) // 设置自定义的activity是QRCodeScanActivity
                .setCameraId(0) // 设置摄像头
                .setOrientationLocked(true) // 设置是否固定方向
                .setBeepEnabled(true) // 扫描成功的时候是否有声音
                .setRequestCode(0x123) // 扫描的请求码
                .setDesiredBarcodeFormats(BarcodeFormat.QR_CODE.name())
                .initiateScan();
    }

    public void onAddFriend(View view) {
        // Trimmed, so an ID made only of spaces counts as empty and is refused.
        String id = mInputToxID.getText().toString().trim();
        String remark = mInputRemark.getText().toString().trim();

        if(TextUtils.isEmpty(id)) {
            Toast.makeText(this, "请输入好友的Tox ID", Toast.LENGTH_SHORT).show();
            mInputToxID.requestFocus();
            return;
        }

        // Only the ID and remark are sent; the second argument is always an empty string, not the
        // name field.
        int result = AgentHolder.getAgent().addFriend(id, "", remark);
        // Any non-zero result keeps the screen and its input open so the user can try again.
        if(result == 0) {
            finish();
        }else {
            Toast.makeText(this, "发送请求失败，请重试", Toast.LENGTH_SHORT).show();
        }
    }
}
