/*
 * Drives AboutActivity against a StubServer through several paths: finding, downloading and
 * installing a newer version; the messages for an up-to-date app or an unreachable server; and the
 * FAQ, privacy and share entries. Before each test, the request queue singleton is reset, the
 * server is started and the headlines.server property is pointed at it, all before the activity is
 * built. Afterwards the server stops and the property is cleared. Server answers arrive on Volley
 * threads, so the tests poll with waitFor while advancing the main looper.
 */
package com.norvaria.headlines.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.norvaria.headlines.R;
import com.norvaria.headlines.prefs.BasePrefs;
import com.norvaria.headlines.run.AppHost;
import com.norvaria.headlines.run.StubServer;
import com.norvaria.headlines.service.ApkDownLoadService;
import com.norvaria.headlines.utils.RequestQueueHolder;
import com.norvaria.headlines.utils.ToastUtils;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private AboutActivity about;

    @Before
    public void openAbout() throws Exception {
        // Clearing the static instance by reflection keeps a queue from an earlier test from being
        // reused with an old server address.
        Field instance = RequestQueueHolder.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = StubServer.start();
        System.setProperty("headlines.server", server.url());
        // setup runs create, start and resume, so the version text and click handlers are ready in
        // each test.
        about = Robolectric.buildActivity(AboutActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("headlines.server");
    }

    /** Answers come on Volley's threads: the main thread runs until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of 20 ms, about ten seconds. Each round sleeps so Volley threads
        // can work, then runs the main-looper tasks due in that time. The final assert fails if
        // the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Taps "check for updates" and waits for the toast it gives (a user waits out the 3-s toast throttle). */
    private String checkForUpdateToast() throws Exception {
        Field lastToast = ToastUtils.class.getDeclaredField("lastToastTime");
        lastToast.setAccessible(true);
        // Zeroing the static time lets a second check in the same test show its toast at once.
        lastToast.set(null, 0L);
        // The count taken before the click lets the wait tell a new toast from earlier ones.
        final int shown = ShadowToast.shownToastCount();
        about.findViewById(R.id.tv_update).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void aNewerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        assertEquals("V1.0", ((TextView) about.findViewById(R.id.version_name)).getText().toString());
        about.findViewById(R.id.tv_update).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // By the time the dialog shows, the server's version code 2 is already saved in prefs.
        assertEquals(2, new BasePrefs(app).getInt("version_code", 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the positive button, so the download service start has been
        // recorded.
        shadowOf(Looper.getMainLooper()).idle();

        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.hasExtra("EXTRA_URL"));
        assertEquals(ApkDownLoadService.class.getName(), start.getComponent().getClassName());
        assertEquals(server.url() + "/update/headlines-2.apk", start.getStringExtra("EXTRA_URL"));
        // Robolectric only records startService, so the download service is created and started
        // here by hand before AppHost.runDownloads.
        Robolectric.buildService(ApkDownLoadService.class, start).create().startCommand(0, 1);
        AppHost.runDownloads(app);

        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(app.getExternalFilesDir("Download"), "headlines-2.apk");
        // The saved APK must match the size of the file the StubServer serves, and handing it to
        // the installer must also kill the process.
        assertEquals(new File("stubs/data/update/headlines-2.apk").length(), apk.length());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void theLatestVersionOrNoServerIsSaidSo() throws Exception {
        // Setting the installed version code to 2, the version the server offers, makes the check
        // report the latest version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        assertEquals(app.getString(R.string.about_update_latest), checkForUpdateToast());
        // Nothing answers at this address, so the request fails and the failure toast shows.
        System.setProperty("headlines.server", "http://127.0.0.1:1");
        assertEquals(app.getString(R.string.about_update_failed), checkForUpdateToast());
        // Neither outcome opens the update dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void faqPrivacyPageAndShare() {
        about.findViewById(R.id.tv_fqa).performClick();
        Intent faq = shadowOf(about).getNextStartedActivity();
        LinearLayout content = Robolectric.buildActivity(FAQActivity.class, faq).setup().get().findViewById(R.id.faq_content);
        String[] questions = app.getResources().getStringArray(R.array.faq_questions);
        // The FAQ screen adds two children per question, and the first child holds the first
        // question's text.
        assertEquals(questions.length * 2, content.getChildCount());
        assertEquals(questions[0], ((TextView) content.getChildAt(0)).getText().toString());

        about.findViewById(R.id.tv_privacy).performClick();
        Intent privacy = shadowOf(about).getNextStartedActivity();
        assertEquals(WebLoadActivity.class.getName(), privacy.getComponent().getClassName());
        WebLoadActivity page = Robolectric.buildActivity(WebLoadActivity.class, privacy).setup().get();
        assertEquals(app.getString(R.string.privacy), page.getTitle().toString());
        assertEquals("http://feedback.example/lock_headlines_privacy",
                shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());

        about.findViewById(R.id.float_button_share).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        assertNotNull(share.findViewById(R.id.share_more));
        share.findViewById(R.id.share_more).performClick();
        // Choosing share_more starts a chooser intent and dismisses the share dialog.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(share.isShowing());
    }
}
