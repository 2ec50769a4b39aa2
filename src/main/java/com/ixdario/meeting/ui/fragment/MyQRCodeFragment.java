/*
 * Shows the local agent's identity as a QR code and passes taps on the next button to a
 * ContactCallback. View creation registers a one-shot pre-draw listener on the image view. On the
 * first pre-draw, the view's size is read and a background thread builds the code content from the
 * agent's ID and alias. That thread renders a bitmap of the same size and posts it to the UI
 * thread for display, and onDestroyView recycles the bitmap.
 */
package com.ixdario.meeting.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSON;
import com.ixdario.common.base.BaseFragment;
import com.ixdario.common.utils.ImageUtils;
import com.ixdario.common.widget.RoundAngleImageView;
import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.QRContent;
import com.ixdario.meeting.ui.contact.ContactCallback;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.Log;

public class MyQRCodeFragment extends BaseFragment implements ViewTreeObserver.OnPreDrawListener {

    @BindView(R.id.raiv_my_code)
    RoundAngleImageView mIvQRCode;
    @BindView(R.id.btn_next)
    Button btnNext;

    private ContactCallback callback;

    /**
     * Uses an empty argument bundle; the callback is kept only in a field, set here.
     */
    public static MyQRCodeFragment newInstance(ContactCallback callback) {

        Bundle args = new Bundle();

        MyQRCodeFragment fragment = new MyQRCodeFragment();
        fragment.setCallback(callback);
        fragment.setArguments(args);
        return fragment;
    }

    public void setCallback(ContactCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The view's size is known only after layout, so generation waits for the first pre-draw;
        // the view must already be bound by super.onCreateView.
        mIvQRCode.getViewTreeObserver().addOnPreDrawListener(this);
        return rootView;
    }

    @OnClick(R.id.btn_next)
    public void onNext(View view) {
        // The callback must have been set through newInstance or setCallback.
        callback.onNext();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_qrcode;
    }

    /**
     * Written on the generator thread and read on the UI thread in showQRCode and onDestroyView.
     */
    private Bitmap qrCodeBitmap;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (qrCodeBitmap != null) {
            qrCodeBitmap.recycle();
        }
    }

    @Override
    public boolean onPreDraw() {
        // Sizes are final at pre-draw, so the bitmap matches the view's on-screen size.
        final int width = mIvQRCode.getWidth();
        final int height = mIvQRCode.getHeight();
        // Removing the listener makes generation run once instead of starting a thread every
        // frame.
        mIvQRCode.getViewTreeObserver().removeOnPreDrawListener(this);
        new Thread(() -> generateQRCode(width, height), "generate QR").start();
        return true;
    }

    private void generateQRCode(int width, int height) {
        QRContent qrContent = new QRContent();
        qrContent.toxID = AgentHolder.getAgent().getToxID();
        qrContent.name = AgentHolder.getAgent().getAlias();
        // type is 0 when the isBox resource, read at attach, is true and 1 otherwise.
        qrContent.type = boxMode ? 0 : 1;
        qrContent.address = "";
        // The content is the "tox:" prefix followed by the JSON of the four fields, with address
        // always empty.
        String content = "tox:" + JSON.toJSONString(qrContent);
        Log.debug("MyQRCodeFragment", "QR code content:%s", content);
        qrCodeBitmap = ImageUtils.createQrCode(content, width, height);
        if (qrCodeBitmap == null) {
            Log.error("MyQRCodeFragment", "generateQRCode error");
            return;
        }
        // If the fragment was detached while the bitmap was built, it is kept but not shown.
        if (getActivity() != null) {
            getActivity().runOnUiThread(this::showQRCode);
        }
    }

    private void showQRCode() {
        // After onDestroyView the image is unbound and the bitmap may be recycled.
        if (mIvQRCode != null && !qrCodeBitmap.isRecycled()) {
            mIvQRCode.setImageBitmap(qrCodeBitmap);
        }
    }
}
