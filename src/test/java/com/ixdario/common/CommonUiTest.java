/*
 * Exercises shared UI pieces under Robolectric: the text input screen in its address and name
 * modes, the web page screen, the tag-keyed dialog manager and the user picker dialog. Each test
 * builds its activities from intents whose extras pick the mode, then reads results through
 * Robolectric shadows and toasts. The teardown drains the main looper so clicks leave nothing
 * pending for the next test.
 */
package com.ixdario.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.ixdario.AppHost;
import com.ixdario.common.activity.InputTextActivity;
import com.ixdario.common.dialog.DialogManager;
import com.ixdario.common.dialog.LoadingDialog;
import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.User;
import com.ixdario.meeting.ui.activity.WebViewActivity;
import com.ixdario.meeting.ui.dialog.UserPickerDialog;
import com.ixdario.meeting.users.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommonUiTest {

    @After
    public void runWhatTheClicksPosted() {
        // ButterKnife re-enables clicks through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds an input screen with an empty starting text. type picks the mode and max is passed as
     * the length extra, though the name mode still caps input at eight characters, as the name
     * test shows with max 10.
     */
    private static InputTextActivity startInput(int type, int max) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputTextActivity.class)
                .putExtra("title", "邻居节点").putExtra("max", max).putExtra("text", "").putExtra("type", type);
        return Robolectric.buildActivity(InputTextActivity.class, intent).setup().get();
    }

    private static EditText field(Activity activity) {
        return ((TextInputLayout) activity.findViewById(R.id.text_input_layout)).getEditText();
    }

    /**
     * The label is checked before clicking, so a test fails here rather than later if another
     * button sits at this id.
     */
    private static void confirm(InputTextActivity activity) {
        TextView confirm = activity.findViewById(R.id.tv_operator);
        assertEquals("确定", confirm.getText().toString());
        confirm.performClick();
    }

    @Test
    public void neighbourAddressInputAcceptsOnlyIpv4OrNothing() {
        InputTextActivity activity = startInput(4, 16);
        // 300 is outside the 0 to 255 range of an octet, so the screen refuses it, stays open and
        // toasts.
        field(activity).setText("10.0.0.300");
        confirm(activity);
        assertFalse(activity.isFinishing());
        assertEquals("请输入正确的IP地址", ShadowToast.getTextOfLatestToast());

        field(activity).setText("10.0.0.3");
        confirm(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("10.0.0.3", shadowOf(activity).getResultIntent().getStringExtra("text"));

        // An empty address is accepted and handed back as an empty string, unlike the name mode,
        // which refuses empty input.
        InputTextActivity empty = startInput(4, 16);
        confirm(empty);
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
        assertEquals("", shadowOf(empty).getResultIntent().getStringExtra("text"));
    }

    @Test
    public void nameInputKeepsEightCharactersAndTheClearIconEmptiesIt() {
        InputTextActivity activity = startInput(6, 10);
        EditText field = field(activity);
        // Ten characters set at once are cut to the first eight.
        field.setText("一二三四五六七八九十");
        assertEquals("一二三四五六七八", field.getText().toString());
        View clear = activity.findViewById(R.id.iv_clear_input);
        // The clear icon shows while the field holds text and hides once it is empty.
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        assertEquals("", field.getText().toString());
        assertEquals(View.GONE, clear.getVisibility());
        // An empty name is refused.
        confirm(activity);
        assertFalse(activity.isFinishing());
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

        // A starting text longer than the limit arrives through the text extra with no max extra;
        // after truncation the cursor sits at its end, index 8.
        Intent longName = new Intent(RuntimeEnvironment.getApplication(), InputTextActivity.class)
                .putExtra("text", "一二三四五六七八九").putExtra("type", 6);
        EditText named = field(Robolectric.buildActivity(InputTextActivity.class, longName).setup().get());
        assertEquals(8, named.getSelectionEnd());
    }

    @Test
    public void webPageShowsItsTitleAndLoadsItsAddress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("URL", "https://www.vendor.example/teamfreefwxy").putExtra("Title", "服务协议");
        ActivityController<WebViewActivity> page = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = page.get();
        androidx.appcompat.widget.Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("服务协议", toolbar.getTitle().toString());
        WebView webView = findWebView(activity.getWindow().getDecorView());
        assertEquals("https://www.vendor.example/teamfreefwxy", shadowOf(webView).getLastLoadedUrl());
        // Mixed content is never allowed, so a secure page does not load insecure resources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // Pausing and resuming the activity must resume the WebView too.
        page.pause();
        page.resume();
        assertTrue(shadowOf(webView).wasOnResumeCalled());

        // Without a URL extra the screen finishes during creation.
        WebViewActivity noAddress = Robolectric.buildActivity(WebViewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)).setup().get();
        assertTrue(noAddress.isFinishing());
    }

    /**
     * Searches the view tree depth first and returns the first WebView it meets, or null when
     * there is none, so the test does not depend on the WebView's id.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aDialogUnderTheSameTagReplacesTheFirstAndDismissAllClosesAll() {
        // Type 1 here only supplies a host activity whose dialog manager the test uses.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputTextActivity.class).putExtra("type", 1);
        InputTextActivity activity = Robolectric.buildActivity(InputTextActivity.class, intent).setup().get();
        DialogManager manager = activity.getDisposableManager();

        // Showing a second dialog under the tag loading dismisses the one already held under that
        // tag, while a different tag keeps its own dialog open beside it.
        Dialog first = manager.createAndShow("loading", new LoadingDialog.LoadingDialogBuilder(activity, false, false).setMessage("一"));
        Dialog second = manager.createAndShow("loading", new LoadingDialog.LoadingDialogBuilder(activity, false, false).setMessage("二"));
        Dialog other = manager.createAndShow("other", new LoadingDialog.LoadingDialogBuilder(activity, false, false).setMessage("三"));
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertTrue(other.isShowing());

        // dismissAll closes every dialog still held, whatever its tag.
        manager.dismissAll();
        assertFalse(second.isShowing());
        assertFalse(other.isShowing());
    }

    @Test
    public void userPickerListsTheFriendsButTheExcludedOneAndHandsOnTheChoice() {
        // Three friend ids; the picker is told to leave out the second one.
        String[] ids = {"A000000000000000000000000000000000000001", "B000000000000000000000000000000000000001",
                "C000000000000000000000000000000000000001"};
        // Users are loaded before the friends are added, so the friends land in the user list the
        // picker reads.
        AppHost.loadUsers(RuntimeEnvironment.getApplication());
        for (String id : ids) {
            UserManager.getInstance().addFriend(id, "友" + id.charAt(0), 1);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), InputTextActivity.class).putExtra("type", 1);
        InputTextActivity activity = Robolectric.buildActivity(InputTextActivity.class, intent).setup().get();
        UserPickerDialog picker = UserPickerDialog.newInstance(ids[1], false, "选择好友");
        List<User> chosen = new ArrayList<>();
        picker.setListener(new UserPickerDialog.OnUserSelectListener() {
            @Override
            public void onUserSelected(User user) {
                chosen.add(user);
            }

            @Override
            public void onUserLongSelected(User user) {
            }
        });
        picker.showNow(activity.getSupportFragmentManager(), "picker");

        // RecyclerView creates its rows only during layout, so the list is measured and laid out
        // by hand; 1000 pixels wide and up to 2000 high leaves room for all rows.
        RecyclerView list = picker.getDialog().findViewById(R.id.recycler_view);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 2000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_user_name)).getText().toString());
        }
        assertTrue(shown.contains("友A"));
        assertTrue(shown.contains("友C"));
        assertFalse(shown.contains("友B"));

        // The row is found by its shown name, since the order of rows is not checked.
        View second = list.getChildAt(shown.indexOf("友C"));
        // The click reaches the listener once the main looper idles. The listener must be called
        // exactly once, with the very User object UserManager holds, which assertSame checks by
        // identity.
        second.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, chosen.size());
        assertSame(UserManager.getInstance().findUser(ids[2]), chosen.get(0));
    }
}
