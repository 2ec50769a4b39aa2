/*
 * Hosts the barcode scanner view and passes every lifecycle step, saved state, permission result
 * and key press to it or to its CaptureManager, which do the scanning and return the result.
 */
package com.ixdario.meeting.ui.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;

import com.ixdario.common.base.BaseActivity;
import com.ixdario.meeting.R;
import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * The QR code scanner MainActivity and AddFriendActivity start through IntentIntegrator. It is a
 * BaseActivity, so a dialog can be shown on it, and hosts the library's scanner view itself; the
 * CaptureManager hands the result back as IntentIntegrator expects it.
 */
public class QRCodeScanActivity extends BaseActivity {
    private DecoratedBarcodeView barcodeScannerView;
    private CaptureManager capture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scan);
        barcodeScannerView = findViewById(R.id.barcode_scanner);
        capture = new CaptureManager(this, barcodeScannerView);
        // Reads the scan options from the starting intent and restores any saved state before
        // decoding begins.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        // Starts a decode whose result the CaptureManager returns to the caller.
        capture.decode();
    }

    @Override
    protected boolean hasToolbar() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The scanner follows the activity: resumed here and paused in onPause, each after the
        // super call.
        capture.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        capture.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after BaseActivity handles it, so both see every permission result.
        capture.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets each key first; only keys it does not consume reach the activity.
        return barcodeScannerView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }
}
