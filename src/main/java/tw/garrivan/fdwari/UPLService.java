package tw.garrivan.fdwari;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Uploads photos from Pictures/fdwari to the app server. The intent's data is the photo's file
 * name, or "NULL.jpg" for every photo still waiting in the folder. Each photo the server took is
 * deleted; the outcome goes to MainActivity's ResponseReceiver: status 0 with the photos sent, 1
 * with the photos the server refused, 2 with the error when the server could not be reached.
 */
public class UPLService extends IntentService {
    private static final String TAG = "UPLService";

    public UPLService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fdwari");
        // "NULL.jpg" selects every .jpg still in the folder; any other name sends just that one
        // file.
        String file_name = intent.getData().toString();
        String[] files = file_name.equals("NULL.jpg") ? mediaStorageDir.list(new ImageFilter()) : new String[]{file_name};

        // The map is shared across the loop; FILE_NAME is overwritten for each photo before the
        // query is built.
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("IME_NO", intent.getStringExtra("tw.garrivan.fdwari.IME_NO"));
        postDataParams.put("DRV_NO", intent.getStringExtra("tw.garrivan.fdwari.DRV_NO"));
        postDataParams.put("APP_VER", intent.getStringExtra("tw.garrivan.fdwari.APP_VER"));

        Intent status = new Intent("tw.garrivan.fdwari.BROADCAST_ACTION");
        int sent = 0;
        int refused = 0;
        try {
            for (String name : files) {
                File pic = new File(mediaStorageDir, name);
                postDataParams.put("FILE_NAME", name);
                if (sendPicture(pic, RegistrationIntentService.getPostDataString(postDataParams))) {
                    // A photo is deleted only after the server accepted it, so refused or unsent
                    // photos remain for a later resend.
                    pic.delete();
                    sent++;
                } else {
                    refused++;
                }
            }
            // Any refusal reports status 1 with the refused count, hiding the sent count. Example:
            // 3 sent and 1 refused gives status 1 with 1.
            status.putExtra("tw.garrivan.fdwari.STATUS", refused > 0 ? 1 : 0);
            status.putExtra("tw.garrivan.fdwari.PIC_NUMS", refused > 0 ? refused : sent);
        } catch (Exception e) {
            Log.e(TAG, "Error HttpPost: " + e.getMessage(), e);
            status.putExtra("tw.garrivan.fdwari.STATUS", 2);
            status.putExtra("tw.garrivan.fdwari.UPL_ERR", e.toString());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    /** Posts the photo's bytes with the fields in the query; true when the server answers OK. */
    private boolean sendPicture(File pic, String query) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://app-server.example/uplPIC.aspx?" + query).openConnection();
        conn.setReadTimeout(15000);
        conn.setConnectTimeout(15000);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "image/jpeg");
        // The byte count is fixed in advance so the body streams without buffering the photo. The
        // bytes copied must equal this length exactly.
        conn.setFixedLengthStreamingMode((int) pic.length());
        copy(new FileInputStream(pic), conn.getOutputStream());
        String str = "";
        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null) str += line;
        }
        // A body without "ret_c" makes getString throw, which the caller reports as status 2.
        return str.length() > 0 && new JSONObject(str).getString("ret_c").startsWith("OK");
    }

    /** Copies in to out and closes both. */
    static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        } finally {
            in.close();
            out.close();
        }
    }
}
