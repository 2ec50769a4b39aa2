/*
 * Runs a two-step setup in the ll_fragment container, switching between a QR code fragment and a
 * name-setting fragment. Both are created once in onCreate with this activity as their
 * ContactCallback, and they drive the flow through onNext, onPrevious and onComplete. The
 * "isManual" extra chooses the first fragment and is passed, negated, to the name fragment's
 * setPreviousVisible. Each switch replaces the container's content with one of the stored
 * instances, and onComplete finishes the activity. Every transaction uses commitAllowingStateLoss,
 * so it does not throw after state is saved, though such a change may be lost when the activity is
 * restored.
 */
package com.ixdario.meeting.ui.activity;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixdario.common.base.BaseActivity;
import com.ixdario.meeting.R;
import com.ixdario.meeting.ui.contact.ContactCallback;
import com.ixdario.meeting.ui.fragment.MyQRCodeFragment;
import com.ixdario.meeting.ui.fragment.NameSettingFragment;
import com.ixdario.utils.Log;

public class InfoSettingActivity extends BaseActivity implements ContactCallback {
    private FragmentManager fragmentManager;
    private MyQRCodeFragment qrCodeFragment;
    private NameSettingFragment nameSettingFragment;
    /**
     * Stays false when the intent has no "isManual" extra.
     */
    private boolean manualMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_setting);

        if (getIntent() != null) {
            manualMode = getIntent().getBooleanExtra("isManual", false);
        }

        fragmentManager = getSupportFragmentManager();

        // The same two instances are reused by every later replace, so each step reuses its
        // fragment object.
        qrCodeFragment = MyQRCodeFragment.newInstance(this);
        nameSettingFragment = NameSettingFragment.newInstance(this);
        nameSettingFragment.setPreviousVisible(!manualMode);

        FragmentTransaction transaction = fragmentManager.beginTransaction();

        if (manualMode) {
            transaction.add(R.id.ll_fragment, nameSettingFragment, "MobileNameFragment");
        } else {
            transaction.add(R.id.ll_fragment, qrCodeFragment, "MyQRCodeFragment");
        }
        // Only the starting fragment is added here; later steps swap it with replace.
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected boolean isBoxMode() {
        return false;
    }

    @Override
    public void onPrevious() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Uses the same tag as onCreate, so the QR fragment keeps one tag however it was shown.
        transaction.replace(R.id.ll_fragment, qrCodeFragment, "MyQRCodeFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onNext() {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.ll_fragment, nameSettingFragment, "MobileNameFragment");
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onComplete() {
        Log.debug("InfoSettingActivity", "complete setting, finish activity");
        finish();
    }
}
