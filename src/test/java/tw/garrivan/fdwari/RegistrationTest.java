/*
 * Robolectric tests of phone registration. Each one drives the app's screens, runs the started
 * RegistrationIntentService, then checks the token the server recorded, the driver fields saved in
 * QueryPreferences, the toasts and the view state. Registration opens from MainActivity's btn_reg,
 * which starts RegActivity with the token and IMEI as extras. The tests also cover a registered
 * launch that refreshes the driver's name from the server, and a new token that clears the
 * registered flag so that btn_ari is refused.
 */
package tw.garrivan.fdwari;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class RegistrationTest extends AppTestBase {

    /** Taps btn_reg as the driver does and opens the registration screen it starts. */
    private RegActivity openRegistration() {
        MainActivity activity = launch();
        activity.findViewById(R.id.btn_reg).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), intent.getComponent().getClassName());
        // The launching screen is paused and stopped before RegActivity starts, as on a device
        // when one screen covers another.
        main.pause().stop();
        return start(Robolectric.buildActivity(RegActivity.class, intent));
    }

    /**
     * Fills the mobile number box and taps sendREG, leaving any started service for the caller to
     * run with runServices.
     */
    private static void send(RegActivity reg, String mobNo) {
        ((EditText) reg.findViewById(R.id.MOB_NOTextBox)).setText(mobNo);
        reg.findViewById(R.id.sendREG).performClick();
    }

    @Test
    public void registerSavesDriverAndClosesScreen() throws Exception {
        RegActivity reg = openRegistration();
        String token = reg.getIntent().getStringExtra("EXTRA_TOKEN");
        assertEquals(IMEI, reg.getIntent().getStringExtra("EXTRA_IMEID"));
        assertNotNull(token);

        send(reg, "0912345678");
        assertEquals(View.GONE, reg.findViewById(R.id.regFORM).getVisibility());
        // The registration request runs only here, so the assertions below see its results rather
        // than just the form's reaction.
        runServices(RegistrationIntentService.class);

        assertEquals(token, server.tokens.get(IMEI));
        assertTrue(QueryPreferences.getAppServerOk(app));
        assertEquals("D001", QueryPreferences.getDrvNo(app));
        assertEquals("王大明", QueryPreferences.getDrvNa(app));
        assertEquals("0912345678", QueryPreferences.getMobNo(app));
        assertTrue(FirebaseMessaging.getInstance().topics.contains("mytopic"));
        assertEquals("註冊完成，OK!", ShadowToast.getTextOfLatestToast());
        assertEquals("D001 王大明", MainActivity.mTextMessage.getText().toString());
        // The screen finishes only after the main looper is advanced by 500 ms, so the close comes
        // a short delay after the success toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registrationErrorsLeavePhoneUnregistered() throws Exception {
        RegActivity reg = openRegistration();

        // A number with no registered row gets the not-registered toast, and the form stays
        // visible for another try.
        send(reg, "0900000000");
        runServices(RegistrationIntentService.class);
        assertEquals("手機號碼尚未登錄!", ShadowToast.getTextOfLatestToast());
        assertFalse(QueryPreferences.getAppServerOk(app));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.regFORM).getVisibility());

        // A known number sent with a different IMEI gets the mismatch toast instead.
        send(reg, "0922333444");
        runServices(RegistrationIntentService.class);
        assertEquals("IMEI_ID不符!", ShadowToast.getTextOfLatestToast());
        assertFalse(QueryPreferences.getAppServerOk(app));
        assertEquals(View.VISIBLE, reg.findViewById(R.id.regFORM).getVisibility());

        // An empty number is refused by the form itself: the box shows an error and no service is
        // started.
        send(reg, "");
        assertEquals("不可空白。", ((EditText) reg.findViewById(R.id.MOB_NOTextBox)).getError().toString());
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(reg).clickMenuItem(android.R.id.home);
        assertTrue(reg.isFinishing());
    }

    @Test
    public void registeredLaunchRefreshesDriverFromServer() throws Exception {
        // The stored name differs from the server's, so seeing the server's name afterwards proves
        // the launch refreshed it.
        registerDriver("D001", "舊名字");
        MainActivity activity = launch();
        runServices(RegistrationIntentService.class);

        assertEquals("D001 王大明", ((TextView) activity.findViewById(R.id.textDRV_INFO)).getText().toString());
        assertEquals("王大明", QueryPreferences.getDrvNa(app));
    }

    @Test
    public void newTokenMarksRegistrationOutdated() {
        registerDriver("D001", "王大明");
        MainActivity activity = launch();
        ((EditText) activity.findViewById(R.id.FDW_NOTextBox)).setText("FDW123");

        // A new token clears the registered flag, so btn_ari stops with the not-registered dialog
        // instead of going on.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken("new-token");
        activity.findViewById(R.id.btn_ari).performClick();

        assertFalse(QueryPreferences.getAppServerOk(app));
        assertEquals("尚未註冊！作業中止。", dialogText());
    }
}
