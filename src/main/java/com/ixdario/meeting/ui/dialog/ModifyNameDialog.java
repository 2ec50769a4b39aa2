/*
 * Shows a dialog where the user edits a name, next to a QR code built from the agent's tox ID and
 * the hint passed in. The hint comes in through the arguments bundle and is read in onCreate,
 * before onCreateView puts it into the text field. When the QR image view is about to draw for the
 * first time, its measured size is taken and the QR bitmap is built on a background thread. The
 * handler then posts the bitmap back to the main thread. Saving passes non-empty text to the
 * listener and closes the dialog, and closing drops any bitmap post still pending.
 */
package com.ixdario.meeting.ui.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.alibaba.fastjson.JSON;
import com.ixdario.common.utils.Device;
import com.ixdario.common.utils.ImageUtils;
import com.ixdario.common.utils.MaxLengthInputFilter;
import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.QRContent;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

public class ModifyNameDialog extends DialogFragment implements ViewTreeObserver.OnPreDrawListener {

    /**
     * Optional callback; when it is null, saving only closes the dialog.
     */
    private OnSaveNameListener listener;

    private boolean fullScreen = false;
    private EditText nameInput;
    private ImageView qrImageView;

    /**
     * Uses the looper of the thread that creates the dialog, and showQrCode depends on that being
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private String hint;

    public static ModifyNameDialog newInstance(String hint, boolean fullScreen) {
        ModifyNameDialog dialog = new ModifyNameDialog();
        dialog.fullScreen = fullScreen;

        Bundle bundle = new Bundle();
        bundle.putString("HINT", hint);

        dialog.setArguments(bundle);
        return dialog;
    }

    public void setListener(OnSaveNameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            hint = bundle.getString("HINT");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only full-screen dialogs that have a window get the immersive handling; the rest keep
        // the default window.
        if (!fullScreen || getDialog() == null || getDialog().getWindow() == null) {
            return;
        }

        Window window = getDialog().getWindow();
        // Keep the window unfocusable until the dialog is shown
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // The window stays not focusable until it is shown, and only then is the flag cleared and
        // the system bars hidden.
        getDialog().setOnShowListener(dialog -> applyFullScreen(window, dialog));
    }

    /**
     * Clears FLAG_NOT_FOCUSABLE first so the window can take key focus again, then hides the
     * status and navigation bars with window and decor-view flags; the dialog argument is not
     * used.
     */
    private static void applyFullScreen(Window window, DialogInterface dialog) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requestWindowFeature has to run before the dialog's content is set, so it comes before
        // inflation here.
        if (getDialog() != null) {
            getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
            if (getDialog().getWindow() != null) {
                getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        View root = inflater.inflate(R.layout.dialog_modify_name, container);
        nameInput = root.findViewById(R.id.et_input_name);
        // The fallback goes in as text, not as a hint, so onSaveClicked reads it unchanged unless
        // the user edits it.
        String showText = TextUtils.isEmpty(hint) ? "请输入你的名字" : hint;

        nameInput.setText(showText);
        nameInput.setFilters(new InputFilter[]{new MaxLengthInputFilter(8)});

        qrImageView = root.findViewById(R.id.iv_qr_code);
        // Pre-draw is the first point where layout has sized the image view, so the QR can be
        // drawn at its exact pixel size.
        qrImageView.getViewTreeObserver().addOnPreDrawListener(this);

        root.findViewById(R.id.btn_save).setOnClickListener(this::onSaveClicked);
        return root;
    }

    @Override
    public boolean onPreDraw() {
        int width = qrImageView.getWidth();
        int height = qrImageView.getHeight();

        // Removing the listener on the first call makes the QR get built once rather than on every
        // frame; returning true lets this frame draw.
        qrImageView.getViewTreeObserver().removeOnPreDrawListener(this);
        new Thread(() -> generateQrCode(width, height), "generate QR").start();

        return true;
    }

    /**
     * Runs on the worker thread. Type is 0 on Rockchip devices and 1 otherwise, and address is
     * left empty. The payload is "tox:" followed by the JSON of the content. If the bitmap is
     * null, the error is logged and the image view stays empty.
     */
    private void generateQrCode(int width, int height) {
        QRContent content = new QRContent();
        content.toxID = AgentHolder.getAgent().getToxID();
        content.name = hint;
        content.type = Device.getInstance().isRockchipDevice() ? 0 : 1;
        content.address = "";

        String json = "tox:" + JSON.toJSONString(content);
        Log.debug("ModifyNameDialog", "QR code content:%s", json);

        Bitmap bitmap = ImageUtils.createQrCode(json,
                width,
                height);
        if (bitmap == null) {
            Log.error("ModifyNameDialog", "generateQRCode error");
            return;
        }
        // Posting through the handler moves setImageBitmap onto the UI thread, and onDismiss can
        // still cancel it.
        handler.post(() -> showQrCode(bitmap));
    }

    private void showQrCode(Bitmap bitmap) {
        qrImageView.setImageBitmap(bitmap);
    }

    /**
     * Empty text shows a toast, puts focus back on the field and keeps the dialog open. Otherwise
     * the listener gets the name before the dialog closes. dismissAllowingStateLoss lets it close
     * even after the host has saved its state.
     */
    private void onSaveClicked(View view) {
        String name = nameInput.getText().toString();
        if (TextUtils.isEmpty(name)) {
            Toast.makeText(view.getContext(), "请输入你的名字", Toast.LENGTH_SHORT).show();
            nameInput.requestFocus();
            return;
        }

        if (listener != null) {
            listener.onSaveName(name);
        }

        dismissAllowingStateLoss();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Removes a queued showQrCode so it does not run after the dialog is gone.
        handler.removeCallbacksAndMessages(null);
    }

    public interface OnSaveNameListener {
        void onSaveName(String name);
    }
}
