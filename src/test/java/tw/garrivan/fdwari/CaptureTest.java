/*
 * Exercises capture on a registered driver's screen: typing a number, tapping capture, answering
 * autofocus, saving the JPEG to the pictures folder and uploading it through UPLService to
 * AppServer. cameraScreen builds that screen; it runs the registration service and calls
 * surfaceCreated by hand so the preview starts. Other tests cover refused and failed uploads, the
 * scanner hand-off, resending from the menu and recapturing the last number.
 */
package tw.garrivan.fdwari;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import stubs.JpegCamera;

public class CaptureTest extends AppTestBase {

    /** A registered driver's camera screen with its preview surface created. */
    private MainActivity cameraScreen() throws ClassNotFoundException {
        registerDriver("D001", "王大明");
        MainActivity activity = launch();
        // Drains what the launch queued, so later runServices calls mainly see uploads.
        runServices(RegistrationIntentService.class);
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((CameraPreview) preview.getChildAt(0)).getFakeSurfaceHolder();
        // The fake holder never creates a surface itself; calling the callbacks here runs
        // CameraPreview.startPreview on the camera that the launch opened.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return activity;
    }

    /** Answers the autofocus request that a capture makes. */
    private static void focus() {
        ShadowCamera camera = Shadow.extract(MainActivity.mCamera);
        // With autofocus on, a capture must ask for focus first; reporting success lets the
        // picture be taken.
        assertTrue(camera.hasRequestedAutoFocus());
        camera.invokeAutoFocusCallback(true, MainActivity.mCamera);
        idle();
    }

    private void goOffline() {
        // A null active network is the offline case.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void captureSavesNamedPhoto() throws Exception {
        MainActivity activity = cameraScreen();
        tapCapture(activity, "FDW123");
        focus();

        File[] photos = picturesDir().listFiles();
        assertEquals(1, photos.length);
        // The name is ARI_, eight digits, an underscore and six digits, followed by the typed
        // number.
        assertTrue(photos[0].getName(), photos[0].getName().matches("ARI_\\d{8}_\\d{6}FDW123\\.jpg"));
        // The saved bytes must be exactly what the shadow camera delivered.
        assertArrayEquals(JpegCamera.picture(), Files.readAllBytes(photos[0].toPath()));
        assertEquals("拍攝OK!  1", ShadowToast.getTextOfLatestToast());
        // After saving, the field is cleared and the preview is running again, ready for the next
        // shot.
        assertEquals("", numberField(activity).getText().toString());
        assertTrue(((ShadowCamera) Shadow.extract(MainActivity.mCamera)).isPreviewing());
    }

    @Test
    public void captureRules() throws Exception {
        MainActivity activity = cameraScreen();

        // The rules are checked one after another on the same screen, so each changed setting is
        // restored right after its own check.
        QueryPreferences.setAppServerOk(app, false);
        tapCapture(activity, "FDW123");
        assertEquals("尚未註冊！作業中止。", dialogText());
        QueryPreferences.setAppServerOk(app, true);

        tapCapture(activity, "");
        assertEquals("查貨號碼不可空白。", numberField(activity).getError().toString());

        // A number with parent-directory segments must give the file-creation error and leave no
        // file one level up or in the pictures folder.
        tapCapture(activity, "/../../x");
        focus();
        assertEquals("照片檔案建立失敗。", dialogText());
        assertFalse(new File(picturesDir().getParentFile(), "x.jpg").exists());
        assertEquals(0, picturesDir().list().length);

        // Offline, the photo is still saved (count 1) and the preview resumes, but no upload
        // service is queued.
        goOffline();
        tapCapture(activity, "FDW456");
        focus();
        assertEquals("查無可用網路連線!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, picturesDir().list().length);
        assertTrue(((ShadowCamera) Shadow.extract(MainActivity.mCamera)).isPreviewing());
        assertNull(shadowOf(app).getNextStartedService());

        // With autofocus turned off, the capture finishes without a focus request, so the second
        // photo appears without calling focus().
        select(activity, R.id.options_nofoucs);
        tapCapture(activity, "FDW789");
        assertFalse(((ShadowCamera) Shadow.extract(MainActivity.mCamera)).hasRequestedAutoFocus());
        assertEquals(2, picturesDir().list().length);
    }

    @Test
    public void captureUploadsPhoto() throws Exception {
        MainActivity activity = cameraScreen();
        tapCapture(activity, "FDW123");
        focus();
        File photo = picturesDir().listFiles()[0];
        byte[] bytes = Files.readAllBytes(photo.toPath());

        Intent upload = runServices(UPLService.class);
        // The photo's file name travels as the intent's data, and the phone, driver and version
        // values travel as extras.
        assertEquals(photo.getName(), upload.getData().toString());
        assertEquals(IMEI, upload.getStringExtra("tw.garrivan.fdwari.IME_NO"));
        assertEquals("D001", upload.getStringExtra("tw.garrivan.fdwari.DRV_NO"));
        assertEquals("1.9", upload.getStringExtra("tw.garrivan.fdwari.APP_VER"));
        // The server must hold identical bytes, and the local copy is gone once the server
        // answered OK.
        assertArrayEquals(bytes, Files.readAllBytes(new File(server.dir, "uploads/" + photo.getName()).toPath()));
        assertFalse(photo.exists());
        assertEquals("上傳OK!  1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadFailuresKeepPhoto() throws Exception {
        MainActivity activity = cameraScreen();
        // The server answers without an OK result, so UPLService reports status 1 and keeps the
        // photo.
        server.refuseUploads = true;
        tapCapture(activity, "FDW123");
        focus();
        runServices(UPLService.class);
        assertEquals("上傳失敗!  1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, picturesDir().list().length);

        // Port 1 on the proxy host is expected to refuse the connection, sending the upload down
        // its exception path (status 2).
        System.setProperty("http.proxyPort", "1");
        tapCapture(activity, "FDW456");
        focus();
        runServices(UPLService.class);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("上傳錯誤!  "));
        assertEquals(2, picturesDir().list().length);
    }

    @Test
    public void scanFreesCameraAndFillsNumber() throws Exception {
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        MainActivity activity = cameraScreen();

        activity.findViewById(R.id.btn_scan).performClick();
        // Scan releases the camera before handing off; the scanner component registered above lets
        // the SCAN intent resolve.
        assertNull(MainActivity.mCamera);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());

        // Replays leaving for the scanner and coming back, with the result delivered between
        // restart and resume as on a device; the camera is open again afterwards.
        main.pause().stop();
        main.restart();
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "FDW789"));
        main.resume();
        assertEquals("FDW789", numberField(activity).getText().toString());
        assertNotNull(MainActivity.mCamera);
    }

    @Test
    public void sendOptionResendsWaitingPhotos() throws Exception {
        MainActivity activity = cameraScreen();
        picturesDir().mkdirs();
        Files.write(new File(picturesDir(), "ARI_1.jpg").toPath(), JpegCamera.picture());
        Files.write(new File(picturesDir(), "ARI_2.jpg").toPath(), JpegCamera.picture());

        select(activity, R.id.options_send);
        assertEquals("未傳出檔案數: 2", dialogText());
        clickYes();
        assertEquals("是否重新啟動傳輸？", dialogText());
        clickYes();
        // NULL.jpg makes UPLService upload every .jpg still waiting in the folder.
        assertEquals("NULL.jpg", runServices(UPLService.class).getData().toString());
        assertEquals(2, new File(server.dir, "uploads").list().length);
        assertEquals("上傳OK!  2", ShadowToast.getTextOfLatestToast());

        select(activity, R.id.options_send);
        // Zero, because both photos were deleted once the server took them.
        assertEquals("未傳出檔案數: 0", dialogText());

        Files.write(new File(picturesDir(), "ARI_3.jpg").toPath(), JpegCamera.picture());
        goOffline();
        // Offline shows its own dialog even while a photo is waiting.
        select(activity, R.id.options_send);
        assertEquals("無可用網路連線。", dialogText());
    }

    private static void clickYes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void lastNumberOptionCapturesAgain() throws Exception {
        MainActivity activity = cameraScreen();
        tapCapture(activity, "FDW555");
        focus();
        // The upload deletes the first photo, so the single file afterwards must come from the
        // recapture.
        runServices(UPLService.class);

        // The option refills the last number and starts a capture, which then waits for focus.
        select(activity, R.id.options_last_fdw);
        assertEquals("FDW555", numberField(activity).getText().toString());
        focus();
        File[] photos = picturesDir().listFiles();
        assertEquals(1, photos.length);
        assertTrue(photos[0].getName().endsWith("FDW555.jpg"));
    }
}
