/*
 * Runs HandleClick.onClick against Robolectric's shadow application and asserts which activity
 * intent, toast or download each kind of URL produces. onClick queues its work on TPTaskManager's
 * single background thread, which posts back to the main looper. The click() helper drains both
 * before reading the next started activity. TradPlus and TPTaskManager are process-wide
 * singletons, so state set in one test carries into later tests unless tearDown resets it.
 */
package com.tp.adx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.tp.adx.sdk.ui.InnerWebViewActivity;
import com.tradplus.ads.base.TradPlus;
import com.tradplus.ads.base.common.TPTaskManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HandleClickTest {
    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Resets the shared China handler so the download path enabled in one test does not leak
        // into the others.
        TradPlus.invoker().setChinaHandler(null);
    }

    /** Waits for the tasks queued on TPTaskManager's one thread, then runs what they posted. */
    private void finishTasks() throws InterruptedException {
        // The executor runs tasks in order on one thread, so this latch task runs only after every
        // task queued before it has finished.
        final CountDownLatch done = new CountDownLatch(1);
        TPTaskManager.getInstance().runNormalTask(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idling the main looper runs whatever those tasks posted to it, such as the startActivity
        // call.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent click(HandleClick handleClick, String url) throws InterruptedException {
        handleClick.onClick(url);
        finishTasks();
        // Gives null when no activity was started, as in the download case.
        return shadowOf(application).getNextStartedActivity();
    }

    private void assertWebView(Intent intent, String url) {
        assertEquals(InnerWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("inner_adx_url"));
        // The flag is needed because the activity is started from the application context rather
        // than from an Activity.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void deepLinkOpensInstalledApp() throws InterruptedException {
        // Installs the package in the shadow PackageManager; the click URL is the bare package
        // name, and it comes back as the VIEW intent's data.
        install("com.example.game");
        Intent intent = click(new HandleClick(application), "com.example.game");
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("com.example.game", intent.getDataString());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void marketUrlOpensMarketApp() throws InterruptedException {
        HandleClick handleClick = new HandleClick(application);
        assertEquals("market://details?id=com.example.game",
                click(handleClick, "market://details?id=com.example.game").getDataString());
        assertEquals("market://details?id=com.example.game",
                click(handleClick, "https://market.android.com/details?id=com.example.game").getDataString());
    }

    @Test
    public void marketUrlWithoutMarketAppToastsAndOpensWebView() throws InterruptedException {
        // With checking on, startActivity throws when nothing resolves the intent, which simulates
        // a device with no market app.
        shadowOf(application).checkActivities(true);
        String url = "https://market.android.com/details?id=com.example.game";
        Intent intent = click(new HandleClick(application), url);
        assertEquals("Detect that the App Market is not installed and cannot be opened through the App Market.",
                ShadowToast.getTextOfLatestToast());
        assertWebView(intent, url);
    }

    @Test
    public void apkDownloadsOnlyWithChinaHandler() throws InterruptedException {
        String url = "https://cdn.example.com/game.apk";
        assertWebView(click(new HandleClick(application), url), url);

        // Any non-null object serves as the handler here, which switches APK links from the
        // WebView to DownloadManager.
        TradPlus.invoker().setChinaHandler(new Object());
        // On the download path no activity is started, so the next started activity is null.
        assertNull(click(new HandleClick(application), url));
        DownloadManager downloadManager = (DownloadManager) application.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloadManager).getRequestCount());
        assertEquals(url, shadowOf(shadowOf(downloadManager).getRequest(0)).getUri().toString());
    }

    @Test
    public void otherUrlsOpenWebView() throws InterruptedException {
        // Activity checking stays on, so these launches succeed only because they go to the
        // WebView activity.
        shadowOf(application).checkActivities(true);
        HandleClick handleClick = new HandleClick(application);
        assertWebView(click(handleClick, "myapp://open/offer"), "myapp://open/offer");
        assertWebView(click(handleClick, "https://example.com/landing"), "https://example.com/landing");
    }

    @Test
    public void secondTapWhileHandlingIsDropped() throws InterruptedException {
        final CountDownLatch release = new CountDownLatch(1);
        // Blocks the single task thread so the first click's work stays queued while the second
        // click arrives.
        TPTaskManager.getInstance().runNormalTask(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        HandleClick handleClick = new HandleClick(application);
        handleClick.onClick("https://example.com/first");
        handleClick.onClick("https://example.com/second");
        release.countDown();
        finishTasks();
        ShadowApplication shadowApplication = shadowOf(application);
        assertWebView(shadowApplication.getNextStartedActivity(), "https://example.com/first");
        // Only the first URL was opened, so a tap made while one is still pending is dropped, not
        // queued.
        assertNull(shadowApplication.getNextStartedActivity());

        // Once handling finishes, clicks are accepted again.
        assertWebView(click(handleClick, "https://example.com/third"), "https://example.com/third");
        // A null URL still opens the WebView with an empty extra, and the click after it still
        // works, so a null does not leave clicks blocked.
        assertWebView(click(handleClick, null), "");
        assertWebView(click(handleClick, "https://example.com/fourth"), "https://example.com/fourth");
    }

    private void install(String packageName) {
        // The ApplicationInfo is filled in as well as the PackageInfo before the package is handed
        // to the shadow PackageManager.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(application.getPackageManager()).installPackage(info);
    }

    @Test
    public void isApkInstalled() {
        install("com.example.game");
        HandleClick handleClick = new HandleClick(application);
        assertTrue(handleClick.isApkInstalled(application, "com.example.game"));
        assertFalse(handleClick.isApkInstalled(application, "com.example.absent"));
        // A null context or an empty package name gives false.
        assertFalse(handleClick.isApkInstalled(null, "com.example.game"));
        assertFalse(handleClick.isApkInstalled(application, ""));
    }
}
