/*
 * Connects VideoPlayerActivity's view fields to views found under a given root, wires the back
 * button, and releases all of it on unbind. The constructor looks up each id under source, casts
 * it and stores it straight into the activity's fields, so those fields are usable only after
 * construction. unbind clears the fields and detaches the click listener, and it may run only once
 * per binding.
 */
package com.ixdario.meeting.ui.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdario.meeting.R;
import com.pili.pldroid.player.widget.PLVideoView;

public class VideoPlayerActivity_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null afterward marks the binding as cleared.
   */
  private VideoPlayerActivity target;

  /**
   * Kept only so unbind can detach the click listener set on it.
   */
  private View backView;

  @UiThread
  public VideoPlayerActivity_ViewBinding(final VideoPlayerActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup throws IllegalStateException naming the field when the id is absent under source
    // or is not of the expected class, so a layout missing any of these views fails here rather
    // than later.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.layout_root, "field 'rootLayout'", FrameLayout.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", PLVideoView.class);
    target.layoutLoading = Utils.findRequiredViewAsType(source, R.id.layout_loading, "field 'layoutLoading'", LinearLayout.class);
    target.layoutBar = Utils.findRequiredViewAsType(source, R.id.layout_top_bar, "field 'layoutBar'", LinearLayout.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_live_title, "field 'tvTitle'", TextView.class);
    target.cbHandRaise = Utils.findRequiredViewAsType(source, R.id.cb_raise_hand, "field 'cbHandRaise'", CheckBox.class);
    target.layoutInput = Utils.findRequiredViewAsType(source, R.id.layout_barrage_input, "field 'layoutInput'", LinearLayout.class);
    target.cbToggleSetting = Utils.findRequiredViewAsType(source, R.id.iv_toggle_setting, "field 'cbToggleSetting'", CheckBox.class);
    target.barrageInput = Utils.findRequiredViewAsType(source, R.id.input_barrage, "field 'barrageInput'", EditText.class);
    target.btnSendBarrage = Utils.findRequiredViewAsType(source, R.id.btn_send_barrage, "field 'btnSendBarrage'", ImageView.class);
    target.layoutSetting = Utils.findRequiredViewAsType(source, R.id.layout_barrage_setting, "field 'layoutSetting'", LinearLayout.class);
    target.barrageSize = Utils.findRequiredViewAsType(source, R.id.rg_barrage_size, "field 'barrageSize'", RadioGroup.class);
    target.barragePos = Utils.findRequiredViewAsType(source, R.id.rg_barrage_position, "field 'barragePos'", RadioGroup.class);
    target.barrageColor = Utils.findRequiredViewAsType(source, R.id.rg_barrage_color, "field 'barrageColor'", RadioGroup.class);
    // The back view is looked up as a plain View because only its click is used.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onBackClick'");
    backView = view;
    // Butter Knife's debouncing listener drops a second click posted before the first is handled,
    // so a double tap calls onBackClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onBackClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoPlayerActivity target = this.target;
    // A second unbind finds a null target and throws instead of silently succeeding.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.videoView = null;
    target.layoutLoading = null;
    target.layoutBar = null;
    target.tvTitle = null;
    target.cbHandRaise = null;
    target.layoutInput = null;
    target.cbToggleSetting = null;
    target.barrageInput = null;
    target.btnSendBarrage = null;
    target.layoutSetting = null;
    target.barrageSize = null;
    target.barragePos = null;
    target.barrageColor = null;

    // Removing the listener drops the anonymous class's reference to target.
    backView.setOnClickListener(null);
    backView = null;
  }
}
