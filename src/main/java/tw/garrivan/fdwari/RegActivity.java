/*
 * Collects a mobile number and passes it to RegistrationIntentService together with the imei and
 * token from the launch intent, which newIntent builds with both extras. While the service works,
 * the form is hidden behind a progress bar. Results arrive as EventBus MessageEvents, which are
 * received only between onStart and onStop. Depending on their status, they update MainActivity's
 * message text, restore the form, or close the screen.
 */
package tw.garrivan.fdwari;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegActivity extends AppCompatActivity{
    /**
     * Set in onCreate to the current instance so code outside this class can reach the screen.
     */
    public static Activity activity;
    private static final String EXTRA_IMEID = "EXTRA_IMEID";
    private static final String EXTRA_TOKEN = "EXTRA_TOKEN";
    public View regFORM;
    public ProgressBar mRegistrationProgressBar;
    private String imei_id;
    private String token;
    private TextView MOB_NOTextBox;
    public static Intent newIntent(Context packageContext, String imeid, String token) {
        Intent i = new Intent(packageContext, RegActivity.class);
        i.putExtra(EXTRA_IMEID, imeid);
        i.putExtra(EXTRA_TOKEN, token);
        return i;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        activity=this;
        setContentView(R.layout.activity_reg);
        Intent intent=getIntent();
        // Both extras are null if the activity was started without newIntent; they are passed on
        // unchanged to the service.
        token=intent.getStringExtra(EXTRA_TOKEN);
        imei_id=intent.getStringExtra(EXTRA_IMEID);
        MOB_NOTextBox=findViewById(R.id.MOB_NOTextBox);
        // Fills in the last stored number, which is an empty field on first use.
        MOB_NOTextBox.setText(QueryPreferences.getMobNo(MyApplication.getAppContext()));
        regFORM = findViewById(R.id.regFORM);
        mRegistrationProgressBar = findViewById(R.id.progressBar3);
        Button MOBBtn=findViewById(R.id.sendREG);
        MOBBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check if text is not empty
                String mobNo = MOB_NOTextBox.getText().toString();
                // An empty field shows an error on the text box and starts nothing.
                if (TextUtils.isEmpty(mobNo)) {
                    MOB_NOTextBox.setError("不可空白。");
                    return;
                }
                // The form stays hidden while the service runs and is shown again only by a status
                // 0 or 1 event.
                mRegistrationProgressBar.setVisibility(ProgressBar.VISIBLE);
                regFORM.setVisibility(ProgressBar.GONE);
                Intent intent = RegistrationIntentService.newIntent(RegActivity.this, mobNo,imei_id ,token);
                startService(intent);
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events posted while the screen
        // is stopped are not delivered to it.
        EventBus.getDefault().register(this);
    }
    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        // Status 8 shows the message as a toast and in MainActivity's static text view. Status 0
        // restores the form and finishes the screen after 500 ms. Status 1 restores the form and
        // keeps the screen open for another attempt. Any other status is ignored.
        switch (messageEvent.status){
            case 8:
                Toast.makeText(RegActivity.this, messageEvent.message, Toast.LENGTH_SHORT).show();
                MainActivity.mTextMessage.setText(messageEvent.message);
                break;
            case 0:
                Toast.makeText(RegActivity.this, messageEvent.message, Toast.LENGTH_SHORT).show();
                mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                regFORM.setVisibility(View.VISIBLE);
                // The Handler is bound to the main thread's looper, so finish runs on the UI
                // thread after the delay.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 500);
                break;
            case 1:
                mRegistrationProgressBar.setVisibility(ProgressBar.GONE);
                regFORM.setVisibility(View.VISIBLE);
                Toast.makeText(RegActivity.this, messageEvent.message, Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
