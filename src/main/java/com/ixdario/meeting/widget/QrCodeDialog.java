/*
 * A dialog fragment that shows a QR code for a string passed in its arguments under "qr_code".
 * onCreate dismisses the dialog when the arguments or the string are missing. onCreateView records
 * the screen width and hooks a pre-draw listener. On the first draw, that listener picks a square
 * size from the orientation, unhooks itself, and renders the code on a background thread, which
 * posts the bitmap back through the handler. onDismiss drops pending posts, and onDestroyView
 * recycles the bitmap.
 */
package com.ixdario.meeting.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.ixdario.common.utils.ImageUtils;
import com.ixdario.meeting.R;
import com.ixdario.utils.Log;
import com.ixdario.utils.CommonUtils;

/**
 * QrCode dialog
 */
public class QrCodeDialog extends DialogFragment implements ViewTreeObserver.OnPreDrawListener {
    private Context context;
    /**
     * Bound to the looper of the thread that builds the fragment, so posted work runs there.
     */
    private Handler handler = new Handler();
    private ImageView imageView;
    /**
     * Written on the "QRGenerator" thread and shown on the handler's thread.
     */
    private Bitmap qrBitmap;

    private String qrContent;

    public static QrCodeDialog newInstance(String qrContent) {
        QrCodeDialog fragment = new QrCodeDialog();
        Bundle args = new Bundle();
        args.putString("qr_code", qrContent);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // With no arguments there is nothing to encode, so the dialog closes right away.
        if (bundle == null) {
            dismissAllowingStateLoss();
            return;
        }
        qrContent = bundle.getString("qr_code");
        if (TextUtils.isEmpty(qrContent)) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_image_large, container);
        imageView = view.findViewById(R.id.iv_qr_code_large);
        imageView.getViewTreeObserver().addOnPreDrawListener(this);
        context = inflater.getContext();
        // The width in pixels of the default display; it is used only for the portrait size.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        screenWidth = metrics.widthPixels;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Frees the bitmap's pixels once the view that showed them is gone.
        if (qrBitmap != null) {
            qrBitmap.recycle();
        }
    }
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops a pending showQrCode so it does not reach the image view after dismissal.
        handler.removeCallbacksAndMessages(null);
    }
    private int screenWidth;

    @Override
    public boolean onPreDraw() {
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Portrait uses the screen width minus a margin on each side. For example, if
        // dipToPx(context, 20) returns 60, a 1080 px screen gives 960. Landscape uses a fixed 320
        // dp.
        final int size = isPortrait? screenWidth - CommonUtils.dipToPx(context, 20)*2: CommonUtils.dipToPx(context, 320);
        // Removed before starting the thread so the code is generated only once, not on every
        // draw.
        imageView.getViewTreeObserver().removeOnPreDrawListener(this);
        new Thread(() -> generateQrCode(size, size), "QRGenerator").start();
        return true;
    }

    private void generateQrCode(int width, int height) {
        // On failure the error is logged and the image view stays empty.
        qrBitmap = ImageUtils.createQrCode(qrContent, width, height);
        if (qrBitmap == null) {
            Log.error("ImageDialog", "generateQRCode error, %dx%d", width, height);
            return;
        }
        // Posted to the handler's thread, where the view may be updated.
        handler.post(this::showQrCode);
    }

    private void showQrCode() {
        imageView.setImageBitmap(qrBitmap);
    }

}
