/*
 * Asks a nearby user whether they will help someone in a panic. It shows the distance to that
 * person, raises an alarm and posts the chosen answer to the server. The panic code and distance
 * come from intent extras and the user id from AppPreferences. Every button stops the siren; yes,
 * no and maybe also queue a POST to "cloveUserAcceptsToHelp" through ApiClient. A recorded accept
 * shows a dialog that finishes the activity when closed, other server answers toast and finish at
 * once, and errors only toast. onStop cancels requests tagged with TAG, and onDestroy re-enables
 * the keyguard.
 */
package lanvivel.commons.panichandlernew;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.inbox.model.CloveCMNomineeAcceptStatus;

import org.json.JSONObject;

import unnamed.ApiClient;
import android.support.v7.app.AlertDialog;
import unnamed.AppPreferences;
import unnamed.JsonRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class WillingToHelpActivity extends CloveBaseActivity implements View.OnClickListener {

  private static final String TAG = WillingToHelpActivity.class.getSimpleName();


  @Override
  public String getScreenName() {
    return TAG;
  }

  private Button yesButton, noButton, maybeButton, stopAlarmButton;
  private String userId;
  private String panicCode;
  private ProgressBar progressBar;
  private TextView messageView;
  private String messageFormat;
  /**
   * Defaults to 1000 when the extra is missing. The else branch below then formats it with 1.0 and
   * "kms".
   */
  private float distanceMeters;
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_willing_to_help);

    yesButton = (Button) findViewById(R.id.willing_to_help_yes_button);
    noButton = (Button) findViewById(R.id.willing_to_help_no_button);
    maybeButton = (Button) findViewById(R.id.willing_to_help_maybe_button);
    messageView = (TextView) findViewById(R.id.willing_to_help_tv);
    progressBar = (ProgressBar) findViewById(R.id.willing_to_help_progress_bar);
    stopAlarmButton = (Button) findViewById(R.id.willing_to_help_stop_alarm_button);

    yesButton.setOnClickListener(this);
    noButton.setOnClickListener(this);
    maybeButton.setOnClickListener(this);
    stopAlarmButton.setOnClickListener(this);
    userId = AppPreferences.getUserId(getApplicationContext());
    panicCode = getIntent().getStringExtra("panic-code");
    distanceMeters = getIntent().getFloatExtra("distance-to-needy-in-meters", 1000);
    messageFormat = getString(R.string.willing_to_help_message);
    // Below 1000 the raw value is used with "meters": 450 becomes (450.0, "meters"). Otherwise it
    // is divided by 1000 and shown with "kms": 2500 becomes (2.5, "kms").
    if(distanceMeters < 1000) {
      messageView.setText(String.format(messageFormat, distanceMeters, "meters"));
    } else {
      messageView.setText(String.format(messageFormat, distanceMeters/1000f, "kms"));
    }
    startAlarm();
  }

  private void startAlarm() {
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The siren and its ten-second stop timer run only if the screen was off. The vibration runs
    // either way.
    if (!powerManager.isScreenOn()) {
      acquireWakeLock();
      wakeLockHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
          }
        }
      }, 10 * 1000);

      playSiren();
      alarmHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          stopSiren();
        }
      }, 10000);
    }
    vibrate();
  }

  /**
   * wakeLock and keyguardLock stay null unless acquireWakeLock ran, which happens only if the
   * screen was off at start.
   */
  private PowerManager.WakeLock wakeLock;
  private KeyguardManager.KeyguardLock keyguardLock;
  private MediaPlayer mediaPlayer;
  /**
   * Both handlers post to the main thread, because they are created while the activity is
   * constructed.
   */
  private Handler wakeLockHandler = new Handler();
  private Handler alarmHandler = new Handler();
  public void acquireWakeLock() {
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK |
        PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
    wakeLock.acquire();

    KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    keyguardLock = keyguardManager.newKeyguardLock(TAG);
    keyguardLock.disableKeyguard();

    runOnUiThread(new Runnable() {
      public void run() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      }
    });
  }

  public void playSiren() {
    mediaPlayer = new MediaPlayer();

    try {
      AssetFileDescriptor afd = getAssets().openFd("police.mp3");
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      mediaPlayer.prepare();
      // Full volume relative to the current stream volume. Unlike the other siren, this one does
      // not raise the stream itself.
      mediaPlayer.setVolume(1f,1f);
      mediaPlayer.setLooping(true);
      mediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void vibrate() {
    final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    v.vibrate(3000);
  }

  @Override
  public void onClick(View v) {
    // Every button silences the siren first. The stop-alarm button does nothing beyond that.
    stopSiren();
    if(v.getId() == R.id.willing_to_help_yes_button) {
      sendAccept();
    } else if(v.getId() == R.id.willing_to_help_no_button) {
      sendReject();
    } else if(v.getId() == R.id.willing_to_help_maybe_button) {
      sendMaybe();
    } else if(v.getId() == R.id.willing_to_help_stop_alarm_button) {
      stopSiren();
    }
  }

  private void stopSiren() {
    if(mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  private void sendReject() {
    submitResponse(CloveCMNomineeAcceptStatus.REJECT);
  }



  private void sendAccept() {
    submitResponse(CloveCMNomineeAcceptStatus.ACCEPT);
  }

  private void sendMaybe() {
    submitResponse(CloveCMNomineeAcceptStatus.ACCEPT);
  }

  private void submitResponse(final CloveCMNomineeAcceptStatus status)
  {
    // A failure while filling the body shows a toast but does not stop the request below.
    JSONObject requestParams = new JSONObject();
    try
    {
      requestParams.put("cloveNetUserId", userId);
      requestParams.put("panicCode", panicCode);
      requestParams.put("acceptStatus", status.getValue());
    }
    catch(Exception e)
    {
      makeToastFromResource(this, R.string.unexpected_error,
          Toast.LENGTH_SHORT).show();
    }
    // The progress bar stays visible until one of the two listeners runs.
    setLoading(true);
    String url = ApiClient.getInstance().buildUrl(
        "cloveUserAcceptsToHelp");
    // 1 is an HTTP POST request
    JsonRequest request = new JsonRequest(Request.Method.POST, url,
        requestParams, new Response.Listener<JSONObject>()
    {

      @Override
      public void onResponse(JSONObject response)
      {
        setLoading(false);
        if(response != null)
        {
          try
          {
            // A missing "status" field throws and lands in the catch below. That path only toasts
            // and leaves the activity open.
            if(response.getString("status").equals("OK"))
            {
              // Only an accepted answer gets the dialog, and the dialog finishes the activity when
              // it is closed. Every other answer toasts and finishes right away.
              if(status == CloveCMNomineeAcceptStatus.ACCEPT) {
                showResultDialog(getString(R.string.response_recorded), getString(R.string.your_response_is_recorded_you_will_be_contacted));
              }
              if(status != CloveCMNomineeAcceptStatus.ACCEPT) {
                makeToastFromResource(WillingToHelpActivity.this, R.string.your_response_is_recorded, Toast.LENGTH_SHORT).show();
                finish();
              }
            }
            else
            {
              makeToastFromResource(WillingToHelpActivity.this, R.string.your_response_is_recorded,
                  Toast.LENGTH_SHORT).show();
              finish();
            }
          }
          catch(Exception e)
          {
            makeToastFromResource(WillingToHelpActivity.this, R.string.server_udpate_error_msg,
                Toast.LENGTH_SHORT).show();
          }
        }
        else
        {
          makeToastFromResource(WillingToHelpActivity.this, R.string.unexpected_error,
              Toast.LENGTH_SHORT).show();
        }
      }
    }, new Response.ErrorListener()
    {

      @Override
      public void onErrorResponse(VolleyError error)
      {
        setLoading(false);
        makeToastFromResource(WillingToHelpActivity.this,
            R.string.unexpected_error, Toast.LENGTH_SHORT).show();
      }
    });

    // The tag is what onStop uses to cancel this request.
    request.setTag(TAG);
    ApiClient.getInstance().addToRequestQueue(request);
  }

  private void setLoading(boolean loading) {
    if(loading) {
      progressBar.setVisibility(View.VISIBLE);
    } else {
      progressBar.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onStop() {
    // Cancels any queued requests tagged TAG when the activity stops.
    ApiClient.getInstance().cancelRequests(TAG);
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    // keyguardLock is non-null only if the screen was off when the alarm started.
    if (keyguardLock != null) {
      keyguardLock.reenableKeyguard();
    }
    super.onDestroy();
  }

  private void showResultDialog(String title, String message)
  {
    AlertDialog.Builder appDialogBuilder = new AlertDialog.Builder(this);
    appDialogBuilder.setTitle(title);
    appDialogBuilder.setMessage(message);
    appDialogBuilder.setCancelable(true);
    appDialogBuilder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
            WillingToHelpActivity.this.finish();
          }
        });
    // The dialog is cancelable, so closing it in any way, including back, goes through this
    // listener and finishes the activity. The OK button dismisses it as well.
    appDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            WillingToHelpActivity.this.finish();
          }
        });
    appDialogBuilder.create().show();
  }
}
