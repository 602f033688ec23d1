/*
 * Covers push messages: MyFirebaseMessagingService stores a message's fields in preferences and
 * posts a notification, and MainActivity can be started from that notification. It also covers the
 * update prompt, which runs MyChkVerIntentService and opens the installer on the downloaded APK,
 * and MyJobService. push builds the raw data bundle of a message, and AppServer serves the APK
 * bytes from its folder.
 */
package tw.garrivan.fdwari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PushTest extends AppTestBase {

    private static Bundle push(String url, boolean notification) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/mytopic");
        bundle.putString("message", "今日停班");
        bundle.putString("title", "公告");
        bundle.putString("url", url);
        bundle.putString("last_ver", "1.10");
        // With this key the message carries a notification payload; without it the data is still
        // stored, but no notification is posted, as the last step of pushStoresDataAndNotifies
        // checks.
        if (notification) bundle.putString("gcm.notification.body", "今日停班");
        return bundle;
    }

    @Test
    public void pushStoresDataAndNotifies() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        service.onMessageReceived(new RemoteMessage(push("https://news.example/1", true)));
        assertEquals("今日停班", QueryPreferences.getNotyMessage(app));
        assertEquals("公告", QueryPreferences.getNotyTitle(app));
        assertEquals("https://news.example/1", QueryPreferences.getNotyUrl(app));
        assertEquals("1.10", QueryPreferences.getNotyLastVer(app));
        // The channel fdw1 must exist, because Android 8 and later post no notification without a
        // channel.
        assertNotNull(nm.getNotificationChannel("fdw1"));
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("公告", shadowOf(notification).getContentTitle().toString());
        assertEquals("今日停班", shadowOf(notification).getContentText().toString());
        // With a url, tapping the notification opens that address instead of the app.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, tap.getAction());
        assertEquals(Uri.parse("https://news.example/1"), tap.getData());

        // Without a url, the tap opens MainActivity with is_forg set.
        service.onMessageReceived(new RemoteMessage(push(null, true)));
        tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("is_forg", false));

        // Cleared first, so that a count of zero shows nothing new was posted.
        nm.cancelAll();
        service.onMessageReceived(new RemoteMessage(push("https://news.example/2", false)));
        assertEquals("https://news.example/2", QueryPreferences.getNotyUrl(app));
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }

    private Intent fromNotification(boolean isForg) {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("title", "公告").putExtra("message", "今日停班")
                .putExtra("url", "https://news.example/1").putExtra("last_ver", "1.9")
                .putExtra("is_forg", isForg);
    }

    @Test
    public void openedFromNotificationStoresExtrasAndOpensUrl() {
        registerDriver("D001", "王大明");
        // With is_forg false, the extras are stored, the url is opened and the activity finishes;
        // with true, it stays open.
        MainActivity activity = launch(fromNotification(false));
        assertEquals("公告", QueryPreferences.getNotyTitle(app));
        assertEquals("今日停班", QueryPreferences.getNotyMessage(app));
        assertEquals("https://news.example/1", QueryPreferences.getNotyUrl(app));
        assertEquals("1.9", QueryPreferences.getNotyLastVer(app));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://news.example/1"), browser.getData());
        assertTrue(activity.isFinishing());

        closeActivities();
        assertFalse(launch(fromNotification(true)).isFinishing());
    }

    @Test
    public void newerVersionDownloadsAndOpensInstaller() throws Exception {
        byte[] apk = new byte[4096];
        // The fixed seed makes the APK bytes the same on every run.
        new Random(7).nextBytes(apk);
        Files.write(new File(server.dir, "fdwari.apk").toPath(), apk);
        registerDriver("D001", "王大明");
        // 1.10 must count as newer than the build's 1.9; as plain strings it would sort lower, so
        // this checks a comparison done part by part.
        QueryPreferences.setNotyLastVer(app, "1.10");
        launch();

        assertEquals("有更新版本，是否下載並安裝新版本？", dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        runServices(MyChkVerIntentService.class);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            // One spare byte lets the loop prove the content is no longer than the APK.
            byte[] got = new byte[apk.length + 1];
            int n = 0;
            for (int r; (r = in.read(got, n, got.length - n)) > 0; ) n += r;
            assertEquals(apk.length, n);
            assertArrayEquals(apk, Arrays.copyOf(got, n));
        }

        // A failed download must start no installer.
        System.setProperty("http.proxyPort", "1");
        MyChkVerIntentService.startActionGET(app);
        runServices(MyChkVerIntentService.class);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void olderOrSameVersionAsksNothing() {
        registerDriver("D001", "王大明");
        QueryPreferences.setNotyLastVer(app, "1.9");
        // Raising the installed version name above the pushed one must produce no dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
        launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void jobServiceRunsAndStops() {
        Intent job = new Intent(app, MyJobService.class);
        assertNotNull(app.getPackageManager().resolveService(job, 0));
        MyJobService service = Robolectric.buildService(MyJobService.class, job).create().startCommand(0, 1).get();
        // The service is expected to have stopped itself by the time startCommand returns.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
