/*
 * Connects a VideoActivity to its call-screen layout: the constructor fills fourteen activity
 * fields with views found in the source hierarchy and attaches a debounced click listener to the
 * back and hang-up buttons, both routed to the activity's onClick. The two button views are kept
 * here only so unbind can detach them. Construct once on the UI thread after the layout exists;
 * unbind then clears everything and throws if called a second time.
 */
package com.ixdario.meeting.ui.activity;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdario.meeting.R;

import master.flame.danmaku.ui.widget.DanmakuView;

public class VideoActivity_ViewBinding implements Unbinder {
  private VideoActivity target;

  private View viewBack;

  private View viewHangup;

  @UiThread
  public VideoActivity_ViewBinding(final VideoActivity target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the widget is of another class, so the
    // layout must contain all these views, including the DanmakuView from the danmaku library.
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.layout_root, "field 'rootLayout'", RelativeLayout.class);
    target.ivChangeCamera = Utils.findRequiredViewAsType(source, R.id.iv_switch_camera, "field 'ivChangeCamera'", ImageView.class);
    target.layoutCall = Utils.findRequiredViewAsType(source, R.id.layout_call_status, "field 'layoutCall'", LinearLayout.class);
    target.tvCallStatus = Utils.findRequiredViewAsType(source, R.id.tv_call_status, "field 'tvCallStatus'", TextView.class);
    target.tvCallTime = Utils.findRequiredViewAsType(source, R.id.tv_call_time, "field 'tvCallTime'", TextView.class);
    target.rvUserView = Utils.findRequiredViewAsType(source, R.id.rv_user_view, "field 'rvUserView'", RecyclerView.class);
    target.layoutTopBar = Utils.findRequiredViewAsType(source, R.id.layout_top_bar, "field 'layoutTopBar'", LinearLayout.class);
    target.layoutControl = Utils.findRequiredViewAsType(source, R.id.layout_control, "field 'layoutControl'", LinearLayout.class);
    target.cbRemoteCamera = Utils.findRequiredViewAsType(source, R.id.cb_remote_camera, "field 'cbRemoteCamera'", AppCompatCheckBox.class);
    target.cbRemoteShare = Utils.findRequiredViewAsType(source, R.id.cb_remote_share, "field 'cbRemoteShare'", AppCompatCheckBox.class);
    target.cbShowBarrage = Utils.findRequiredViewAsType(source, R.id.cb_show_barrage, "field 'cbShowBarrage'", AppCompatCheckBox.class);
    target.surfaceTemp = Utils.findRequiredViewAsType(source, R.id.surface_view_temp, "field 'surfaceTemp'", SurfaceView.class);
    target.danmakuView = Utils.findRequiredViewAsType(source, R.id.danmaku_view, "field 'danmakuView'", DanmakuView.class);
    target.tvNetStatus = Utils.findRequiredViewAsType(source, R.id.tv_net_status, "field 'tvNetStatus'", TextView.class);
    // The back and hang-up buttons are not stored in activity fields; only the fields kept here
    // reference them for unbind.
    view = Utils.findRequiredView(source, R.id.iv_back, "method 'onClick'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Both buttons call the same onClick, which has to branch on the id of v to tell back from
        // hang-up.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.iv_hangup, "method 'onClick'");
    viewHangup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoActivity target = this.target;
    // After the first unbind the target is null, so a repeat call fails here before touching any
    // field that was already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.ivChangeCamera = null;
    target.layoutCall = null;
    target.tvCallStatus = null;
    target.tvCallTime = null;
    target.rvUserView = null;
    target.layoutTopBar = null;
    target.layoutControl = null;
    target.cbRemoteCamera = null;
    target.cbRemoteShare = null;
    target.cbShowBarrage = null;
    target.surfaceTemp = null;
    target.danmakuView = null;
    target.tvNetStatus = null;

    // Removing the anonymous listeners drops the references from these views back to the activity.
    viewBack.setOnClickListener(null);
    viewBack = null;
    viewHangup.setOnClickListener(null);
    viewHangup = null;
  }
}
