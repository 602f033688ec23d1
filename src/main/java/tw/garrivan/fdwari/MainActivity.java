/*
 * Runs a landscape camera screen where a registered driver enters or scans a number into
 * FDW_NOTextBox, takes a photo, saves it as a JPEG named after that number in the public
 * Pictures/fdwari directory, and passes the file name to UPLService for upload. onCreate checks
 * permissions, handles notification extras and the update offer, opens the back camera into
 * CameraPreview with a DrawView overlay, and wires the three buttons. onStart and onStop reopen
 * and release the shared static camera, and they register and unregister the EventBus subscriber
 * and the local ResponseReceiver. A capture goes from doGRAP to onCamAutoFocus or straight to
 * takePicture, then to mPicture; in_process and a one-second debounce keep captures from
 * overlapping. Upload results come back as local broadcasts to ResponseReceiver, while
 * registration and driver updates arrive as MessageEvent posts.
 */
package tw.garrivan.fdwari;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tw.garrivan.letari.ConnectionDetector;

import static android.content.ContentValues.TAG;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

/**
 * Capture state lives in instance fields that the click listeners, camera callbacks and lifecycle
 * methods read and write in turn. Only mCamera is static, so the static releaseCamera and
 * getCameraInstance can manage it.
 */
public class MainActivity extends AppCompatActivity  {

    /**
     * Each call to showDialog, showUnsentFilesDialog, showResendDialog or showCloseAppDialog
     * overwrites builder and alertDialog, so these fields hold only the most recently shown of
     * those dialogs; showUpdateDialog uses a local builder instead.
     */
    AlertDialog alertDialog;
    AlertDialog.Builder builder;

    /**
     * Shows the driver number and name, or the unregistered notice. A MessageEvent with status 8
     * replaces its text.
     */
    public static TextView mTextMessage;

    private DrawView dv;

    public static boolean is_w16h9 = true; // width:height

    /**
     * Filled in onCreate only for registered installs, and set to empty when the package lookup
     * fails. The update check in onCreate reads it.
     */
    public static String version_name;

    private static final int REQUEST_CODE_PERMISSION = 10;
    /**
     * Starts true and is cleared in onCreate when any of the five permissions is missing. onStart
     * and onStop then skip camera handling for the rest of this instance.
     */
    private boolean permission_ok = true;
    /**
     * Set and cleared by the SurfaceHolder callback added in onCreate. doGRAP and doAutoFocus only
     * call autoFocus while it is true.
     */
    private boolean mSurfaceCreated = false;
    /**
     * True means pictures are taken without autofocus. It is loaded from QueryPreferences in
     * onCreate, toggled by the options_nofoucs menu item, and mirrored by that item's check mark.
     */
    private boolean no_autofocus = true;
    private  Intent mServiceIntent= null;
    /**
     * Every assignment in this class sets 0, so getOutputMediaFile always builds the ARI_ name and
     * the button colour changes always apply.
     */
    private int grap_type = 0 ; // 0 ARI; 1 PK4;
    /**
     * Set at the start of doGRAP and cleared once a capture has been handed to the camera or
     * autofocus has reported. While it is set, another tap or menu request is ignored.
     */
    private boolean in_process  = false;
    private File pictureFile;
    /**
     * Count of pictures saved by this activity instance, shown in the toast after each save.
     */
    private int pic_nums = 0;
    private String m_dam_seq;
    private String imei_id;
    private String drv_no;
    /**
     * The number the current capture belongs to. It is copied from FDW_NOTextBox or last_fdw_no
     * before doGRAP runs, used in the file name, and copied to last_fdw_no when an upload result
     * arrives.
     */
    private String fdw_no;
    private String last_fdw_stat;
    /**
     * Number replayed by the options_last_fdw menu item. It stays empty until ResponseReceiver
     * gets status 0, 1 or 2.
     */
    private String last_fdw_no;
    private Date now_time;
    /**
     * Time of the last capture request that passed the debounce; btnARI_OnClick ignores taps less
     * than 1000 ms after it.
     */
    private Date last_time;
    private IntentFilter statusIntentFilter;
    /**
     * Created in onCreate only when all permissions were granted. It is registered in onStart and
     * unregistered in onStop.
     */
    private ResponseReceiver mResponseReceiver = null;

    private TextView FDW_NOTextBox = null;

    /**
     * Static so the static releaseCamera and getCameraInstance can open and drop it. It is null
     * whenever no camera is held, which doGRAP, onStart and onActivityResult check.
     */
    public static Camera mCamera;
    private CameraPreview mPreview;
    private SurfaceHolder holder;


    //設定按鈕事件
    // OnClickListener 事件定義
    private View.OnClickListener btnREG_OnClick = new View.OnClickListener(){
        public void onClick(View v) {
            // Fetches the Firebase instance ID asynchronously. Only a successful task with a
            // non-null result opens RegActivity, passing the device ID and the token. A failed
            // task is only logged, with no dialog; a null result shows a dialog.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getInstanceId failed", task.getException());
                                return;
                            }
                            if(task.getResult() != null) {
                                String token = task.getResult().getToken();
                                Intent intent = RegActivity.newIntent(MainActivity.this,imei_id,token);
                                startActivity(intent);
                            } else {
                                showDialog( MainActivity.this , "token 取得失敗。");
                            }
                        }
                    });
        }
    };

    /**
     * Gives the camera to the ZXing scanner. The preview is stopped and the camera released so the
     * scanner activity can use it, and the number box is cleared. The scanned text comes back
     * through onActivityResult, and onStart reopens the camera when it finds mCamera null.
     */
    private View.OnClickListener btnSCAN_OnClick = new View.OnClickListener(){
        public void onClick(View v) {
            if (!QueryPreferences.getAppServerOk(MainActivity.this)) {
                showDialog( MainActivity.this ,"尚未註冊！作業中止。");
                return;
            }
            if (mCamera != null) mCamera.stopPreview();
            releaseCamera();
            FDW_NOTextBox.setText("");

            try {
                // Blocks the main thread for 200 ms between releasing the camera and starting the
                // scan.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            IntentIntegrator zxScan = new IntentIntegrator(MainActivity.this);
            zxScan.initiateScan();

        }
    };

    /**
     * Runs the checks in this order: registered, driver number set, number entered, debounce, not
     * already capturing. Only when all pass does it start doGRAP.
     */
    private View.OnClickListener btnARI_OnClick = new View.OnClickListener(){

        public void onClick(View v) {
            if (!QueryPreferences.getAppServerOk(MainActivity.this)) {
                showDialog( MainActivity.this ,"尚未註冊！作業中止。");
                return;
            }
            // Unregistered installs are already stopped above, so this rejects a registered
            // install whose stored driver number is empty.
            if (drv_no.equals("")) {
                showDialog( MainActivity.this , "司機編號不可空白。");
                return;
            }

            fdw_no = FDW_NOTextBox.getText().toString();
            if ( TextUtils.isEmpty(fdw_no) ) {
                FDW_NOTextBox.setError("查貨號碼不可空白。");
                return;
            }

            // Marks the capture as ARI for the file name and the button colour.
            grap_type = 0 ;
            // Debounce example: with last_time at 10 000 ms, a tap at 10 600 ms returns here,
            // while a tap at 11 200 ms passes and moves last_time to 11 200.
            now_time = new Date();
            if ((now_time.getTime() - last_time.getTime()) < 1000)
                return;

            last_time = new Date();

            // last_time is already updated above, so a tap rejected here still restarts the
            // one-second window.
            if (in_process) return;

            doGRAP();
        }
    };

    /**
     * Receives the JPEG bytes, because it is passed as the third (JPEG) argument of every
     * takePicture call.
     */
    private Camera.PictureCallback mPicture = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // takePicture stops the preview, so it is restarted after every capture, before any
            // of the paths below returns.
            mCamera.stopPreview();
            mCamera.startPreview();

            // The name is built from the current fdw_no and the time of saving, not the time of
            // the tap.
            pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);

            if (pictureFile == null){
                showDialog( MainActivity.this ,"照片檔案建立失敗。");
                return;
            }

            // A failure in write or close goes to the IOException handler below.
            // FileNotFoundException covers a file that cannot be opened for writing.
            try {
                FileOutputStream fos = new FileOutputStream(pictureFile);
                try {
                    fos.write(data);
                } finally {
                    fos.close();
                }

                // An empty file counts as a failed save. Nothing is uploaded on this path.
                if (pictureFile.length() == 0 ) {
                    showDialog( MainActivity.this ,"照片檔案存檔失敗。");
                    return;
                }
                // Clears the box after a successful save, so the next number has to be entered or
                // scanned again; fdw_no keeps the saved number for the upload result.
                FDW_NOTextBox.setText("");
                pic_nums++;
                String str = "拍攝OK!  " + Integer.toString(pic_nums);
                Toast.makeText(MainActivity.this, str, Toast.LENGTH_LONG).show();

                // When offline, the picture stays in the fdwari directory and no upload starts.
                // The options_send menu item later counts such files and can start a resend.
                boolean connected = new ConnectionDetector(getApplicationContext()).isConnectingToInternet();
                if ( !connected ) {
                    // No Connection
                    Toast.makeText(MainActivity.this, "查無可用網路連線!", Toast.LENGTH_SHORT ).show();
                    return;
                }

                try {
                    // Blocks the callback thread for one second before reading the version and
                    // starting the upload.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String ver_name = "ERR";
                //-- get Version Name --
                PackageManager pm = MainActivity.this.getPackageManager();
                try {
                    // If the package lookup fails, ver_name stays ERR and that value is sent as
                    // APP_VER.
                    PackageInfo pi = pm.getPackageInfo("tw.garrivan.fdwari",0);
                    ver_name = pi.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                String file_name = pictureFile.getName();
                // Only the bare file name goes in the intent data. The device ID, driver number
                // and version travel as extras under fixed keys.
                mServiceIntent = new Intent(MainActivity.this, UPLService.class);
                mServiceIntent.setData(Uri.parse(file_name));

                Bundle mBundle = new Bundle();
                mBundle.putString("tw.garrivan.fdwari.IME_NO", imei_id);
                mBundle.putString("tw.garrivan.fdwari.DRV_NO", drv_no);
                mBundle.putString("tw.garrivan.fdwari.APP_VER", ver_name);

                mServiceIntent.putExtras(mBundle);

                startService(mServiceIntent);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "File not found: " + e.getMessage());
                showDialog( MainActivity.this , "拍攝失敗!  " + e.getMessage());
            } catch (IOException e) {
                Log.d(TAG, "Error accessing file: " + e.getMessage());
                showDialog( MainActivity.this , "拍攝失敗!  " + e.getMessage());
            }

        }
    };

    /**
     * Called once per autoFocus request. The picture is taken only on success, but the button
     * colour and in_process are reset either way, so after a failed focus the user can tap again.
     */
    Camera.AutoFocusCallback onCamAutoFocus = new Camera.AutoFocusCallback(){

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        @Override
        public void onAutoFocus(boolean success,Camera camera) {

            if (success) {
                mCamera.takePicture(mShutter, null, mPicture);
            }  else {
                String local_msg = "自動對焦失敗，請試一次。";
                showDialog( MainActivity.this ,local_msg);
            }

            // Green marks the button as ready again, undoing the red set in doGRAP.
            if (grap_type == 0) {
                Button BtnARI = findViewById(R.id.btn_ari);
                BtnARI.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                BtnARI.invalidate();
            }

            in_process = false;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                android.hardware.Camera.Parameters params = mCamera.getParameters();
                params.isAutoWhiteBalanceLockSupported();
                params.isAutoExposureLockSupported();
            }
        }

    };

    private Camera.ShutterCallback mShutter = new Camera.ShutterCallback () {
        @Override
        public void onShutter() {
        }
    };

    /**
     * Created in onCreate on the main thread, so the delayed doAutoFocus retry also runs on the
     * main thread.
     */
    private Handler mAutoFocusHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Landscape is requested before any layout is set.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); // 強制橫向
        //-- permission check --------------------
        String[] permissions = {
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.READ_PHONE_STATE
        };

        // If any of the five permissions is missing, one request asks for all of them and the
        // instance is marked as not permitted. The answer arrives in onRequestPermissionsResult.
        try {
            if(ActivityCompat.checkSelfPermission(this, permissions[0])
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, permissions[1])
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, permissions[2])
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, permissions[3])
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(this, permissions[4])
                    != PackageManager.PERMISSION_GRANTED
                    ){
                permission_ok = false;
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSION);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Without permissions the layout is still set behind the close dialog. onCreate returns
        // before the camera, buttons and receiver are created, so fields such as FDW_NOTextBox and
        // mResponseReceiver stay null for this instance.
        if (! permission_ok){
            showCloseAppDialog(this, "請充許所有權限，再重新進入APP");
            // requestWindowFeature must run before setContentView, or Android throws an exception.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.activity_main);
            return;
        }
        ////// FCM ////////

        if (QueryPreferences.getAppServerOk(this)) {
            //get notification message
            String noty_title = "";
            String noty_message = "";
            String noty_url = "";
            String noty_last_ver = "";
            Boolean is_forg = false;

            // Notification data arrives as extras on the launching intent. When there is none,
            // each getStringExtra returns null and is_forg is false.
            Intent intent = getIntent();
            noty_title = intent.getStringExtra("title");
            noty_message = intent.getStringExtra("message");
            noty_url = intent.getStringExtra("url");
            noty_last_ver = intent.getStringExtra("last_ver");
            is_forg = intent.getBooleanExtra("is_forg", false);

            // A title marks the intent as coming from a notification. Its message, title, URL and
            // latest version are kept in QueryPreferences, where the update check below reads the
            // latest version.
            if (noty_title != null) {
                QueryPreferences.setNotyMessage(this, noty_message);
                QueryPreferences.setNotyTitle(this, noty_title);
                QueryPreferences.setNotyUrl(this, noty_url);
                QueryPreferences.setNotyLastVer(this, noty_last_ver);
            }

            // A URL opens the browser. Unless is_forg is true the activity finishes, but the rest
            // of onCreate still runs to its end.
            if (noty_url != null) {
                Uri webpage = Uri.parse(noty_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(browserIntent);

                if (! is_forg) finish();
            }

            //-- get Version Name --
            PackageManager pm = this.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo("tw.garrivan.fdwari",0);
                version_name = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                version_name = "";
            }

            // The update offer appears only when the device is online, a latest version is stored,
            // the installed version is readable, and the stored version is strictly newer.
            if (isNetworkAvailableAndConnected()) {
                String last_ver = QueryPreferences.getNotyLastVer(this);
                if (last_ver != "") {
                    if (version_name != "") {
                        // Dotted versions compare part by part as numbers, so "1.10" is newer
                        // than "1.9".
                        if (compareVersion(last_ver, version_name) > 0) {
                            showUpdateDialog(this, "有更新版本，是否下載並安裝新版本？");
                        }
                    }
                }
            }

        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        mTextMessage = findViewById(R.id.textDRV_INFO);

        // Create a SurfaceView and put it on screen.
        if (!checkCameraHardware(this)) {
            showDialog( this , "照相機硬體有間題。" );
        }else {
            // Opens the back camera into the static mCamera. If that fails, only a dialog is
            // shown, and the preview, overlay and surface callback are not set up.
            getCameraInstance();
            if (mCamera == null) {
                showDialog( this , "無法取得相機控制權。" );
            } else {
                // Views added later to the FrameLayout draw above earlier ones, so DrawView is
                // added after the preview to sit on top of it.
                mPreview = new CameraPreview(this);
                FrameLayout preview = findViewById(R.id.camera_preview);
                preview.addView(mPreview);

                // Create our DrawView on top of the preview
                dv = new DrawView(this);
                preview.addView(dv);



                holder = mPreview.getHolder();

                // Track the surface state so autofocus only runs on an existing surface
                @SuppressWarnings("deprecation")
                int surfaceType = SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS;
                // SURFACE_TYPE_PUSH_BUFFERS is deprecated and ignored on newer API levels, where
                // surfaces set it themselves; older devices need it for a camera preview.
                holder.setType(surfaceType);
                holder.addCallback(new SurfaceHolder.Callback() {
                    @Override
                    public void surfaceDestroyed(SurfaceHolder holder) {
                        mSurfaceCreated = false;
                        Log.d(TAG, "Video capture surface destroyed");
                    }

                    @Override
                    public void surfaceCreated(SurfaceHolder holder) {
                        mSurfaceCreated = true;
                        Log.d(TAG, "Video capture surface created");
                    }

                    @Override
                    public void surfaceChanged(SurfaceHolder holder, int format,
                                               int width, int height) {
                        Log.d(TAG, "Video capture surface changed");
                    }
                });
            }
        }

        mAutoFocusHandler = new Handler();

        //設定按鈕事件
        //登錄
        Button BtnREG = findViewById(R.id.btn_reg);
        BtnREG.setOnClickListener(btnREG_OnClick);
        BtnREG.getBackground().setColorFilter(Color.parseColor("#64D0FF"), PorterDuff.Mode.MULTIPLY);
        //查貨
        Button BtnARI = findViewById(R.id.btn_ari);
        BtnARI.setOnClickListener(btnARI_OnClick);
        BtnARI.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
        //查貨單掃描
        Button BtnSCAN = findViewById(R.id.btn_scan);
        BtnSCAN.setOnClickListener(btnSCAN_OnClick);
        BtnSCAN.getBackground().setColorFilter(Color.parseColor("#FFFF31"), PorterDuff.Mode.MULTIPLY);

        // The device ID is read once here and sent with the registration requests and every
        // upload.
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE));
        imei_id = getDeviceID(telephonyManager);

        no_autofocus = QueryPreferences.getNoAutofocusKey(this);

        // Registered installs show the stored driver number and name, and start
        // RegistrationIntentService with the device ID. Unregistered installs get an empty drv_no.
        if (QueryPreferences.getAppServerOk(this)) {
            drv_no = QueryPreferences.getDrvNo(this);
            String drv_na = QueryPreferences.getDrvNa(this);
            mTextMessage.setText(drv_no+" "+drv_na);
            startService(RegistrationIntentService.newIntent2(this, imei_id));
        } else {
            drv_no = "";
            mTextMessage.setText("尚未註冊！");
        }

        // Seeds the debounce, so a capture tap in the first second after creation is ignored.
        last_time = new Date();

        // Matches the upload status broadcasts that ResponseReceiver handles.
        statusIntentFilter = new IntentFilter("tw.garrivan.fdwari.BROADCAST_ACTION");
        statusIntentFilter.addDataScheme("");
        mResponseReceiver = new ResponseReceiver();

        // Records the activity's start time as HHmmss.
        m_dam_seq = new SimpleDateFormat("HHmmss").format(new Date());
        // Empty until an upload result arrives, so until then the options_last_fdw item only
        // clears the box.
        last_fdw_no = "";
        last_fdw_stat = "";

        FDW_NOTextBox = findViewById(R.id.FDW_NOTextBox) ;
    }

    /**
     * Releases the shared camera and sets the field to null so the next getCameraInstance call
     * opens it again. When no camera is held it does nothing.
     */
    public static void releaseCamera(){
        if (mCamera != null){
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    /** Check if this device has a camera */
    private boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    /** A safe way to get an instance of the Camera object. */
    @SuppressLint("NewApi")
    public static void getCameraInstance(){
        // The loop opens the first back-facing camera that is free. If none is, or on older API
        // levels, the code falls back to Camera.open below.
        if (mCamera == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            // If opening one back camera fails, for example because another app holds it, the
            // error is logged and the loop moves on to the next back camera.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    try {
                        mCamera = Camera.open(i);
                    } catch (Exception e) {
                        Log.e(TAG, "getCameraInstance" + e.getMessage());
                        continue;
                    }
                    // Where the API allows it, the shutter sound is forced on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mCamera.enableShutterSound(true);
                    }
                    break;
                }
            }
        }
        // Camera.open() without an index opens the first back-facing camera and returns null if
        // there is none. An exception also leaves mCamera null, which callers check.
        if (mCamera == null) {
            Camera c = null;
            try {
                c = Camera.open(); // attempt to get a Camera instance
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "getCameraInstance" + e.getMessage());
            }
            mCamera = c;
        }
    }


    /**
     * Neither outcome changes any state here. permission_ok stays false for this instance, and the
     * close dialog shown in onCreate finishes the activity so the user starts it again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION:
                if(grantResults.length == 7 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[2] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[3] == PackageManager.PERMISSION_GRANTED &&
                        grantResults[4] == PackageManager.PERMISSION_GRANTED
                        ){
                }
                return;
        }
    }

    /**
     * Shows a cancelable message whose single button only closes it.
     */
    public void showDialog( Context c , String str_msg ) {
        builder = new AlertDialog.Builder(c);
        builder.setMessage(str_msg)
                .setCancelable(true)
                .setPositiveButton("Ok?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for results that do not come from the scanner, and a
        // cancelled scan gives null contents. In both cases the box keeps its current text, which
        // btnSCAN_OnClick had cleared.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null && scanningResult.getContents() != null) {
            String scanContent = scanningResult.getContents();
            FDW_NOTextBox.setText(scanContent);
        }

        // Pauses the main thread for 400 ms when no camera is held on return.
        if (mCamera == null) {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Creates the fdwari directory if it is absent, so the count is zero on first use. The
            // count then decides between the plain dialog and the resend chain.
            case R.id.options_send:
                if (!QueryPreferences.getAppServerOk(this)) {
                    showDialog(this, "尚未註冊！作業中止。");
                    return true;
                }
                File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fdwari");
                if (!mediaStorageDir.exists()) {
                    if (!mediaStorageDir.mkdirs()) {
                        Log.d(TAG, "failed to create directory");
                        return true;
                    }
                }

                // list returns only the names of entries that ImageFilter accepts.
                String[] files = mediaStorageDir.list(new ImageFilter());
                if (files.length > 0) {
                    showUnsentFilesDialog(this, "未傳出檔案數: " + Integer.toString(files.length));
                } else {
                    showDialog(this, "未傳出檔案數: " + Integer.toString(files.length));
                }
            return true;

            case R.id.options_nofoucs:
                // Menu items are not toggled automatically, so isChecked() gives the state before
                // this tap. A checked item turns autofocus back on, an unchecked one turns it off,
                // and onPrepareOptionsMenu sets the check mark from the new value.
                if (item.isChecked()) {
                    this.no_autofocus = false;
                } else {
                    this.no_autofocus = true;
                }
                QueryPreferences.setNoAutofocusKey(this, this.no_autofocus);
                return true;

            // Retakes a picture for the number of the last upload result. It refills the box,
            // resets last_time, and runs doGRAP unless a capture is in progress. Unlike the
            // button, it skips the driver-number and debounce checks.
            case R.id.options_last_fdw:
                if (!QueryPreferences.getAppServerOk(this)) {
                    showDialog(this, "尚未註冊！作業中止。");
                    return true;
                }

                FDW_NOTextBox.setText(last_fdw_no);
                if ( !TextUtils.isEmpty(last_fdw_no) ) {
                    fdw_no = last_fdw_no;
                    grap_type = 0;
                    last_time = new Date();

                    if (!in_process) {
                        doGRAP();
                    }
                }

            return true;

            case R.id.options_version:
                PackageManager pm = this.getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo("tw.garrivan.fdwari",0);
                    showDialog(this , "VersionCode: " + pi.versionName );
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Syncs the autofocus item's check mark with no_autofocus before the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem mNofoucs = menu.findItem(R.id.options_nofoucs);

        mNofoucs.setChecked(no_autofocus);

        return true;
    }

    /**
     * Offline, it only shows a no-network dialog. Online, its OK button leads to showResendDialog.
     */
    public void showUnsentFilesDialog(Context c, String str_msg) {
        if (!isNetworkAvailableAndConnected()) {
            showDialog(this, "無可用網路連線。");
            return;
        }

        builder = new AlertDialog.Builder(c);
        builder.setMessage(str_msg)
                .setCancelable(true)
                .setPositiveButton("Ok?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showResendDialog(MainActivity.this, "是否重新啟動傳輸？");
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns NONE when the phone type is none, and also on a GSM or CDMA device without
     * READ_PHONE_STATE. Other phone types give DEFAULT. A null device ID becomes "not available".
     */
    public String getDeviceID(TelephonyManager telephonyManager){
        String id;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            id = "NONE";
        } else {
            id = telephonyManager.getDeviceId();
            if (id == null){
                id = "not available";
            }
        }

        int phoneType = telephonyManager.getPhoneType();
        switch (phoneType){
            case TelephonyManager.PHONE_TYPE_NONE:
                return  "NONE";
            case TelephonyManager.PHONE_TYPE_GSM:
                return id;
            case TelephonyManager.PHONE_TYPE_CDMA:
                return id;
        }
        return "DEFAULT";
    }

    /**
     * Compares dotted versions part by part as integers and treats missing parts as 0. For 2.3.1
     * against 2.3, the third parts 1 and 0 differ, so the result is positive; 1.2 against 1.2.0
     * returns 0. A non-numeric part makes Integer.parseInt throw NumberFormatException, which is
     * not caught here.
     */
    private static int compareVersion(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int c = Integer.compare(i < pa.length ? Integer.parseInt(pa[i]) : 0,
                    i < pb.length ? Integer.parseInt(pb[i]) : 0);
            if (c != 0) return c;
        }
        return 0;
    }

    /**
     * Returns false when there is no active network or it is not connected. getActiveNetworkInfo
     * is called twice, and the && skips the second call when the first returned null.
     */
    private boolean isNetworkAvailableAndConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        boolean isNetworkAvailable = cm.getActiveNetworkInfo() != null;
        boolean isNetworkConnected = isNetworkAvailable && cm.getActiveNetworkInfo().isConnected();

        return isNetworkConnected;
    }

    /**
     * The positive answer waits one second, then starts UPLService with the data name NULL.jpg
     * instead of a captured file's name, plus the same device, driver and version extras as a
     * normal upload. The dialog is not cancelable, so one of the two buttons must be chosen.
     */
    public void showResendDialog(Context c, String str_msg) {
        builder = new AlertDialog.Builder(c);
        builder.setMessage(str_msg)
                .setCancelable(false)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String ver_name = "ERR";
                        //-- get Version Name --
                        PackageManager pm = MainActivity.this.getPackageManager();
                        try {
                            PackageInfo pi = pm.getPackageInfo("tw.garrivan.fdwari",0);
                            ver_name = pi.versionName;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }

                        mServiceIntent = new Intent(MainActivity.this, UPLService.class);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        mServiceIntent.setData(Uri.parse("NULL.jpg"));
                        Bundle mBundle = new Bundle();
                        mBundle.putString("tw.garrivan.fdwari.IME_NO", imei_id);
                        mBundle.putString("tw.garrivan.fdwari.DRV_NO", drv_no);
                        mBundle.putString("tw.garrivan.fdwari.APP_VER", ver_name);

                        mServiceIntent.putExtras(mBundle);

                        startService(mServiceIntent);
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * EventBus registration comes first, so onStop's unconditional unregister matches it even when
     * permissions are missing. After that, a camera released by onStop or the scan button is
     * reopened, attached to the preview surface and started, and the upload receiver is
     * registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);

        if (! permission_ok) return;

        if (mCamera == null) {
            getCameraInstance();

            if (mCamera != null)
            {
                try {
                    // A failure to attach the preview display is only logged, and the preview is
                    // started anyway.
                    mCamera.setPreviewDisplay(mPreview.getHolder());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                mCamera.startPreview();
            }
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(
                mResponseReceiver,statusIntentFilter);
    }

    /**
     * Unregisters the EventBus subscriber, releases the camera so other apps can open it while
     * this screen is hidden, and stops listening for upload broadcasts.
     */
    @Override
    public void onStop() {

        EventBus.getDefault().unregister(this);

        super.onStop();

        if (permission_ok) releaseCamera();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mResponseReceiver);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }


    /**
     * EventBus delivers on the main thread, so views can be changed here. Status 0 shows a toast
     * and hides RegActivity's progress bar; 1 hides its progress bar and form and shows a dialog;
     * 8 updates the driver line. Other statuses are ignored, and RegActivity.activity is checked
     * because it may be null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event){
        switch (event.status) {
            case 0:
                Toast.makeText(this, event.message, Toast.LENGTH_LONG).show();
                if (RegActivity.activity != null)
                    ((RegActivity)RegActivity.activity).mRegistrationProgressBar.setVisibility(View.GONE);
                break;
            case 1:
                if (RegActivity.activity != null) {
                    ((RegActivity) RegActivity.activity).mRegistrationProgressBar.setVisibility(View.GONE);
                    ((RegActivity) RegActivity.activity).regFORM.setVisibility(View.GONE);
                }

                showDialog(this, event.message);
                break;
            case 8:
                Toast.makeText(this, event.message, Toast.LENGTH_SHORT).show();
                mTextMessage.setText(event.message);
                break;
        }
    }

    /**
     * Handles upload status broadcasts. Statuses 0, 1 and 2 show a toast and copy fdw_no into
     * last_fdw_no with a status text, so the menu can retake that number. Statuses 3 to 7 only
     * show the UPL_ERR text in a toast. A missing status reads as -1 and matches no case.
     */
    private class ResponseReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,  Intent intent) {

            String msg="";
            int status = intent.getIntExtra("tw.garrivan.fdwari.STATUS", -1);

            switch (status) {
                case 0:
                    int sent_nums=  intent.getIntExtra("tw.garrivan.fdwari.PIC_NUMS", -1);
                    msg = "上傳OK!  ";
                    Toast.makeText(MainActivity.this, msg+Integer.toString(sent_nums), Toast.LENGTH_SHORT ).show();
                    // fdw_no is read when the broadcast arrives, so if another capture has started
                    // since then, the newer number is recorded.
                    last_fdw_no =fdw_no;
                    last_fdw_stat="上傳OK!";
                    break;
                case 1:
                    int failed_nums=  intent.getIntExtra("tw.garrivan.fdwari.PIC_NUMS", -1);
                    msg = "上傳失敗!  ";
                    Toast.makeText(MainActivity.this, msg+Integer.toString(failed_nums), Toast.LENGTH_SHORT ).show();
                    last_fdw_no = fdw_no;
                    last_fdw_stat="上傳失敗!";
                    break;
                case 2:
                    String upl_err = intent.getStringExtra("tw.garrivan.fdwari.UPL_ERR");
                    msg = "上傳錯誤!  ";
                    Toast.makeText(MainActivity.this, msg+upl_err, Toast.LENGTH_SHORT ).show();
                    last_fdw_no=fdw_no;
                    last_fdw_stat="錯誤："+upl_err;
                    break;
                case 3:
                    upl_err = intent.getStringExtra("tw.garrivan.fdwari.UPL_ERR");
                    msg = "  ";
                    Toast.makeText(MainActivity.this, msg+upl_err, Toast.LENGTH_SHORT ).show();
                    break;
                case 4:
                    upl_err = intent.getStringExtra("tw.garrivan.fdwari.UPL_ERR");
                    msg = "";
                    Toast.makeText(MainActivity.this, msg+upl_err, Toast.LENGTH_SHORT ).show();
                    break;
                case 5:
                    upl_err = intent.getStringExtra("tw.garrivan.fdwari.UPL_ERR");
                    Toast.makeText(MainActivity.this, upl_err, Toast.LENGTH_SHORT ).show();
                    break;
                case 6:
                    upl_err = intent.getStringExtra("tw.garrivan.fdwari.UPL_ERR");
                    Toast.makeText(MainActivity.this, upl_err, Toast.LENGTH_SHORT ).show();
                    break;
                case 7:
                    upl_err = intent.getStringExtra("tw.garrivan.fdwari.UPL_ERR");
                    Toast.makeText(MainActivity.this, upl_err, Toast.LENGTH_SHORT ).show();
                    break;
            }


        }
    }

    // take pictures
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void doGRAP() {
        // Set first, so re-entry is blocked even while the camera is being reopened below.
        in_process  = true ;

        Button BtnARI=null;
        // Red shows a capture in progress until a path below or onCamAutoFocus restores green.
        if (grap_type == 0) {
            BtnARI = findViewById(R.id.btn_ari);
            BtnARI.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        }

        // The camera may have been released by onStop or the scan button. If reopening fails, the
        // capture ends with a dialog and the button and flag are restored.
        if (mCamera == null) {
            getCameraInstance();
            if (mCamera == null) {
                showDialog( MainActivity.this , "無法取得相機控制權。" );
                if (BtnARI != null) BtnARI.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                in_process  = false;
                return;
            }
        }

        Camera.Parameters params = mCamera.getParameters();

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            params.isAutoWhiteBalanceLockSupported();
            params.isAutoExposureLockSupported();
        }

        // Autofocus is requested only in the auto and macro focus modes, and only when
        // no_autofocus is false. Every other case takes the picture at once, without focusing.
        if ((params.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) ) || (params.getFocusMode().equals("macro"))) {
            if (! no_autofocus) {
                // Query the camera only if there is an active preview
                if (mSurfaceCreated) {
                    mCamera.autoFocus(onCamAutoFocus);
                } else {
                    // With no surface yet, the focus request is tried once more, one second later,
                    // through doAutoFocus.
                    scheduleAutoFocus();
                }
            }
            else {
                // takePicture returns before the JPEG arrives, so in_process is cleared while
                // mPicture is still pending.
                mCamera.takePicture(mShutter, null, mPicture);
                if (BtnARI != null) BtnARI.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
                in_process  = false;

                if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                {
                    params.isAutoWhiteBalanceLockSupported();
                    params.isAutoExposureLockSupported();
                }
            }

        } else {
            mCamera.takePicture(mShutter, null, mPicture);
            if (BtnARI != null) BtnARI.getBackground().setColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY);
            in_process  = false;

            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                params.isAutoWhiteBalanceLockSupported();
                params.isAutoExposureLockSupported();
            }
        }
    }

    /**
     * Posted by scheduleAutoFocus. It does nothing if, when it runs, the camera has been released
     * or the surface is still missing.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (mCamera != null && mSurfaceCreated) {
                mCamera.autoFocus(onCamAutoFocus);
            }
        }
    };

    /**
     * Each call posts another copy of the runnable 1000 ms later; earlier posts are not removed.
     */
    private void scheduleAutoFocus() {
        mAutoFocusHandler.postDelayed(doAutoFocus, 1000);
    }

    /**
     * Builds the path only; the file is created when mPicture opens it for writing. With grap_type
     * 0 the name is ARI_, then a yyyyMMdd_HHmmss stamp, then fdw_no, so number A123 gives
     * ARI_<stamp>A123.jpg. Returns null if the directory cannot be made, the type is neither image
     * nor video, or the name resolves outside the directory.
     */
    private File getOutputMediaFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "fdwari");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("fdwari", "failed to create directory");
                return null;
            }
        }

        // Locale.US keeps the stamp in ASCII digits whatever the device locale.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;

        if (type == MEDIA_TYPE_IMAGE){
            if (grap_type == 0){
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "ARI_" + timeStamp + fdw_no + ".jpg");
            } else {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator + "PK4_" + timeStamp + ".jpg");

            }
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_"+ timeStamp + ".mp4");

        } else {
            return null;
        }

        // fdw_no comes from typed or scanned input and is pasted into the path, so a name that
        // resolves elsewhere is refused.
        if (!isInsideDir(mediaStorageDir, mediaFile)) {
            Log.d("fdwari", "invalid file name");
            return null;
        }

        return mediaFile;
    }

    /**
     * Compares canonical paths, with a trailing separator added to the base. For base /p/fdwari,
     * /p/fdwari/ARI_1.jpg passes; /p/fdwari2/a.jpg fails because the separator is required; and
     * number /../../a resolves /p/fdwari/ARI_t/../../a.jpg to /p/a.jpg, which fails. An
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Cancelable, so dismissing it without pressing OK leaves the activity open.
     */
    public void showCloseAppDialog( Context c , String str_msg ) {
        builder = new AlertDialog.Builder(c);
        builder.setMessage(str_msg)
                .setCancelable(true)
                .setPositiveButton("Ok?", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.finish();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Uses its own builder, so it leaves the builder and alertDialog fields alone. Yes calls
     * MyChkVerIntentService.startActionGET; No only closes the dialog.
     */
    public void showUpdateDialog(Context c , String str_msg ) {

        AlertDialog.Builder updateBuilder = new AlertDialog.Builder(c);
        updateBuilder.setMessage(str_msg)
                .setCancelable(false)
                .setPositiveButton("是", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MyChkVerIntentService.startActionGET(MainActivity.this);
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        updateBuilder.create().show();
    }

}
