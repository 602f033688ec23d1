/*
 * Downloads the installer package over HTTP into the app's cache directory on the service's worker
 * thread, then starts the system installer on it. Callers queue the work with startActionGET.
 * onHandleIntent ignores any other action, and it stops after logging on a non-OK status or an I/O
 * error. It reaches the install step only after the whole body has been copied to the file.
 */
package tw.garrivan.fdwari;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's APK from the app server and hands it to Android's package
 * installer through a FileProvider content URI.
 */
public class MyChkVerIntentService extends IntentService {
    private static final String TAG = "MyChkVerIntentService";
    private static final String ACTION_GET = "tw.garrivan.fdwari.action.GET";

    public MyChkVerIntentService() {
        super(TAG);
    }

    public static void startActionGET(Context context) {
        Intent intent = new Intent(context, MyChkVerIntentService.class);
        intent.setAction(ACTION_GET);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_GET.equals(intent.getAction())) return;
        // The name is fixed, so each download overwrites the last one.
        File apk = new File(getCacheDir(), "fdwari.apk");
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL("http://app-server.example/getAPK.aspx").openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "APK download failed: " + conn.getResponseCode());
                return;
            }
            // copy closes both streams, so the file is complete on disk before the URI is built
            // from it.
            UPLService.copy(conn.getInputStream(), new FileOutputStream(apk));
        } catch (IOException e) {
            Log.e(TAG, "APK download failed: " + e.getMessage(), e);
            return;
        }
        // The authority must match a declared FileProvider whose paths cover the cache directory,
        // or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "tw.garrivan.fdwari.fileprovider", apk);
        Intent install = new Intent(Intent.ACTION_VIEW);
        install.setDataAndType(uri, "application/vnd.android.package-archive");
        // A service has no task of its own, so NEW_TASK is required; the read grant lets the
        // installer open the content URI.
        install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(install);
    }
}
