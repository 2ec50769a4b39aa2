/*
 * Collects feedback (a type from a radio group, a phone number, a text body and up to four
 * images), writes it as JSON to a private file and passes that file's path to the agent's feedback
 * call. selectedMedia backs a four-column grid through ImageAdapter and keeps a sentinel "add"
 * entry at its end while fewer than four images are chosen. Tapping the sentinel opens the picker,
 * after a storage permission check that onPermissionsGranted completes. onActivityResult appends
 * the picked images and removeImageAt deletes one. onSubmit writes the file and shows a loading
 * dialog, and after a random delay onUploadFinished closes the screen.
 */
package com.ixdario.meeting.ui.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.ixdario.common.utils.GlideImageEngine;
import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.dialog.LoadingDialog;
import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.FeedbackBean;
import com.ixdario.sdk.agent.AgentHolder;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import pub.devrel.easypermissions.EasyPermissions;

public class FeedbackActivity extends BaseActivity {
    /**
     * Sent with the picker request and matched in onActivityResult; other request codes go to the
     * base class.
     */
    private final static int REQUEST_CODE_CHOSE_IMAGE = 48;
    @BindView(R.id.grid_view)
    GridView gridView;
    @BindView(R.id.rg_feedback_type)
    RadioGroup feedbackType;
    @BindView(R.id.text_input_layout)
    TextInputLayout inputLayout;
    @BindView(R.id.input_phone)
    EditText inputPhone;

    private int imageSize;
    private ImageAdapter imageAdapter;
    /**
     * Holds the chosen images in display order, plus the sentinel while there is room, so it has
     * at most four entries.
     */
    private final ArrayList<LocalMedia> selectedMedia = new ArrayList<>();
    /**
     * Sentinel entry whose path is "add"; it is found by equals here and by that path in the
     * adapter and in onSubmit.
     */
    private final LocalMedia addItem = LocalMedia.parseLocalMedia("add", 0, 0);
    /**
     * Posts the delayed close after a submit; it is created with the activity, so its callbacks
     * run on that thread's looper.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_back);

        initGridView();

        gridView.setOnItemClickListener((parent, view, position, id) -> {
            onImageItemClick(parent, view, position, id);
        });
    }

    private void onImageItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocalMedia media = (LocalMedia) parent.getItemAtPosition(position);
        // The sentinel opens the picker, and any real image is shown in a one-image preview at
        // index 0.
        if (addItem.equals(media)) {
            // handle add item
            if (EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                openImagePicker();
            } else {
                // If the user grants the permission, onPermissionsGranted opens the picker.
                EasyPermissions.requestPermissions(this, "上传图片需要访问您的相册",
                        50,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        } else {
            List<LocalMedia> images = new ArrayList<>();
            images.add(media);
            PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).openExternalPreview(0, images);
        }
    }

    private void initGridView() {
        WindowManager manager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        manager.getDefaultDisplay().getMetrics(outMetrics);
        // Each cell width is the screen width minus 16dp of margin on each side, divided by four
        // with integer division: at 1080px wide and 3x density, (1080 - 96) / 4 = 246px.
        imageSize = (outMetrics.widthPixels - CommonUtils.dipToPx(this, 16.0F) * 2) / 4;

        // The cast assumes the grid's parent is a LinearLayout; the grid is set to one cell's
        // height, which holds a single row of four.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        layoutParams.height = imageSize;
        gridView.setLayoutParams(layoutParams);

        // The list starts with only the sentinel, so the grid first shows a single add tile.
        selectedMedia.add(addItem);
        imageAdapter = new ImageAdapter(this);
        gridView.setNumColumns(4);
        gridView.setAdapter(imageAdapter);
    }

    public void openImagePicker() {
        // maxSelectNum counts the sentinel as a free slot: with two images plus the sentinel the
        // size is 3, so 4 - 3 + 1 = 2 more images may be picked.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())// 图片
                .maxSelectNum(4 - selectedMedia.size() + 1)// 最大图片选择数量 int
                .minSelectNum(1)// 最小选择数量 int
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(2)// 多选
                .previewImage(true)// 是否可预览图片 true or false
                .previewVideo(false)// 是否可预览视频 true or false
                .enablePreviewAudio(false) // 是否可播放音频 true or false
                .isCamera(false)// 是否显示拍照按钮 true or false
                .isZoomAnim(true)// 图片列表点击 缩放效果
                .imageEngine(new GlideImageEngine(0.5f))// glide 加载图片大小
                .enableCrop(false)// 是否裁剪 true or false
                .compress(false)// 是否压缩 true or false
                .openClickSound(false)// 是否开启点击声音 true or false
                .forResult(REQUEST_CODE_CHOSE_IMAGE);//结果回调onActivityResult code
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOSE_IMAGE && resultCode == RESULT_OK && data != null){
            List<LocalMedia> list = PictureSelector.obtainMultipleResult(data);
            // The picker is opened only from the sentinel, so the last entry is the sentinel; it
            // is removed first so that new images go before it.
            if (list != null && !list.isEmpty()){
                // 图片选择结果回调
                selectedMedia.remove(selectedMedia.size() - 1); // remove '+' shortcut
                // Images with an empty path, or a path that is not an existing regular file, are
                // skipped.
                for (LocalMedia media: list) {
                    String path = media.getPath();
                    if (!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists() && file.isFile()) {
                            selectedMedia.add(media);
                        }
                    }
                }

                // The sentinel comes back only while there is room, so four images leave no add
                // tile.
                if (selectedMedia.size() < 4) { // add '+' in the end of collection
                    selectedMedia.add(addItem);
                }

                imageAdapter.notifyDataSetChanged();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        super.onPermissionsGranted(requestCode, perms);
        if (perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            openImagePicker();
        }
    }

    private void removeImageAt(int position) {
        // A position past the end is ignored, and the sentinel itself cannot be deleted.
        if (position > selectedMedia.size() - 1) return;

        LocalMedia localMedia = selectedMedia.get(position);
        if (addItem.equals(localMedia)) return;

        boolean shouldAppendAddItem = false;
        // Four entries with no sentinel means the list is full; after one removal a slot opens, so
        // the sentinel is appended: [a,b,c,d] minus b gives [a,c,d,add], while [a,b,c,add] minus b
        // gives [a,c,add].
        if (selectedMedia.size() == 4) {
            LocalMedia item = selectedMedia.get(3);
            shouldAppendAddItem = !addItem.equals(item);
        }
        selectedMedia.remove(position);
        if (shouldAppendAddItem) {
            selectedMedia.add(addItem);
        }

        imageAdapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        // The toolbar icon and title are set only when the isBox resource is false.
        if (!getBooleanCompat(R.bool.isBox)) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
            toolbar.setTitle("意见反馈");
        }
    }

    /**
     * The View parameter matches a click handler's signature; submission stops early with a toast
     * when the content is empty.
     */
    public void onSubmit(View view) {
        FeedbackBean feedbackBean = new FeedbackBean();
        // The id is the current time in milliseconds as a string.
        feedbackBean.id = System.currentTimeMillis()+"";
        feedbackBean.userID = AgentHolder.getAgent().getToxID();
        feedbackBean.manufacturer = Build.MANUFACTURER;
        feedbackBean.model = Build.MODEL;
        feedbackBean.phone = inputPhone.getText().toString().trim();
        // With no radio button checked the id is -1, findViewById returns null and type is left
        // unset.
        RadioButton radioButton = findViewById(feedbackType.getCheckedRadioButtonId());
        if (radioButton != null) {
            feedbackBean.type = radioButton.getText().toString().trim();
        }

        String content = "";
        EditText editText = inputLayout.getEditText();
        if (editText != null) {
            content = editText.getText().toString().trim();
        }

        if (TextUtils.isEmpty(content)) {
            showToast("请输入要反馈内容");
            return;
        }
        feedbackBean.content = content;

        // The sentinel is recognized by its "add" path and is not sent as an image.
        for (LocalMedia media:selectedMedia) {
            String path = media.getPath();
            if (!"add".equals(path)) {
                feedbackBean.images.add(path);
            }
        }

        // The 14-digit timestamp uses a fixed GMT+8 zone and serves both as the file name suffix
        // and the time field.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
        format.setTimeZone(TimeZone.getTimeZone("GMT+8:00"));
        String time = format.format(new Date());
        String fileName = "feedback_"+time+".json";
        feedbackBean.time = time;

        // The file goes to getFilesDir(), the same directory whose path is passed to feedback()
        // below. The writer is closed first so its buffered text reaches the stream.
        try (FileOutputStream fileOutputStream = openFileOutput(fileName, MODE_PRIVATE);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream)) {
            outputStreamWriter.write(JSON.toJSONString(feedbackBean));
        } catch (Exception e) {
            // On a write failure the error is logged and a toast is shown; no dialog opens and the
            // screen stays open.
            Log.logException(e);
            showToast("上传信息失败");
            return;
        }

        // The dialog is created through the base class's disposableManager under the key
        // "loading", and the same dialog is dismissed later.
        LoadingDialog.LoadingDialogBuilder dialogBuilder = new LoadingDialog.LoadingDialogBuilder(this,false, false);
        dialogBuilder.setShowMessage(true).setMessage("正在上传…");
        LoadingDialog dialog = (LoadingDialog) disposableManager.createAndShow("loading", dialogBuilder);

        // 上传信息，延迟 1.5s - 3.0s
        AgentHolder.getAgent().feedback(getFilesDir().getAbsolutePath()+"/"+fileName);
        // nextInt(1500) returns 0 to 1499, so the delay is 1500 to 2999 ms; the screen closes
        // after it whatever the feedback call did.
        handler.postDelayed(() -> onUploadFinished(dialog), new Random().nextInt(1500) + 1500);
    }

    private void onUploadFinished(LoadingDialog dialog) {
        // The success toast is shown without checking any upload result.
        dialog.dismiss();
        showToast("上传成功，感谢你的反馈！");
        finish();
    }

    /**
     * This inner class reads selectedMedia and imageSize from the activity, so calling
     * notifyDataSetChanged after each list change is enough to refresh the grid.
     */
    private class ImageAdapter extends BaseAdapter {
        private final Context context;

        public ImageAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return selectedMedia.size();
        }

        public LocalMedia getMedia(int position) {
            return selectedMedia.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getMedia(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids shift when an earlier image is removed.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageViewHolder holder;

            // A row is inflated only when there is no recycled view; its holder is kept in the tag
            // so later binds skip the lookups.
            if (convertView == null) {
                holder = new ImageViewHolder();

                convertView = LayoutInflater.from(context).inflate(R.layout.item_image, parent, false);
                holder.imageView = convertView.findViewById(R.id.iv_image);
                holder.deleteView = convertView.findViewById(R.id.iv_delete);
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.imageView.getLayoutParams();
                // The image is 8dp shorter than the cell, which leaves room for the delete icon.
                lp.height = imageSize - CommonUtils.dipToPx(context, 8.0F);
                holder.imageView.setLayoutParams(lp);
                convertView.setTag(holder);
            } else {
                holder = (ImageViewHolder) convertView.getTag();
            }

            // bind data
            String data = getMedia(position).getPath();
            // The sentinel shows the add drawable and hides the delete icon, so a recycled view's
            // old delete listener cannot be reached.
            if (data.equals("add")) {
                Glide.with(context).load(getDrawableCompat(R.drawable.ic_add_gray)).into(holder.imageView);
                holder.deleteView.setVisibility(View.GONE);
            } else {
                Glide.with(context).load(data).apply(new RequestOptions().centerCrop().dontAnimate()).into(holder.imageView);
                holder.deleteView.setVisibility(View.VISIBLE);
                // The listener captures the position at bind time; because each removal refreshes
                // the grid, every row is rebound with its new position.
                holder.deleteView.setOnClickListener((v) -> onDeleteClick(position, v));
            }

            return convertView;
        }

        private void onDeleteClick(int position, View view) {
            removeImageAt(position);
        }

        class ImageViewHolder {
            ImageView imageView;
            ImageView deleteView;
        }
    }
}
