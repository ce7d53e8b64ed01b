/*
 * Alerts the user to a received panic. It reads a PanicAlert from the "panic-message-key" extra
 * and shows a first fragment. It starts the nearby-device scan service unless that service is
 * already running, then plays a looping siren and vibrates, waking the screen over the lock screen
 * if it was off. Hosted fragments call back through PanicFlowListener: finishOnboarding silences
 * the siren and swaps in the second fragment, and showPanicDetails forwards the alert to a handler
 * screen and closes this one. Two main-thread handlers release the wake lock and stop the siren
 * after ten seconds, and onDestroy re-enables the keyguard.
 */
package lanvivel.commons.panicflow;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.nearbydevices.ScanNearByDeviceService;
import lanvivel.commons.panichandlernew.NewPanicHandlerActivity;
import lanvivel.commons.secondlevelpanichandling.SecondLevelPanicHandlerActivity;

import unnamed.DontPanicFragment;
import android.support.v4.app.FragmentManager;
import unnamed.NoPanicFragment;
import unnamed.PanicAlert;
import unnamed.PanicFlowListener;

public class DoNotPanicActivity
    extends CloveBaseActivity
    implements PanicFlowListener {

  private static final String TAG = DoNotPanicActivity.class.getSimpleName();
  /**
   * Filled only from the intent extra. onCreate and the callbacks call methods on it, so the
   * activity must be started with "panic-message-key".
   */
  private PanicAlert panicMessage;

  private FragmentManager fragmentManager;
  private NoPanicFragment noPanicFragment;
  private DontPanicFragment secondaryFragment;
  private PowerManager.WakeLock wakeLock;
  private KeyguardManager.KeyguardLock keyguardLock;
  private MediaPlayer mediaPlayer;
  /**
   * Both handlers are created while the activity is constructed, so they post to the main thread.
   * The wake-lock release and the siren stop are timed independently of each other.
   */
  private Handler wakeLockHandler = new Handler();
  private Handler alarmHandler = new Handler();

  @Override
  public String getScreenName() {
    return TAG;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_no_panic);

    TextView mockSessionLabel = (TextView) findViewById(R.id.mock_session_label);
    if (getIntent().hasExtra("panic-message-key")) {
      panicMessage = (PanicAlert) getIntent().getSerializableExtra("panic-message-key");
    }
    fragmentManager = getSupportFragmentManager();
    noPanicFragment = new NoPanicFragment();
    secondaryFragment = new DontPanicFragment();

    // Mock sessions show a visible label; real ones remove it from the layout entirely.
    if (panicMessage.isMockSession()) {
      mockSessionLabel.setVisibility(View.VISIBLE);
    } else {
      mockSessionLabel.setVisibility(View.GONE);
    }

    // The first fragment is attached before the scan and alarm effects start, so it is in place
    // when the siren begins.
    attachNoPanicFragment();
    startNearbyScanIfNeeded();
    startAlarmEffects();
  }

  private void startNearbyScanIfNeeded() {
    // Start the nearby device scan only if the service is not already running.
    ActivityManager manager =
        (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    boolean alreadyRunning = false;

    // Every running service is listed, since the limit is Integer.MAX_VALUE. A single match on the
    // scan service's class name is enough to skip starting it.
    for (ActivityManager.RunningServiceInfo service :
        manager.getRunningServices(Integer.MAX_VALUE)) {
      if (ScanNearByDeviceService.class.getName().equals(service.service.getClassName())) {
        alreadyRunning = true;
      }
    }

    if (!alreadyRunning) {
      Intent nearBySearch = new Intent(getBaseContext(), ScanNearByDeviceService.class);
      // The scan service receives the panic code from the alert under "panic_code_extra".
      nearBySearch.putExtra("panic_code_extra", panicMessage.getPanicCode());
      startService(nearBySearch);
    }
  }

  private void startAlarmEffects() {
    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // The wake lock is taken only if the screen is off. Its ten-second release timer is scheduled
    // only in that case too.
    if (!powerManager.isScreenOn()) {
      acquireWakeLock();
      wakeLockHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          // This releases only the wake lock. The keyguard stays disabled until onDestroy
          // re-enables it.
          if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
          }
        }
      }, 10 * 1000);
    }

    playSiren();
    // 10 secs
    alarmHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
          mediaPlayer.release();
          mediaPlayer = null;
        }
      }
    }, 10000);

    vibrate();
  }

  private void attachNoPanicFragment() {
    // commitAllowingStateLoss lets the swap go through even after the activity's state has been
    // saved. The cost is that the swap may not survive a restore.
    fragmentManager.beginTransaction().replace(R.id.activity_no_panic_fragment_container,
        noPanicFragment, noPanicFragment.getFragmentTag()).commitAllowingStateLoss();
  }

  private void attachSecondaryFragment() {
    fragmentManager.beginTransaction().replace(R.id.activity_no_panic_fragment_container,
        secondaryFragment, secondaryFragment.getFragmentTag()).commitAllowingStateLoss();
  }

  /**
   * Stops the siren at once instead of waiting for the ten-second timer. That timer then finds
   * mediaPlayer null and does nothing.
   */
  @Override
  public void finishOnboarding() {
    if(mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
    }
    attachSecondaryFragment();
  }

  @Override
  public void showPanicDetails() {
    if (panicMessage.isSecondLevelPanic()) {
      Intent secondLevelSosIntent = new Intent(this, SecondLevelPanicHandlerActivity.class);
      secondLevelSosIntent.putExtra("panic-message-key", panicMessage);
      startActivity(secondLevelSosIntent);
    } else {
      Intent intent = new Intent(this, NewPanicHandlerActivity.class);
      intent.putExtra("panic-message-key", panicMessage);
      startActivity(intent);
      finish();
    }
    finish();
  }

  @Override
  protected void onDestroy() {
    // keyguardLock is set only when acquireWakeLock ran, which happens only if the screen was off
    // at start.
    if (keyguardLock != null) {
      keyguardLock.reenableKeyguard();
    }
    super.onDestroy();
  }

  @Override
  public PanicAlert getPanicReport() {
    return panicMessage;
  }

  /**
   * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as it is acquired.
   * Disabling the keyguard and adding the window flags lets the activity show above the lock
   * screen and keeps the screen on while it is visible.
   */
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

  /**
   * Plays "police.mp3" from the app's assets. Any failure while loading or starting is printed and
   * the siren stays silent, but mediaPlayer is left non-null.
   */
  public void playSiren() {
    mediaPlayer = new MediaPlayer();

    try {
      AssetFileDescriptor afd = getAssets().openFd("police.mp3");
      mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      afd.close();
      mediaPlayer.prepare();
      AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      // Raise the music stream to its maximum volume.
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
          audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
          AudioManager.FLAG_PLAY_SOUND );

      mediaPlayer.setVolume(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
      // Looping keeps the siren going until the ten-second timer or finishOnboarding stops it.
      mediaPlayer.setLooping(true);
      mediaPlayer.start();
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  private void vibrate() {
    final Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    // A single 3000 ms vibration, not a repeating pattern.
    v.vibrate(3000);
  }
}
