/*
 * Lets the user set the local agent's display name in a step-by-step flow driven by a
 * ContactCallback. View creation fills the input with the current alias, caps its length and picks
 * an icon by box mode. The done button trims and saves the name through the agent, and the
 * previous button steps back. Once camera and storage permissions are granted, openAlbum launches
 * an image picker with crop and compression, and onActivityResult loads the chosen file into the
 * round icon. Clicking the icon itself only shows a not-supported toast.
 */
package com.ixdario.meeting.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.OnClick;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ixdario.common.utils.GlideImageEngine;
import com.ixdario.common.base.BaseFragment;
import com.ixdario.common.utils.MaxLengthInputFilter;
import com.ixdario.meeting.R;
import com.ixdario.meeting.ui.contact.ContactCallback;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.EasyPermissions;

public class NameSettingFragment extends BaseFragment implements EasyPermissions.PermissionCallbacks {

    @BindView(R.id.et_name_input)
    EditText inputName;
    @BindView(R.id.iv_my_icon)
    ImageView userIcon;
    @BindView(R.id.btn_previous)
    Button btnPrevious;
    @BindView(R.id.btn_set_done)
    Button btnDone;

    private ContactCallback callback;

    /**
     * Alias read at view creation; saveName compares the trimmed input with it to skip an
     * unchanged save.
     */
    private String originalName;
    /**
     * Stored apart from the button, so setPreviousVisible works before the view exists and
     * onCreateView reapplies it.
     */
    private boolean previousVisible = false;
    /**
     * Path of the last picked image that passed the existence check in onActivityResult.
     */
    private String avatarPath;
    /**
     * Request codes that tell the picker result and the permission request apart from other
     * results.
     */
    private static final int RC_CHOOSE_AVATAR = 292;
    private static final int RC_CAMERA_AND_STORAGE = 293;

    public static NameSettingFragment newInstance(ContactCallback callback) {

        Bundle args = new Bundle();

        NameSettingFragment fragment = new NameSettingFragment();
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

        // Applies a visibility that was requested before the views were bound.
        setPreviousVisible(previousVisible);

        originalName = AgentHolder.getAgent().getAlias();
        if (!TextUtils.isEmpty(originalName)) {
            inputName.setText(originalName);
            // Puts the cursor after the prefilled text.
            inputName.setSelection(originalName.length());
        }

        // Replaces any filters from the layout with a single MaxLengthInputFilter of 8.
        inputName.setFilters(new InputFilter[] {new MaxLengthInputFilter(8)});
        userIcon.setImageResource(boxMode ? R.drawable.ic_box_icon_big:R.drawable.ic_mobile_icon_big);

        return rootView;
    }

    @OnClick({R.id.btn_previous, R.id.btn_set_done, R.id.iv_my_icon})
    public void onClick(View view) {
        if (view.getId() == R.id.btn_previous) {
            callback.onPrevious();
        } else if (view.getId() == R.id.btn_set_done) {
            saveName();
        } else if (view.getId() == R.id.iv_my_icon) {
            // Avatar clicks end here with a not-supported toast; the picker is reached only
            // through onPermissionsGranted.
            showToast("暂时不支持设置头像");
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_name_setting;
    }

    private void loadAvatar(String path) {
        // Glide needs a live context, so the load is skipped before attach or after detach.
        if (context == null) {
            return;
        }
        // Corners use the round_icon_radius dimension passed through dipToPx, and the image is
        // decoded at 200 by 200.
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(CommonUtils.dipToPx(context,
                        context.getResources().getDimension(R.dimen.round_icon_radius))))
                .override(200, 200);
        Glide.with(this)
                .load(path)
                .apply(options)
                .into(userIcon);
    }

    /**
     * The flag is always stored, and the button is updated only when it is bound.
     */
    public void setPreviousVisible(boolean visible) {
        previousVisible = visible;
        if (btnPrevious != null) {
            // GONE rather than INVISIBLE, so a hidden button takes no space in the layout.
            btnPrevious.setVisibility(previousVisible ? View.VISIBLE : View.GONE);
        }
    }

    private void saveName() {
        // Because of the trim, input of only spaces counts as empty.
        String name = inputName.getText().toString().trim();

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(getContext(), "请输入名称", Toast.LENGTH_SHORT).show();
            inputName.requestFocus();
            return;
        }

        // Example: with alias "Ann", input " Ann " trims to "Ann", so the flow completes without
        // calling setAlias.
        if (originalName.equals(name)) {
            callback.onComplete();
            return;
        }

        // A result of 0 is treated as success; any other code becomes a message through
        // getOperationError, which is shown and logged.
        int result = AgentHolder.getAgent().setAlias(name);
        if (result == 0) {
            // onComplete runs only while the fragment is attached.
            if (getActivity() != null) {
                callback.onComplete();
            }
        } else {
            String error = AgentHolder.getOperationError(result);
            Toast.makeText(getContext(), "设置名称错误:" + error, Toast.LENGTH_SHORT).show();
            Log.error("MobileNameFragment", "设置名称[%s]错误:%s", name, error);
        }
    }

    private void openAlbum() {
        if (context == null) {
            showToast("打开相册失败，Context is NULL");
            Log.error("MobileNameFragment", "openAlbum: 打开相册失败，Context is NULL");
            return;
        }

        // Uses the external cache as the base folder, or the app's external DCIM folder when the
        // cache is unavailable.
        File tempFile = context.getExternalCacheDir();
        if (tempFile == null) {
            tempFile = context.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        }

        File picFile = new File(tempFile, "avatars");
        String cameraPath;
        // Uses an avatars subfolder, creating it if needed; if that fails, it falls back to the
        // DCIM folder, and requireNonNull throws if that is unavailable too.
        if (picFile.exists() || picFile.mkdirs()) {
            cameraPath = picFile.getAbsolutePath();
        } else {
            cameraPath = Objects.requireNonNull(context.getExternalFilesDir(Environment.DIRECTORY_DCIM)).getAbsolutePath();
        }

        // Opens a single-image gallery with camera capture, a draggable 1:1 crop and compression
        // at quality 80; the result returns to onActivityResult under RC_CHOOSE_AVATAR.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .imageSpanCount(4)// 每行显示个数
                .selectionMode(PictureConfig.SINGLE)// 单选
                .previewImage(false)// 是否可预览图片
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .imageEngine(new GlideImageEngine(0.5f))// glide 加载图片大小
                .isGif(false)// 是否显示gif图片
                .openClickSound(false)// 是否开启点击声音
                .isCamera(true)// 开启拍照功能
                .enableCrop(true)// 是否裁剪
                .circleDimmedLayer(false)// 是否圆形裁剪
                .withAspectRatio(1, 1)
                .showCropFrame(true)// 是否显示裁剪边框
                .showCropGrid(true)// 是否显示裁剪矩阵网格
                .freeStyleCropEnabled(true)// 裁剪框是否可拖拽
                .isDragFrame(true)
                .compress(true)
                .cropCompressQuality(80)
                .minimumCompressSize(200)
                .setOutputCameraPath(cameraPath)// 自定义拍照保存路径
                .forResult(RC_CHOOSE_AVATAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Only a successful picker result that carries data is handled here; all others go to the
        // superclass.
        if (requestCode == RC_CHOOSE_AVATAR && resultCode == Activity.RESULT_OK && data != null) {
            List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
            if (selectList == null || selectList.isEmpty()) {
                return;
            }

            // Single selection mode means only the first item matters.
            LocalMedia localMedia = selectList.get(0);
            String path = null;
            // Prefers the compressed file, then the cropped one, then the original.
            if (localMedia.isCompressed()) {
                path = localMedia.getCompressPath();
            } else if (localMedia.isCut()) {
                path = localMedia.getCutPath();
            } else {
                path = localMedia.getPath();
            }

            // If the path is empty or the file is gone, an error toast is shown and neither
            // avatarPath nor the icon changes.
            if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
                Toast.makeText(getContext(), "错误，图片不存在", Toast.LENGTH_SHORT).show();
                return;
            }
            avatarPath = path;
            Log.debug("MobileNameFragment", "onActivityResult: path = %s", avatarPath);
            loadAvatar(path);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static final String[] REQUIRED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // EasyPermissions passes the granted subset; the album opens only if both camera and
        // storage reading are in it, and otherwise a toast is shown.
        if (requestCode == RC_CAMERA_AND_STORAGE) {
            if (perms.contains(Manifest.permission.CAMERA) && perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openAlbum();
            } else {
                Toast.makeText(getContext(), "设置头像需要摄像头权限或浏览相册", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Denials are only logged, as a JSON array of permission names.
        Log.warn("MobileNameFragment", "onPermissionsDenied: %s", JSONArray.toJSONString(perms));
    }
}
