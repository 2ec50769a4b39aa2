/*
 * Binds the live player screen's views to fields of LivePlayerActivity and wires its back button,
 * in the form Butterknife generates. The constructor runs on the UI thread with the inflated root
 * view. It fills every view field and attaches one click listener. unbind reverses that work once:
 * it nulls the fields and detaches the listener so the activity no longer holds the views. A
 * second unbind throws because target is already cleared.
 */
package com.ixdario.meeting.ui.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdario.meeting.R;
import com.pili.pldroid.player.widget.PLVideoView;

public class LivePlayerActivity_ViewBinding implements Unbinder {
  /**
   * The activity being bound. It is set in the constructor and nulled by unbind, which reads it to
   * detect a repeated unbind.
   */
  private LivePlayerActivity target;

  /**
   * Kept only so unbind can detach the click listener from the back button, which has no field on
   * the activity.
   */
  private View viewIvBack;

  @UiThread
  public LivePlayerActivity_ViewBinding(final LivePlayerActivity target, View source) {
    this.target = target;

    View view;
    // Each lookup finds the view by id under source and casts it to the field's type.
    // Butterknife's helper throws, naming the field in its message, if the id is absent or the
    // type differs, so a layout change fails here rather than as a later null.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.layout_root, "field 'rootLayout'", FrameLayout.class);
    target.videoView = Utils.findRequiredViewAsType(source, R.id.video_view, "field 'videoView'", PLVideoView.class);
    target.ivCover = Utils.findRequiredViewAsType(source, R.id.iv_cover, "field 'ivCover'", ImageView.class);
    target.layoutLoading = Utils.findRequiredViewAsType(source, R.id.layout_loading, "field 'layoutLoading'", LinearLayout.class);
    target.layoutBar = Utils.findRequiredViewAsType(source, R.id.layout_top_bar, "field 'layoutBar'", LinearLayout.class);
    target.layoutPlayer = Utils.findRequiredViewAsType(source, R.id.layout_player, "field 'layoutPlayer'", RelativeLayout.class);
    target.tvStatInfo = Utils.findRequiredViewAsType(source, R.id.tv_stat_info, "field 'tvStatInfo'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_live_title, "field 'tvTitle'", TextView.class);
    target.ivPauseIndicator = Utils.findRequiredViewAsType(source, R.id.iv_media_play, "field 'ivPauseIndicator'", ImageView.class);
    target.layoutInput = Utils.findRequiredViewAsType(source, R.id.layout_barrage_input, "field 'layoutInput'", LinearLayout.class);
    target.barrageInput = Utils.findRequiredViewAsType(source, R.id.input_barrage, "field 'barrageInput'", EditText.class);
    target.btnSendBarrage = Utils.findRequiredViewAsType(source, R.id.btn_send_barrage, "field 'btnSendBarrage'", ImageView.class);
    target.layoutBarrageEnable = Utils.findRequiredViewAsType(source, R.id.layout_barrage_enable, "field 'layoutBarrageEnable'", LinearLayout.class);
    target.btnShowInput = Utils.findRequiredViewAsType(source, R.id.btn_show_input, "field 'btnShowInput'", TextView.class);
    target.cbBarrageEnable = Utils.findRequiredViewAsType(source, R.id.btn_barrage_enable, "field 'cbBarrageEnable'", CheckBox.class);
    target.cbBarrageSet = Utils.findRequiredViewAsType(source, R.id.iv_toggle_setting, "field 'cbBarrageSet'", CheckBox.class);
    target.layoutBarrageSet = Utils.findRequiredViewAsType(source, R.id.layout_barrage_setting, "field 'layoutBarrageSet'", LinearLayout.class);
    target.barrageSize = Utils.findRequiredViewAsType(source, R.id.rg_barrage_size, "field 'barrageSize'", RadioGroup.class);
    target.barragePos = Utils.findRequiredViewAsType(source, R.id.rg_barrage_position, "field 'barragePos'", RadioGroup.class);
    target.barrageColor = Utils.findRequiredViewAsType(source, R.id.rg_barrage_color, "field 'barrageColor'", RadioGroup.class);
    target.layoutLiveCtrl = Utils.findRequiredViewAsType(source, R.id.layout_live_ctrl, "field 'layoutLiveCtrl'", LinearLayout.class);
    target.cbRaiseHand = Utils.findRequiredViewAsType(source, R.id.cb_raise_hand, "field 'cbRaiseHand'", CheckBox.class);
    target.cbShowBarrage = Utils.findRequiredViewAsType(source, R.id.cb_show_barrage, "field 'cbShowBarrage'", CheckBox.class);
    // The back button is found without a cast because only its click handler is bound, not a
    // field.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onClickBack'");
    viewIvBack = view;
    // A debounced listener, so a quick burst of taps on the back button reaches onClickBack once
    // instead of once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // Read into a local before the field is cleared, so the lines below can still reach the
    // activity.
    LivePlayerActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.videoView = null;
    target.ivCover = null;
    target.layoutLoading = null;
    target.layoutBar = null;
    target.layoutPlayer = null;
    target.tvStatInfo = null;
    target.tvTitle = null;
    target.ivPauseIndicator = null;
    target.layoutInput = null;
    target.barrageInput = null;
    target.btnSendBarrage = null;
    target.layoutBarrageEnable = null;
    target.btnShowInput = null;
    target.cbBarrageEnable = null;
    target.cbBarrageSet = null;
    target.layoutBarrageSet = null;
    target.barrageSize = null;
    target.barragePos = null;
    target.barrageColor = null;
    target.layoutLiveCtrl = null;
    target.cbRaiseHand = null;
    target.cbShowBarrage = null;

    // Detaching the listener drops the anonymous listener's reference to the activity that the
    // view would otherwise keep.
    viewIvBack.setOnClickListener(null);
    viewIvBack = null;
  }
}
