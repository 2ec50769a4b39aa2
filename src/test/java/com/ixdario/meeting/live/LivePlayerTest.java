/*
 * Plays a live stream in the player screens under Robolectric and checks the room messages they
 * hand to the native core. play opens the newer screen and idles past its start delay, and
 * lastMessage parses the most recent core message for the anchor into a LiveMessage. Every opened
 * screen is kept in a list so teardown can close whichever are still alive before the SDK stops.
 * The last test calls the barrage parser directly, without a screen.
 */
package com.ixdario.meeting.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.ixdario.AppHost;
import com.ixdario.meeting.R;
import com.ixdario.meeting.live.bean.LiveMessage;
import com.ixdario.meeting.ui.activity.LivePlayerActivity;
import com.ixdario.meeting.ui.activity.VideoPlayerActivity;
import com.ixdario.nativecore.NativeCore;
import com.ixdario.sdk.agent.AgentHolder;
import com.pili.pldroid.player.widget.PLVideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.d;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {
    private static final String ANCHOR = "ABCDEF0123456789ABCDEF0123456789ABCDEF00";
    private Application app;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * Records every controller so teardown can destroy its screen even when the test fails midway.
     */
    private <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        return controller;
    }

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppHost.startSdk(app, Files.createTempDirectory("work").toFile());
    }

    @After
    public void stopSdk() {
        for (ActivityController<?> screen : screens) {
            if (screen.get().isFinishing() && !screen.get().isDestroyed()) {
                // A screen that finished in onCreate goes straight to destroy.
                screen.destroy();
            } else if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        AppHost.stopSdk();
    }

    private Intent playIntent(Class<?> screen, String url) {
        // PlayURL holds the stream address; AnchorName and RoomName carry the names the screen
        // shows.
        return new Intent(app, screen).putExtra("PlayURL", url).putExtra("AnchorName", "主播").putExtra("RoomName", "主播的直播会议");
    }

    /** The live messages the core was handed for the anchor since index from. */
    private static LiveMessage lastMessage() {
        // Only the latest message is read, so each check must follow the action that sent it.
        List<String> messages = NativeCore.commonMessages();
        String last = messages.get(messages.size() - 1);
        assertTrue(last.startsWith("4:" + ANCHOR + ":"));
        // A message is the prefix 4, the 40-character anchor id and the JSON body, joined by
        // colons. Searching from position 2 skips the colon at index 1 and finds the one after the
        // id at index 42, so the JSON starts at index 43.
        return JSON.parseObject(last.substring(last.indexOf(":", 2) + 1), LiveMessage.class);
    }

    private ActivityController<VideoPlayerActivity> play() {
        ActivityController<VideoPlayerActivity> controller = open(VideoPlayerActivity.class,
                playIntent(VideoPlayerActivity.class, "rtmp://pili-live-rtmp.example/live/" + ANCHOR));
        // 400 ms of looper time covers the screen's delayed start, so playback has begun when play
        // returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return controller;
    }

    @Test
    public void playingEntersTheRoomAndBackLeavesIt() {
        ActivityController<VideoPlayerActivity> controller = play();
        VideoPlayerActivity activity = controller.get();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
        assertEquals("主播的直播会议", ((TextView) activity.findViewById(R.id.tv_live_title)).getText().toString());
        // Entering sends type 0 from the local agent's id.
        LiveMessage enter = lastMessage();
        assertEquals(0, enter.type);
        assertEquals(AgentHolder.getAgent().getToxID(), enter.from);

        // One press of the play/pause key pauses.
        MediaController keys = ReflectionHelpers.getField(activity, "mediaController");
        // Both halves of the key press are sent, as a real key would send them.
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        keys.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertFalse(((PLVideoView) activity.findViewById(R.id.video_view)).isPlaying());

        activity.findViewById(R.id.iv_back).performClick();
        assertTrue(activity.isFinishing());
        // Type 1 is sent when the screen is destroyed, after the back click has made it finish.
        controller.pause().stop().destroy();
        assertEquals(1, lastMessage().type);
    }

    @Test
    public void aBarrageCarriesTheChosenStyleAndTheStyleIsKept() {
        // The alias is set before the screen opens because it leads the barrage text.
        AgentHolder.getAgent().setAlias("观众");
        ActivityController<VideoPlayerActivity> controller = play();
        VideoPlayerActivity activity = controller.get();
        ((RadioGroup) activity.findViewById(R.id.rg_barrage_size)).check(R.id.rb_barrage_big);
        ((RadioGroup) activity.findViewById(R.id.rg_barrage_position)).check(R.id.rb_position_bottom);
        ((RadioGroup) activity.findViewById(R.id.rg_barrage_color)).check(R.id.rb_color_dark_magenta);
        ((EditText) activity.findViewById(R.id.input_barrage)).setText("你好<b>");
        activity.findViewById(R.id.btn_send_barrage).performClick();

        LiveMessage barrage = lastMessage();
        assertEquals(4, barrage.type);
        // The barrage travels as a Base64-encoded XML element inside the message field.
        String xml = new String(Base64.decode(barrage.message, Base64.DEFAULT));
        // The p attribute begins with fields fixed by the big, bottom and dark-magenta choices.
        // The text is the alias, a full-width colon, then the input with < and > escaped.
        assertTrue(xml, xml.startsWith("<d p=\"0,4,36,-7667573,"));
        assertTrue(xml, xml.endsWith("\">观众：你好&lt;b&gt;</d>"));
        controller.pause().stop().destroy();

        // A fresh screen must come back with the same three choices, so the choices outlive the
        // screen that set them.
        VideoPlayerActivity again = play().get();
        assertEquals(R.id.rb_barrage_big, ((RadioGroup) again.findViewById(R.id.rg_barrage_size)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_position_bottom, ((RadioGroup) again.findViewById(R.id.rg_barrage_position)).getCheckedRadioButtonId());
        assertEquals(R.id.rb_color_dark_magenta, ((RadioGroup) again.findViewById(R.id.rg_barrage_color)).getCheckedRadioButtonId());
    }

    @Test
    public void leavingWithinTheStartDelayPlaysNothing() {
        ActivityController<VideoPlayerActivity> controller = open(VideoPlayerActivity.class,
                playIntent(VideoPlayerActivity.class, "rtmp://pili-live-rtmp.example/live/" + ANCHOR));
        // Pausing before the delay elapses cancels the start, so nothing plays even after the
        // looper runs 400 ms.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(((PLVideoView) controller.get().findViewById(R.id.video_view)).isPlaying());
    }

    @Test
    public void raisingTheHandAsksAndLoweringItCancels() {
        VideoPlayerActivity activity = play().get();
        CheckBox raiseHand = activity.findViewById(R.id.cb_raise_hand);
        // Checking the box sends type 2, and unchecking it sends type 3.
        raiseHand.setChecked(true);
        assertEquals(2, lastMessage().type);
        raiseHand.setChecked(false);
        assertEquals(3, lastMessage().type);
    }

    @Test
    public void anAddressWithoutSchemeIsRefused() {
        // An address without an rtmp scheme makes the screen toast and finish during creation;
        // teardown then only destroys it.
        VideoPlayerActivity activity = open(VideoPlayerActivity.class,
                playIntent(VideoPlayerActivity.class, "pili-live-rtmp.example/live/" + ANCHOR)).get();
        assertEquals("播放URL错误", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOlderPlayerPlaysAndEntersTheRoom() {
        // The message count is taken first so the check can prove that opening sent something new.
        int before = NativeCore.commonMessages().size();
        LivePlayerActivity activity = open(LivePlayerActivity.class,
                playIntent(LivePlayerActivity.class, "rtmp://pili-live-rtmp.example/live/" + ANCHOR)).get();
        // idle runs only tasks already due, so the older screen must play without waiting out a
        // start delay.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_loading).getVisibility());
        assertTrue(NativeCore.commonMessages().size() > before);
        assertEquals(0, lastMessage().type);
    }

    @Test
    public void aBarrageElementBecomesAnItemAndAMalformedOneNothing() {
        DanmakuContext context = DanmakuContext.create();
        // The element's p attribute holds comma-separated fields, and its body holds the text.
        d item = DanmakuParser.parseDanmaku(context, "<d p=\"0,1,25,16777215,0,0,0,0\">a &lt;b&gt; &amp;lt; &#39;</d>");
        // The expected text shows entities decoded once: &amp;lt; ends as &lt;, and &#39; ends as
        // an apostrophe.
        assertEquals("a <b> &lt; '", String.valueOf(item.b));
        assertEquals(25f * context.b().g(), item.k, 0.001);
        assertEquals(0xFFFFFFFF, item.f);
        assertEquals(1, item.o());

        // A p attribute with too few fields, or an empty body, yields null rather than an item.
        assertNull(DanmakuParser.parseDanmaku(context, "<d p=\"0,1\">text</d>"));
        assertNull(DanmakuParser.parseDanmaku(context, "<d p=\"0,1,25,16777215\"></d>"));
    }
}
