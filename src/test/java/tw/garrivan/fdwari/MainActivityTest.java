/*
 * Checks what MainActivity shows and does at launch and through its options menu. This covers the
 * landscape camera screen with its preview and overlay, the driver line before and after
 * registration, and the error when the camera is held elsewhere. It also covers the permission
 * request that closes the app when refused, the autofocus toggle and the version dialog.
 */
package tw.garrivan.fdwari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.JpegCamera;

public class MainActivityTest extends AppTestBase {

    @Test
    public void launcherOpensCameraScreenWithDriverLine() {
        MainActivity activity = launch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotNull(MainActivity.mCamera);
        FrameLayout preview = activity.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        // A FrameLayout draws its children in order, so the frame overlay is drawn over the
        // preview.
        assertTrue(preview.getChildAt(1) instanceof DrawView);
        assertEquals("尚未註冊！", ((TextView) activity.findViewById(R.id.textDRV_INFO)).getText().toString());
        assertEquals("", ((EditText) activity.findViewById(R.id.FDW_NOTextBox)).getText().toString());
        assertEquals("登錄", ((Button) activity.findViewById(R.id.btn_reg)).getText().toString());
        assertEquals("查貨", ((Button) activity.findViewById(R.id.btn_ari)).getText().toString());
        assertEquals("查貨單掃描", ((Button) activity.findViewById(R.id.btn_scan)).getText().toString());
    }

    @Test
    public void registeredDriverShowsNumberAndName() {
        registerDriver("D001", "王大明");
        MainActivity activity = launch();

        // The number and the name are joined by one space.
        assertEquals("D001 王大明", ((TextView) activity.findViewById(R.id.textDRV_INFO)).getText().toString());
    }

    @Test
    public void cameraHeldElsewhereShowsErrorAndSecondBackCameraStaysFree() throws InterruptedException {
        registerDriver("D001", "王大明");
        // Marking id 0 as held makes opening the only back camera fail.
        JpegCamera.held.add(0);
        MainActivity activity = launch();
        assertEquals("無法取得相機控制權。", dialogText());
        Dialog atStart = ShadowDialog.getLatestDialog();
        tapCapture(activity, "FDW123");
        // A capture tap without a camera raises a new error dialog rather than reusing the first.
        assertNotSame(atStart, ShadowDialog.getLatestDialog());
        assertEquals("無法取得相機控制權。", dialogText());
        activity.findViewById(R.id.btn_scan).performClick();
        // Without a camera, scan leaves the number field empty.
        assertEquals("", numberField(activity).getText().toString());

        closeActivities();
        JpegCamera.held.clear();
        // With a second back camera at id 1 and none held, only id 0 is expected to end up held
        // after launch.
        addBackCamera(1);
        launch();
        assertEquals(Collections.singleton(0), JpegCamera.held);
    }

    @Test
    public void missingPermissionAsksAndCloses() {
        // Denying one permission is enough to trigger a request for all five, in the order
        // declared.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = launch();

        assertEquals(Arrays.asList(PERMISSIONS),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals("請充許所有權限，再重新進入APP", dialogText());
        // The activity stays open until the dialog's positive button is tapped.
        assertFalse(activity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void noFocusOptionFlipsSettingAndCheckMark() {
        MainActivity activity = launch();
        Menu menu = menu(activity);
        MenuItem item = menu.findItem(R.id.options_nofoucs);
        assertFalse(item.isChecked());

        activity.onOptionsItemSelected(item);
        // onPrepareOptionsMenu has to run again before the check mark follows the stored
        // preference.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(QueryPreferences.getNoAutofocusKey(app));
        assertTrue(item.isChecked());

        activity.onOptionsItemSelected(item);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(QueryPreferences.getNoAutofocusKey(app));
        assertFalse(item.isChecked());
    }

    @Test
    public void versionOptionShowsManifestVersionName() {
        MainActivity activity = launch();
        select(activity, R.id.options_version);

        // The text shows the version name the build reports, as read from the manifest.
        assertEquals("VersionCode: 1.9", dialogText());
    }
}
