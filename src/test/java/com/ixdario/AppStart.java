/*
 * Launches the app end to end under Robolectric and prints every screen it reaches, keeping device
 * storage between runs in target/app-start. start restores the saved data and external trees,
 * redirects the network probe, grants permissions and registers service binders before the
 * launcher activity is built, since the app reads all of these while starting. It then agrees to
 * the privacy dialog if shown, waits for the core, and follows each activity the current screen
 * starts. Finally it copies the storage back and stops the SDK so the next run starts fully.
 */
package com.ixdario;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixdario.common.utils.AppConfig;
import com.ixdario.meeting.R;
import com.ixdario.meeting.ui.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Starts the app as the launcher does, doing only the host's part: the device storage kept between
 * starts (target/app-start), the permissions a user grants, the network probe pointed at this
 * machine, the service binders Robolectric needs, and a tap on the privacy dialog's agree button.
 * It prints each screen it reaches with its visible texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Relative to the working directory, so it lands in the build's target directory when the test
     * runs from the project root.
     */
    private final File saved = new File("target/app-start");

    @Test
    public void start() throws Exception {
        // On a first run the saved trees do not exist and copyTree returns without copying.
        copyTree(new File(saved, "data").toPath(), new File(app.getApplicationInfo().dataDir).toPath());
        copyTree(new File(saved, "external").toPath(), Environment.getExternalStorageDirectory().toPath());
        pointNetworkProbeHere();
        // Granted before launch, so the app's permission checks pass without any request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        AppHost.registerServiceBinders(app);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, LauncherActivity.class.getName());
        // setup drives the launcher through create, start and resume before anything is printed.
        Activity screen = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        idle();
        print(screen);
        // Only the latest dialog is checked; tapping btn_right agrees, after which the launcher
        // continues its start-up.
        Dialog privacy = ShadowDialog.getLatestDialog();
        if (privacy != null && privacy.isShowing()) {
            System.out.println("-- tap 同意");
            privacy.findViewById(R.id.btn_right).performClick();
            idle();
        }
        AppHost.awaitCore();
        // getNextStartedActivity removes each intent it returns; every screen is built from the
        // previous one's intent, so the chain ends when a screen starts nothing.
        for (Intent next; (next = shadowOf(screen).getNextStartedActivity()) != null; ) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            screen = Robolectric.buildActivity(type, next).setup().get();
            // Core records and their main-thread posts are handled before the screen is printed.
            AppHost.deliver();
            print(screen);
        }

        Files.createDirectories(saved.toPath());
        // Copied back with overwrite, so the next run starts from the storage this run left.
        copyTree(new File(app.getApplicationInfo().dataDir).toPath(), new File(saved, "data").toPath());
        copyTree(Environment.getExternalStorageDirectory().toPath(), new File(saved, "external").toPath());
        AppHost.stopSdk();
    }

    /** The probe's page and ping address in the app's settings, as the settings file holds them. */
    private void pointNetworkProbeHere() throws IOException {
        // FileInputStream throws if the settings file is absent, so the file must already be
        // there.
        File settings = new File(app.getExternalFilesDir(null), "settings.properties");
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(settings)) {
            properties.load(in);
        }
        // Both probe settings point at the loopback address.
        properties.setProperty("NETWORK_PROBE_URL", "http://127.0.0.1/");
        properties.setProperty("NETWORK_PING_ADDRESS", "127.0.0.1");
        try (OutputStream out = new FileOutputStream(settings)) {
            // Properties.store rewrites the whole file with this comment and a timestamp header,
            // dropping the original layout.
            properties.store(out, "probe on this machine");
        }
        // Re-reads the settings, so the rewritten probe values take effect before the launcher
        // starts.
        AppConfig.getInstance().init(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(Activity screen) {
        // Prints the screen's class name, marked when the screen is already finishing.
        System.out.println("== " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finishing)" : ""));
        printTexts(screen.getWindow().getDecorView(), "   ");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   [dialog]");
            printTexts(dialog.getWindow().getDecorView(), "   ");
        }
    }

    private static void printTexts(View view, String indent) {
        // An invisible or gone view is skipped with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Only non-empty TextView texts are printed; a WebView shows its last loaded URL instead.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl() != null) {
            System.out.println(indent + "(page " + shadowOf((WebView) view).getLastLoadedUrl() + ")");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> files = Files.walk(from)) {
            // Sorting by path puts every directory before what lies beneath it, so
            // createDirectories runs before files are copied into it.
            for (Path file : (Iterable<Path>) files.sorted(Comparator.naturalOrder())::iterator) {
                // The file's path relative to the source root is resolved under the target; for
                // example data/databases/a.db becomes to/databases/a.db, and the root itself maps
                // to to.
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
