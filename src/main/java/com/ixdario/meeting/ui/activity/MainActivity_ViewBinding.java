/*
 * Connects MainActivity's views and click handling in the form Butterknife generates. The
 * constructor fills the four view fields and routes taps on the DHT info and setting icons to the
 * activity's onClick. unbind clears all of it once.
 */
package com.ixdario.meeting.ui.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixdario.meeting.R;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * Held so unbind can detach the listeners. The setting icon has no field on the activity and is
   * reachable only through viewIvSetting.
   */
  private View viewIvDhtInfo;
  private View viewIvSetting;

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    target.rootLayout = Utils.findRequiredViewAsType(source, R.id.rl_root, "field 'rootLayout'", RelativeLayout.class);
    target.fabMain = Utils.findRequiredViewAsType(source, R.id.fab_main, "field 'fabMain'", FloatingActionButton.class);
    // This view is both a field and a click target, so it is found once and then cast. The lookup
    // message names both uses.
    view = Utils.findRequiredView(source, R.id.iv_dht_info, "field 'ivDhtInfo' and method 'onClick'");
    target.ivDhtInfo = Utils.castView(view, R.id.iv_dht_info, "field 'ivDhtInfo'", ImageView.class);
    viewIvDhtInfo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.tvNetworkStatus = Utils.findRequiredViewAsType(source, R.id.tv_network_status, "field 'tvNetworkStatus'", TextView.class);
    view = Utils.findRequiredView(source, R.id.iv_setting, "method 'onClick'");
    viewIvSetting = view;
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
    MainActivity target = this.target;
    // A second unbind throws because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rootLayout = null;
    target.fabMain = null;
    target.ivDhtInfo = null;
    target.tvNetworkStatus = null;

    viewIvDhtInfo.setOnClickListener(null);
    viewIvDhtInfo = null;
    viewIvSetting.setOnClickListener(null);
    viewIvSetting = null;
  }
}
