/*
 * Runs as a background service that talks to an app server over HTTP POST in one of two modes,
 * chosen by an intent extra: registering the device's FCM token with its mobile number and IMEI,
 * or looking up the driver tied to an IMEI. The static factory methods build the intents, and
 * onHandleIntent sends each one to sendRegistrationToServer or getEmpInfo. Both of those encode
 * form data with getPostDataString, parse a JSON reply and store the driver number and name
 * through QueryPreferences. Results reach the rest of the app as EventBus MessageEvent posts and
 * as stored success flags. After a successful registration the service subscribes to an FCM topic.
 */
package tw.garrivan.fdwari;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * IntentService hands each intent to onHandleIntent on one worker thread, one at a time, so the
 * blocking HTTP calls below stay off the main thread and two requests of this service never
 * overlap.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegAppServer";
    private static final String[] TOPICS = {"global"};
    private static final String EXTRA_MOB_NO = "EXTRA_MOB_NO";
    private static final String EXTRA_IMEID = "EXTRA_IMEID";
    private static final String EXTRA_TOKEN = "EXTRA_TOKEN";
    private static final String EXTRA_SRT_C = "EXTRA_SRT_C"; //1:登錄LSN Server參數;     //2:查詢司機資料
    /**
     * Builds a registration request; all three values become POST fields, so none of them may be
     * null (see getPostDataString).
     */
    public static Intent newIntent(Context context, String mobno,String imei_id,String token) {
        Intent intent= new Intent(context, RegistrationIntentService.class);
        intent.putExtra(EXTRA_SRT_C,"1");
        intent.putExtra(EXTRA_MOB_NO,mobno);
        intent.putExtra(EXTRA_IMEID,imei_id);
        intent.putExtra(EXTRA_TOKEN,token);
        return intent;
    }
    /**
     * Builds a driver lookup request that carries only the IMEI; onHandleIntent reads the token
     * and mobile number only on the registration path.
     */
    public static Intent newIntent2(Context context, String imei_id) {
        Intent intent= new Intent(context, RegistrationIntentService.class);
        intent.putExtra(EXTRA_SRT_C,"2");
        intent.putExtra(EXTRA_IMEID,imei_id);
        return intent;
    }

    /**
     * IntentService needs a no-argument constructor; the name passed to super names its worker
     * thread.
     */
    public RegistrationIntentService() {
        super(TAG);
    }
    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any mode value other than "2" falls through to registration; extras that a given intent
        // lacks are read as null and go unused on the other path.
        String srt_c = intent.getStringExtra(EXTRA_SRT_C);
        String token = intent.getStringExtra(EXTRA_TOKEN);
        String imei_id = intent.getStringExtra(EXTRA_IMEID);
        String mobno = intent.getStringExtra(EXTRA_MOB_NO);
        try {
            //先查詢司機資料
            if (srt_c.equals("2")){
                int ret_c = getEmpInfo(imei_id);
                if (ret_c != 0) {
                    Log.d(TAG, "Failed to get emp info");
                    // A lookup failure only clears the stored lookup flag; this path posts no
                    // message of its own.
                    QueryPreferences.setSitRegOk(MyApplication.getAppContext(), false);
                }else
                    QueryPreferences.setSitRegOk(MyApplication.getAppContext(), true);
                return;
            }
            //注冊FCM Token
            int ret_c = sendRegistrationToServer(mobno, imei_id,token);
            if (ret_c != 0) {
                Log.d(TAG, "Failed to complete token refresh");
                QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
                // Each nonzero code maps to one user message: 1 for an unregistered number, 2 for
                // an IMEI mismatch, -1 for no network or a failed request, and any other value (3)
                // for another server error.
                if (ret_c == 1)
                    EventBus.getDefault().post(new MessageEvent(1, "手機號碼尚未登錄!"));
                else if (ret_c == 2)
                    EventBus.getDefault().post(new MessageEvent(1, "IMEI_ID不符!"));
                else if (ret_c == -1)
                    EventBus.getDefault().post(new MessageEvent(1, "註冊LSN SERVER失敗!"));
                else
                    EventBus.getDefault().post(new MessageEvent(1, "註冊LSN SERVER失敗!(3)"));
                return;
            } else {
                // 訂閱Topic到FirebaseMessaging
                subscribeTopics(token);
                // The server flag is stored as true only after subscribeTopics returns.
                QueryPreferences.setAppServerOk(MyApplication.getAppContext(), true);
                EventBus.getDefault().post(new MessageEvent(0,"註冊完成，OK!"));
            }
        } catch (MalformedURLException ex) {
            // Any exception that escapes either mode lands in one of these handlers, which store
            // false for the server flag and post a generic code 1 message.
            Log.e(TAG, "MalformedURLException: " + ex.getMessage(), ex);
            QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
            EventBus.getDefault().post(new MessageEvent(1,"Fail!"));
        } catch (IOException ex) {
            Log.e(TAG, "Error HttpPost: " + ex.getMessage(), ex);
            QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
            EventBus.getDefault().post(new MessageEvent(1,"Fail!"));
        }
        catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            QueryPreferences.setAppServerOk(MyApplication.getAppContext(), false);
            EventBus.getDefault().post(new MessageEvent(1, "Fail!"));
        }
    }

    /**
     * Posts the IMEI as IME_NO and returns 0 when the reply's ret_c starts with "OK", else -1;
     * with no network it returns -1 without sending a request. On success it also posts code 8
     * with "drv_no drv_na" and stores both fields and the lookup flag. Exceptions inside the
     * request are caught and printed, so a timeout or a bad reply shows up as -1, not as a throw.
     */
    private int getEmpInfo(String IMEI_ID) throws IOException{
        if (!isNetworkAvailableAndConnected())
            return -1;
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("IME_NO",IMEI_ID);
        String str="";
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        JSONObject json=null;
        // becomes 0 as soon as the server answers OK, even if reading the driver fields fails afterwards
        int result = -1;
        try {
            conn= (HttpURLConnection) new URL("http://app-server.example/getEMPINFO?.aspx").openConnection();
            // Both timeouts are 15000 ms, so a silent server can block the worker thread for up to
            // 15 s in each phase.
            conn.setReadTimeout(15000 );
            conn.setConnectTimeout( 15000 );
            conn.setRequestMethod("POST");
            conn.setDoInput(true );
            conn.setDoOutput(true );
            OutputStream os= conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8" ));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            // Closing the writer completes the form body before getResponseCode waits for the
            // reply.
            writer.close();
            os.close();
            int responseCode=conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK){
                String line;
                bufferedReader= new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Lines are joined with no separator, which does not matter when the body is JSON.
                while ((line=bufferedReader.readLine()) != null) {
                    str+=line;
                }
            }
            else
                str = "";
            // A non-200 reply leaves str empty, and parsing an empty string throws JSONException,
            // so that case ends in the catch with result still -1.
            json = new JSONObject(str);
            if (json.getString("ret_c").startsWith("OK")) {
                result = 0;
                String drv_info=json.getString("drv_no")+" "+json.getString("drv_na");
                EventBus.getDefault().post(new MessageEvent(8, drv_info));
                QueryPreferences.setSitRegOk(MyApplication.getAppContext(), true);
                QueryPreferences.setDrvNo(MyApplication.getAppContext(), json.getString("drv_no"));
                QueryPreferences.setDrvNa(MyApplication.getAppContext(), json.getString("drv_na"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // An IOException from close is not caught inside this method and propagates to
            // onHandleIntent.
            if (bufferedReader != null) bufferedReader.close();
            if (conn != null) conn.disconnect();
        }
        return result;
    }
    /**
     * Registers the FCM token of this device with the app server.
     *
     * @param mob_no    mobile number of the driver
     * @param imei_id   device IMEI
     * @param token FCM registration token
     * @return 0:成功; 1:手機號碼尚未登錄; 2:IMEI_ID不符; -1:註冊LSN SERVER失敗，3:其他失敗
     */
    private int sendRegistrationToServer(String mob_no, String imei_id, String token) throws IOException {
        // With no network this returns -1 before any request, the same code as a failed request.
        if (!isNetworkAvailableAndConnected())
            return -1;
        PackageManager manager = this.getPackageManager();
        String version = "0";
        // If the package lookup fails, version keeps "0".
        try {
            PackageInfo info = manager.getPackageInfo("tw.garrivan.fdwari",0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String LSN_SERVER_APP_ID="009";
        // Six fields are sent; getPostDataString emits them in HashMap iteration order, not in
        // insertion order.
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("APP_ID",LSN_SERVER_APP_ID);
        postDataParams.put("IME_NO",imei_id);
        postDataParams.put("TOKEN",token);
        postDataParams.put("PACKAGE_NAME","tw.garrivan.fdwari");
        postDataParams.put("APP_VER", version);
        postDataParams.put("MOB_NO",mob_no);
        String str="";
        HttpURLConnection conn = null;
        BufferedReader bufferedReader = null;
        JSONObject json=null;
        try {
            conn= (HttpURLConnection) new URL("http://app-server.example/regTOKEN5.aspx").openConnection();
            conn.setReadTimeout(15000 );
            conn.setConnectTimeout( 15000 );
            conn.setRequestMethod("POST");
            conn.setDoInput(true );
            conn.setDoOutput(true );
            OutputStream os= conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8" ));
            writer.write(getPostDataString(postDataParams));
            writer.flush();
            writer.close();
            os.close();
            int responseCode=conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK){
                String line;
                bufferedReader= new BufferedReader(new InputStreamReader(conn.getInputStream()));
                while ((line=bufferedReader.readLine()) != null) {
                    str+=line;
                }
            }
            else
                str = "";
            json = new JSONObject(str);
            // Success needs ret_c to begin with "OK0", a stricter check than the "OK" prefix in
            // getEmpInfo. On any other reply the stored driver number, name and mobile number are
            // cleared and code 8 "未註冊" is posted before the prefix picks the code: "ERR2xyz"
            // returns 2, and "ERR9" returns 3.
            if (!json.getString("ret_c").startsWith("OK0")) {
                EventBus.getDefault().post(new MessageEvent(8, "未註冊"));
                QueryPreferences.setSitRegOk(MyApplication.getAppContext(), false);
                QueryPreferences.setDrvNo(MyApplication.getAppContext(), "");
                QueryPreferences.setDrvNa(MyApplication.getAppContext(), "");
                QueryPreferences.setMobNo(MyApplication.getAppContext(), "");
                if (json.getString("ret_c").startsWith("ERR1"))
                    return 1;
                else if (json.getString("ret_c").startsWith("ERR2"))
                    return 2;
                else
                    return 3;
            }
        } catch (Exception e) {
            // Network errors, non-200 replies (the empty body fails to parse) and a missing ret_c
            // all return -1; the finally block still runs, both after this return and after the
            // returns inside the try.
            e.printStackTrace();
            return -1;
        } finally {
            if (bufferedReader != null) bufferedReader.close();
            if (conn != null) conn.disconnect();
        }
        // Reached only after an "OK0" reply. If drv_no or drv_na is missing, nothing after the
        // failing read is posted or stored, yet the method still returns 0.
        try{
            String drv_info=json.getString("drv_no")+" "+json.getString("drv_na");
            EventBus.getDefault().post(new MessageEvent(8, drv_info));
            QueryPreferences.setSitRegOk(MyApplication.getAppContext(), true);
            QueryPreferences.setDrvNo(MyApplication.getAppContext(), json.getString("drv_no"));
            QueryPreferences.setDrvNa(MyApplication.getAppContext(), json.getString("drv_na"));
            QueryPreferences.setMobNo(MyApplication.getAppContext(), mob_no);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    /**
     * Builds a form-encoded body. Each key and value is URL-encoded as UTF-8 and pairs are joined
     * by "&". For example, MOB_NO "0912 345" and IME_NO "35" give "MOB_NO=0912+345&IME_NO=35" or
     * the reverse order, since HashMap order is unspecified. An empty map yields an empty string,
     * and a null value makes URLEncoder.encode throw NullPointerException.
     */
    static String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for(Map.Entry<String, String> entry : params.entrySet()){
            // The flag puts "&" only between pairs, never before the first one.
            if (first)
                first = false;
            else
                result.append("&");
            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }
    /**
     * Subscribes to the "mytopic" FCM topic.
     *
     * @param token FCM token (not used)
     * @throws IOException declared for callers
     */
    private void subscribeTopics(String token) throws IOException {
        // The token argument is not passed on; subscribeToTopic works on this app instance's own
        // token and completes asynchronously, so this returns before the subscription is
        // confirmed.
        FirebaseMessaging.getInstance().subscribeToTopic("mytopic");
    }
    /**
     * getActiveNetworkInfo returns null when there is no default network; otherwise the result is
     * that network's connected state. Both request methods call this first and turn false into -1.
     */
    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();
        return isNetworkConnected;
    }
}
