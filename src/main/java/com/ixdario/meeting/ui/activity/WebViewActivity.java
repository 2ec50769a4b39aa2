/*
 * Shows a web page in a full-screen WebView built in code, with the address and toolbar title read
 * from the launching Intent's URL and Title extras. onCreate finishes at once when no address is
 * given, leaving webView null, which is why every lifecycle method checks it before use. Links
 * clicked inside the page load in the same view. onResume and onPause forward to the WebView, and
 * onDestroy detaches it and tears it down.
 */
package com.ixdario.meeting.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixdario.common.base.BaseActivity;
import com.ixdario.common.utils.DhtInfoHelper;
import com.ixdario.meeting.R;

import java.lang.ref.WeakReference;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private String title;
    private final WeakReference<WebViewActivity> selfRef = new WeakReference<>(this);

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final String url = intent.getStringExtra("URL");
        // Title is read before the URL check, so it is stored even when the activity finishes
        // right away.
        title = intent.getStringExtra("Title");
        // Empty covers both a missing extra (null) and an empty string.
        if (TextUtils.isEmpty(url)) {
            finish();
            return;
        }

        // Runs only on API levels above Lollipop, that is 22 and up.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            DhtInfoHelper.prepareWebView();

        webView = new WebView(selfRef.get());
        // The WebView is the whole content view; no layout resource is inflated.
        setContentView(webView);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);// 任意比例缩放
        webSettings.setLoadWithOverviewMode(true);// 缩放至屏幕的大小
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Pages loaded over HTTPS may not pull in HTTP subresources.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            webSettings.setBlockNetworkImage(false);
        }
        webSettings.setAllowFileAccess(true);
        webSettings.setSaveFormData(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);// 设置布局
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);// 设置布局
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.requestFocus(View.FOCUS_DOWN);
        webView.setEnabled(true);
        webView.loadUrl(url);
    }

    @Override
    protected void initViews() {
        // The toolbar is touched only when the base class reports one; title may be null when no
        // Title extra was passed.
        if (hasToolbar()) {
            toolbar.setTitle(title);
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        }
    }

    @Override
    protected boolean shouldRequestPermissions() {
        // This screen asks for no runtime permissions.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webView != null) {
            webView.removeAllViews();

            // The view is detached from its parent before destroy, so it is not destroyed while
            // still in the hierarchy.
            final ViewParent viewGroup = webView.getParent();
            if (viewGroup != null) {
                ((ViewGroup) viewGroup).removeView(webView);
            }

            // Loading is stopped and scripts are turned off so nothing runs between here and
            // destroy.
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.destroy();
        }
    }
}
