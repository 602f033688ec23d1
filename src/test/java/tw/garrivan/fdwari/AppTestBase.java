/*
 * Sets up each Robolectric test as a phone the app can run on: all permissions granted, the camera
 * feature with one back camera at id 0, no camera held, and the device id set. An AppServer rooted
 * in a temporary folder answers HTTP through the JVM's proxy settings. Subclasses launch
 * MainActivity, drain queued services with runServices and drive the screen through the static
 * helpers. Every started activity is recorded, so that tearDown can close it, release the camera
 * and stop the server.
 */
package tw.garrivan.fdwari;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;

import stubs.AppServer;
import stubs.JpegCamera;

/**
 * The phone as a user has it: the five permissions granted, a back camera, this phone's IMEI, and
 * the app-server stand-in reached through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = JpegCamera.class)
public abstract class AppTestBase {
    static final String IMEI = "358240051111110";
    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    AppServer server;
    Application app;
    ActivityController<MainActivity> main;
    /**
     * Filled by start and emptied by closeActivities.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUpPhone() throws IOException {
        app = RuntimeEnvironment.getApplication();
        server = new AppServer(tmp.getRoot());
        server.useAsProxy();
        shadowOf(app).grantPermissions(PERMISSIONS);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // ShadowCamera keeps camera info in static state that outlives a test, so it is cleared
        // before the single back camera is added.
        ShadowCamera.clearCameraInfo();
        addBackCamera(0);
        // Cleared so that no camera id stays marked as held from an earlier test.
        JpegCamera.held.clear();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(IMEI);
    }

    @After
    public void tearDownPhone() {
        closeActivities();
        server.stop();
    }

    void closeActivities() {
        // releaseCamera runs only after every activity has closed, because mCamera is a static
        // field that outlives them.
        for (ActivityController<?> controller : started) controller.close();
        started.clear();
        MainActivity.releaseCamera();
    }

    static void addBackCamera(int id) {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(id, back);
    }

    void registerDriver(String drvNo, String drvNa) {
        // Writing these preferences before launch makes the activity start as a registered driver.
        QueryPreferences.setAppServerOk(app, true);
        QueryPreferences.setDrvNo(app, drvNo);
        QueryPreferences.setDrvNa(app, drvNa);
    }

    /** Starts MainActivity as the launcher does, with the manifest's MAIN intent. */
    MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // This fails if the manifest declares no launcher activity.
        assertNotNull(intent);
        return launch(intent);
    }

    MainActivity launch(Intent intent) {
        main = Robolectric.buildActivity(MainActivity.class, intent);
        return start(main);
    }

    <T extends Activity> T start(ActivityController<T> controller) {
        started.add(controller);
        // setup drives create, start, postCreate, resume and visible; idle then runs the work they
        // posted to the main thread.
        controller.setup();
        idle();
        return controller.get();
    }

    /**
     * Runs every started service in turn as Android would, each found through the manifest, and
     * returns the intent that started the expected one.
     */
    @SuppressWarnings("unchecked")
    Intent runServices(Class<? extends IntentService> expected) throws ClassNotFoundException {
        Intent found = null;
        // getNextStartedService removes each intent it returns, and the loop runs until the queue
        // is empty, so services started during the loop also run.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // A service the manifest does not declare makes resolveService return null, and the
            // test fails here.
            ServiceInfo info = app.getPackageManager().resolveService(intent, 0).serviceInfo;
            // The IntentService runs synchronously on the test thread.
            Robolectric.buildIntentService((Class<? extends IntentService>) Class.forName(info.name), intent)
                    .create().handleIntent().destroy();
            idle();
            // If the expected service ran more than once, the last intent is returned.
            if (info.name.equals(expected.getName())) found = intent;
        }
        assertNotNull(expected.getSimpleName() + " was not started", found);
        return found;
    }

    /** Types the number and taps btn_ari once the 1 s debounce has passed. */
    static void tapCapture(MainActivity activity, String number) throws InterruptedException {
        numberField(activity).setText(number);
        // 1001 ms is one more than the 1000 ms window, so a tap earlier in the same test cannot
        // swallow this one.
        Thread.sleep(1001);
        activity.findViewById(R.id.btn_ari).performClick();
    }

    static EditText numberField(MainActivity activity) {
        return activity.findViewById(R.id.FDW_NOTextBox);
    }

    static File picturesDir() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fdwari");
    }

    /** The menu as the action bar builds it. */
    static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        // Running both callbacks also applies the check marks and visibility set in
        // onPrepareOptionsMenu.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    static void select(Activity activity, int id) {
        // A new menu is built for each selection, so the item reflects the current preferences.
        activity.onOptionsItemSelected(menu(activity).findItem(id));
        idle();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        // AlertDialog puts its message text in the view with id android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void idle() {
        // The main looper is paused, so broadcasts and posted runnables run only when this is
        // called.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
