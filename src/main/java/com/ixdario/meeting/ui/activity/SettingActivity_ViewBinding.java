/*
 * Wires a SettingActivity to its layout: the constructor looks up each required view in the source
 * hierarchy, stores it in the activity's fields, and routes clicks on seven views to the
 * activity's single onClick method. Those seven clickable views are also kept in this object's own
 * fields so unbind can detach their listeners later. Construct once after the layout is in place,
 * then call unbind at most once; a second unbind throws IllegalStateException. Any lookup that
 * finds no view, or a view of the wrong type, fails during construction.
 */
package com.ixdario.meeting.ui.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.ixdario.meeting.R;

/**
 * Implements Unbinder so the activity can hold this object and release every view reference
 * through one unbind call.
 */
public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Activity being bound; unbind sets it to null, which is also how a repeated unbind is detected.
   */
  private SettingActivity target;

  /**
   * Kept only so unbind can remove the click listener; the same view is also reachable through
   * target.mUserName.
   */
  private View viewUserName;

  private View viewSignature;

  private View viewNeighborAddress;

  private View viewCheckVersion;

  private View viewPrivacyPolicy;

  private View viewServiceProtocol;

  private View viewFeedBack;

  @UiThread
  public SettingActivity_ViewBinding(final SettingActivity target, View source) {
    this.target = target;

    View view;
    target.mSizeView = Utils.findRequiredViewAsType(source, R.id.sp_video_size, "field 'mSizeView'", Spinner.class);
    target.mAudioRecognize = Utils.findRequiredViewAsType(source, R.id.cb_audio_recognize, "field 'mAudioRecognize'", CheckBox.class);
    target.mCallAudio = Utils.findRequiredViewAsType(source, R.id.cb_call_audio, "field 'mCallAudio'", CheckBox.class);
    target.mCallVideo = Utils.findRequiredViewAsType(source, R.id.cb_call_video, "field 'mCallVideo'", CheckBox.class);
    // A view that is both a field and a click target is found once as a plain View and then cast,
    // so one lookup serves both the field and the listener; the cast fails if the layout declares
    // a different widget type.
    view = Utils.findRequiredView(source, R.id.tv_name, "field 'mUserName' and method 'onClick'");
    target.mUserName = Utils.castView(view, R.id.tv_name, "field 'mUserName'", TextView.class);
    viewUserName = view;
    // DebouncingOnClickListener drops further clicks until the main thread has handled the current
    // one, so a quick double tap delivers one onClick call rather than two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every clickable view in this class calls the same onClick, so the activity has to tell
        // them apart by the id of v.
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_tox_signature, "field 'mTvSignature' and method 'onClick'");
    target.mTvSignature = Utils.castView(view, R.id.tv_tox_signature, "field 'mTvSignature'", TextView.class);
    viewSignature = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mTvToxID = Utils.findRequiredViewAsType(source, R.id.tv_tox_id, "field 'mTvToxID'", TextView.class);
    target.mIvQRCode = Utils.findRequiredViewAsType(source, R.id.iv_qr_code, "field 'mIvQRCode'", ImageView.class);
    target.tvMediaType = Utils.findRequiredViewAsType(source, R.id.tv_media_type, "field 'tvMediaType'", TextView.class);
    target.layoutMediaType = Utils.findRequiredViewAsType(source, R.id.layout_media_type, "field 'layoutMediaType'", LinearLayout.class);
    target.mTvVersionName = Utils.findRequiredViewAsType(source, R.id.tv_version_name, "field 'mTvVersionName'", TextView.class);
    target.mTvBuildTime = Utils.findRequiredViewAsType(source, R.id.tv_build_time, "field 'mTvBuildTime'", TextView.class);
    target.mTvDHTVersion = Utils.findRequiredViewAsType(source, R.id.tv_dht_version, "field 'mTvDHTVersion'", TextView.class);
    target.mTvStreamVersion = Utils.findRequiredViewAsType(source, R.id.tv_stream_version, "field 'mTvStreamVersion'", TextView.class);
    target.mTvQUICVersion = Utils.findRequiredViewAsType(source, R.id.tv_quic_version, "field 'mTvQUICVersion'", TextView.class);
    target.mTvMaintainVersion = Utils.findRequiredViewAsType(source, R.id.tv_maintain_version, "field 'mTvMaintainVersion'", TextView.class);
    target.mNetCamera = Utils.findRequiredViewAsType(source, R.id.cb_network_camera, "field 'mNetCamera'", CheckBox.class);
    target.mEnableIPv6 = Utils.findRequiredViewAsType(source, R.id.cb_enable_ipv6, "field 'mEnableIPv6'", CheckBox.class);
    target.mIsAutoAnswer = Utils.findRequiredViewAsType(source, R.id.cb_auto_answer, "field 'mIsAutoAnswer'", CheckBox.class);
    target.mEnableH265 = Utils.findRequiredViewAsType(source, R.id.cb_enable_hevc, "field 'mEnableH265'", CheckBox.class);
    target.mEnableWFD = Utils.findRequiredViewAsType(source, R.id.cb_enable_wfd, "field 'mEnableWFD'", CheckBox.class);
    view = Utils.findRequiredView(source, R.id.tv_neighbor_ip, "field 'mTvNeighborAddress' and method 'onClick'");
    target.mTvNeighborAddress = Utils.castView(view, R.id.tv_neighbor_ip, "field 'mTvNeighborAddress'", TextView.class);
    viewNeighborAddress = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.mEnableSurfaceRound = Utils.findRequiredViewAsType(source, R.id.cb_surface_round, "field 'mEnableSurfaceRound'", CheckBox.class);
    target.mShowDebug = Utils.findRequiredViewAsType(source, R.id.cb_show_debug, "field 'mShowDebug'", CheckBox.class);
    target.mLightEnable = Utils.findRequiredViewAsType(source, R.id.cb_enable_light, "field 'mLightEnable'", CheckBox.class);
    target.mInputJitter = Utils.findRequiredViewAsType(source, R.id.et_jitter_buffer, "field 'mInputJitter'", EditText.class);
    target.ivNewVersion = Utils.findRequiredViewAsType(source, R.id.iv_new_version, "field 'ivNewVersion'", ImageView.class);
    // The check-version, privacy, service and feedback views are bound only for clicks; no
    // activity field receives them, so the local field is the only reference unbind can use to
    // detach them.
    view = Utils.findRequiredView(source, R.id.rl_check_version, "method 'onClick'");
    viewCheckVersion = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_privacy_policy, "method 'onClick'");
    viewPrivacyPolicy = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_service_protocol, "method 'onClick'");
    viewServiceProtocol = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_feed_back, "method 'onClick'");
    viewFeedBack = view;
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
    // Copies the field into a local before clearing it, so the rest of the method can still reach
    // the activity after this object no longer holds it.
    SettingActivity target = this.target;
    // After the first unbind the target is null, so a second call stops here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the activity's fields lets the views be collected once the layout is gone, even
    // while the activity object lives on.
    target.mSizeView = null;
    target.mAudioRecognize = null;
    target.mCallAudio = null;
    target.mCallVideo = null;
    target.mUserName = null;
    target.mTvSignature = null;
    target.mTvToxID = null;
    target.mIvQRCode = null;
    target.tvMediaType = null;
    target.layoutMediaType = null;
    target.mTvVersionName = null;
    target.mTvBuildTime = null;
    target.mTvDHTVersion = null;
    target.mTvStreamVersion = null;
    target.mTvQUICVersion = null;
    target.mTvMaintainVersion = null;
    target.mNetCamera = null;
    target.mEnableIPv6 = null;
    target.mIsAutoAnswer = null;
    target.mEnableH265 = null;
    target.mEnableWFD = null;
    target.mTvNeighborAddress = null;
    target.mEnableSurfaceRound = null;
    target.mShowDebug = null;
    target.mLightEnable = null;
    target.mInputJitter = null;
    target.ivNewVersion = null;

    // Each listener is an anonymous class holding the activity, so removing it breaks the
    // reference from the view back to the activity before the view field is nulled.
    viewUserName.setOnClickListener(null);
    viewUserName = null;
    viewSignature.setOnClickListener(null);
    viewSignature = null;
    viewNeighborAddress.setOnClickListener(null);
    viewNeighborAddress = null;
    viewCheckVersion.setOnClickListener(null);
    viewCheckVersion = null;
    viewPrivacyPolicy.setOnClickListener(null);
    viewPrivacyPolicy = null;
    viewServiceProtocol.setOnClickListener(null);
    viewServiceProtocol = null;
    viewFeedBack.setOnClickListener(null);
    viewFeedBack = null;
  }
}
