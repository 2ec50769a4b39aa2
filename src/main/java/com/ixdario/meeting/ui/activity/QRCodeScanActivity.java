package com.ixdario.meeting.ui.activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR code scanner MainActivity and AddFriendActivity start through IntentIntegrator.
 */
public class QRCodeScanActivity extends CaptureActivity {
}
