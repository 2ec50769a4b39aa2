/*
 * Drives the settings, feedback and name-entry screens under Robolectric against an SDK that
 * AppHost starts on a fresh temporary work directory before each test and stops after it. Each
 * test clicks real views and injects activity results through the shadow activity. It then checks
 * three layers: the on-screen text or toast, the values held by AppConfig or the agent, and what
 * NativeCore reports. The update tests put an offer on NativeCore and always clear it in a finally
 * block, so an offer never reaches the test that expects no update.
 */
package com.ixdario.meeting.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.google.android.material.textfield.TextInputLayout;
import com.ixdario.AppHost;
import com.ixdario.common.activity.InputTextActivity;
import com.ixdario.common.utils.AppConfig;
import com.ixdario.meeting.R;
import com.ixdario.meeting.entries.FeedbackBean;
import com.ixdario.meeting.ui.activity.FeedbackActivity;
import com.ixdario.meeting.ui.activity.InfoSettingActivity;
import com.ixdario.meeting.ui.activity.SettingActivity;
import com.ixdario.meeting.ui.dialog.UpdateDialog;
import com.ixdario.meeting.widget.QrCodeDialog;
import com.ixdario.nativecore.NativeCore;
import com.ixdario.sdk.agent.AgentHolder;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsFlowTest {
    /**
     * Set in startSdk and used by the feedback and name tests to reach the files directory, grant
     * permissions and build intents.
     */
    private Application app;

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new temporary directory for every test means each one starts with an empty work
        // directory.
        AppHost.startSdk(app, Files.createTempDirectory("work").toFile());
    }

    @After
    public void stopSdk() {
        AppHost.stopSdk();
    }

    /**
     * Runs every task already queued on the main looper without moving its clock, unlike the
     * idleFor calls used where delayed posts must fire.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsApplyNameJitterAndNeighbourAndShowTheQrCode() {
        // Set before the screen is built, so the end of the test can check that saving the other
        // settings leaves this value at 1.
        AppConfig.getInstance().setCallMediaType(1);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity activity = controller.get();

        activity.findViewById(R.id.tv_name).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InputTextActivity.class.getName(), started.getComponent().getClassName());
        // The name row must open the shared text-input screen with type 6; a different type fails
        // here before any result is injected.
        assertEquals(6, started.getIntExtra("type", 0));
        // Hands the input screen's result straight to the settings activity, as if the user had
        // typed the name and confirmed it.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().putExtra("text", "新名字"));
        // The alias and label are checked only after AppHost.deliver, so the rename is not
        // expected to show synchronously.
        AppHost.deliver();
        assertEquals("新名字", AgentHolder.getAgent().getAlias());
        // The label keeps its padded prefix, so the exact spacing is part of the expected text.
        assertEquals("名       字：新名字", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());

        EditText jitter = activity.findViewById(R.id.et_jitter_buffer);
        jitter.setText("50");
        // With 50 in the jitter field, back is refused: the screen stays open and shows the
        // invalid-input toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("无效输入", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.tv_neighbor_ip).performClick();
        Intent neighbour = shadowOf(activity).getNextStartedActivity();
        // The neighbour address goes through the same input-screen round trip; no type extra is
        // checked for it.
        shadowOf(activity).receiveResult(neighbour, Activity.RESULT_OK, new Intent().putExtra("text", "10.0.0.3"));
        // 300 is accepted where 50 was not, so back now finishes the screen and both values land
        // in AppConfig.
        jitter.setText("300");
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(300, AppConfig.getInstance().getJitterBuffer());
        assertEquals("10.0.0.3", AppConfig.getInstance().getNeighborAddress());
        // The core values are read only after the full pause, stop and destroy sequence has run.
        controller.pause().stop().destroy();
        assertEquals(1, AppConfig.getInstance().getCallMediaType());
        assertEquals(300, NativeCore.jitterBuffer());
        assertEquals("10.0.0.3", NativeCore.neighborAddress());
    }

    @Test
    public void tappingTheQrImageOpensTheLargeCode() throws Exception {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The code is made off the main thread once the image has a size.
        activity.findViewById(R.id.iv_qr_code).getViewTreeObserver().dispatchOnPreDraw();
        // Polls for up to 5 seconds: each round sleeps 20 ms, drains the main looper so a finished
        // code can be posted, then clicks the image. Early clicks may open nothing, so they repeat
        // until a dialog tagged "image" exists.
        long end = System.currentTimeMillis() + 5000;
        do {
            AppHost.sleep(20);
            idle();
            activity.findViewById(R.id.iv_qr_code).performClick();
        } while (activity.getSupportFragmentManager().findFragmentByTag("image") == null && System.currentTimeMillis() < end);
        // If the deadline passed without a dialog this is null, and the instanceof check below
        // fails.
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("image");
        assertTrue(dialog instanceof QrCodeDialog);
        // The dialog's arguments carry the whole code text: a "tox:" prefix followed by JSON whose
        // toxID must equal the agent's own.
        String content = dialog.getArguments().getString("qr_code");
        assertTrue(content.startsWith("tox:"));
        assertEquals(AgentHolder.getAgent().getToxID(), JSON.parseObject(content.substring(4)).getString("toxID"));
    }

    /**
     * Clicks the version row, lets AppHost deliver the check's answer, and returns the dialog
     * tagged "updateApp", or null when no update dialog was added.
     */
    private UpdateDialog checkForUpdate(SettingActivity activity) {
        activity.findViewById(R.id.rl_check_version).performClick();
        AppHost.deliver();
        return (UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("updateApp");
    }

    @Test
    public void anUpdateOnOfferIsDownloadedUpToTheInstallStep() {
        // Offers version 2.0.1, code 201, with a note and the flag true; the finally block resets
        // the offer to nulls and false.
        NativeCore.remoteOffersUpdate("2.0.1", 201, "新功能", true);
        try {
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            UpdateDialog dialog = checkForUpdate(activity);
            assertNotNull(dialog);
            TextView versionName = dialog.getDialog().findViewById(R.id.tv_version_name);
            assertTrue(versionName.getText().toString().contains("2.0.1"));
            Button right = dialog.getDialog().findViewById(R.id.btn_right);
            assertEquals("升级", right.getText().toString());

            // The click switches the label at once to the background-download text. The 700 ms
            // sleep, the delivery and 1.6 s of looper time then let the download complete and the
            // label turn to install.
            right.performClick();
            assertEquals("后台下载", right.getText().toString());
            AppHost.sleep(700);
            AppHost.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
            assertEquals("安装", right.getText().toString());
            // The file name is built from the version name, so 2.0.1 gives Phone_V2.0.1.apk in
            // NativeCore's download directory.
            assertTrue(new File(NativeCore.downloadDir(), "Phone_V2.0.1.apk").isFile());
        } finally {
            NativeCore.remoteOffersUpdate(null, 0, null, false);
        }
    }

    @Test
    public void aBetaDownloadedInTheBackgroundComesBackAtTheInstallStep() {
        // Same offer as above, but with the flag false.
        NativeCore.remoteOffersUpdate("2.0.1", 201, "新功能", false);
        try {
            SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            Button right = checkForUpdate(activity).getDialog().findViewById(R.id.btn_right);
            // Two clicks in a row: the first starts the download, and the second presses the
            // button again with whatever label the first click left.
            right.performClick();
            right.performClick();
            idle();
            AppHost.sleep(700);
            AppHost.deliver();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
            // The dialog is looked up again by tag rather than reused, since the one found before
            // the clicks need not be the one now showing install.
            UpdateDialog install = (UpdateDialog) activity.getSupportFragmentManager().findFragmentByTag("updateApp");
            assertEquals("安装", ((Button) install.getDialog().findViewById(R.id.btn_right)).getText().toString());
        } finally {
            NativeCore.remoteOffersUpdate(null, 0, null, false);
        }
    }

    @Test
    public void withNoUpdateTheCheckSaysTheAppIsUpToDate() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // With no offer set, the check adds no dialog and answers with the up-to-date toast
        // instead.
        assertEquals(null, checkForUpdate(activity));
        assertEquals("当前已是最新版本！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackWritesItsFileAndHandsItToTheCore() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The count is taken first, so later checks measure only what this test adds, whatever
        // earlier tests left in the core.
        int before = NativeCore.feedbacks().size();
        // Submitting with no content is refused with a toast and must hand nothing to the core.
        activity.onSubmit(activity.findViewById(R.id.btn_submit));
        assertEquals("请输入要反馈内容", ShadowToast.getTextOfLatestToast());
        assertEquals(before, NativeCore.feedbacks().size());

        File picture = new File(app.getFilesDir(), "shot.png");
        // Three arbitrary bytes are enough; only the file's path is checked later.
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        LocalMedia media = new LocalMedia();
        media.setPath(picture.getAbsolutePath());
        // Read-storage is granted before the grid click, so the click on the first cell goes
        // straight to the picker, as asserted next.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        GridView grid = activity.findViewById(R.id.grid_view);
        grid.performItemClick(null, 0, 0);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(PictureSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // PictureSelector.putIntentResult packs the one-item list into the result intent the way
        // the picker returns it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        ((TextInputLayout) activity.findViewById(R.id.text_input_layout)).getEditText().setText("画面卡顿");
        ((EditText) activity.findViewById(R.id.input_phone)).setText("13800000000");
        activity.onSubmit(activity.findViewById(R.id.btn_submit));

        // A valid submit adds exactly one entry: the path of a UTF-8 JSON file that decodes to a
        // FeedbackBean.
        assertEquals(before + 1, NativeCore.feedbacks().size());
        String path = NativeCore.feedbacks().get(before);
        FeedbackBean bean = JSON.parseObject(new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"), FeedbackBean.class);
        assertEquals("画面卡顿", bean.content);
        // The test never picks a type, so this is the type the screen uses by default.
        assertEquals("问题", bean.type);
        assertEquals(Collections.singletonList(picture.getAbsolutePath()), bean.images);
        assertEquals(AgentHolder.getAgent().getToxID(), bean.userID);

        // Three seconds of looper time let the delayed success toast show and the screen finish.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        assertEquals("上传成功，感谢你的反馈！", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNameStepRefusesAnEmptyNameAndSavesANewOne() {
        // The screen is opened with isManual set to true, the only way this test starts it.
        Intent intent = new Intent(app, InfoSettingActivity.class).putExtra("isManual", true);
        InfoSettingActivity activity = Robolectric.buildActivity(InfoSettingActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.et_name_input);
        name.setText("");
        // An empty name is refused with a toast, and the screen stays open.
        activity.findViewById(R.id.btn_set_done).performClick();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Drains the main looper before the second attempt, so work left over from the refused
        // click has run.
        idle();

        name.setText("小王");
        activity.findViewById(R.id.btn_set_done).performClick();
        assertEquals("小王", AgentHolder.getAgent().getAlias());
        assertTrue(activity.isFinishing());
    }
}
