/*
 * Raises and delivers a panic alert with PanicScene, then checks the alarm screen. CloveNetService
 * is in the foreground, the music volume is at maximum, the device vibrates for 3000 ms, and a
 * nearby-device scan starts with the panic code. Stopping the alarm shows the details, and the
 * details button opens NewPanicHandlerActivity with the same code and finishes the alarm. A second
 * test checks that the lock screen is off while the alarm shows and is given back when the alarm
 * is destroyed.
 */
package lanvivel.commons.panicflow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Vibrator;

import com.lanvivel.trackmydevice.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import lanvivel.commons.PanicScene;
import lanvivel.commons.R;
import lanvivel.commons.nearbydevices.ScanNearByDeviceService;
import lanvivel.commons.panichandlernew.NewPanicHandlerActivity;
import lanvivel.commons.service.CloveNetService;
import unnamed.PanicAlert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DoNotPanicActivityTest {

    @Test
    public void panicPushOpensTheAlarmThenThePanicScreen() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        // deliverAlert returns the controller of the screen the alert opens.
        Activity alarm = scene.deliverAlert().get();

        assertTrue(alarm instanceof DoNotPanicActivity);
        // A last foreground notification on CloveNetService shows the service was put in the
        // foreground.
        assertNotNull(shadowOf(AppHost.runningService(CloveNetService.class)).getLastForegroundNotification());
        assertTrue(AppHost.screen(alarm).contains("Asha needs your help!"));
        AudioManager audio = (AudioManager) alarm.getSystemService(Context.AUDIO_SERVICE);
        // The music stream is raised to its maximum for the alarm.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3000, shadowOf((Vibrator) alarm.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Intent scan = shadowOf(alarm).getNextStartedService();
        assertEquals(ScanNearByDeviceService.class.getName(), scan.getComponent().getClassName());
        // The scan service gets the scene's panic code under panic_code_extra.
        assertEquals(scene.panicCode, scan.getStringExtra("panic_code_extra"));

        alarm.findViewById(R.id.no_panic_stop_alarm_button).performClick();
        // The test passes no time with wait(0), but calls it after the stop click before the
        // details text is read.
        AppHost.wait(0);
        assertTrue(AppHost.screen(alarm).contains("Asha raised the alarm near MG Road"));
        alarm.findViewById(R.id.dont_panic_show_details_button).performClick();

        Intent details = shadowOf(alarm).getNextStartedActivity();
        assertEquals(NewPanicHandlerActivity.class.getName(), details.getComponent().getClassName());
        // The alert travels to the handler as a Serializable PanicAlert under panic-message-key.
        assertEquals(scene.panicCode, ((PanicAlert) details.getSerializableExtra("panic-message-key")).getPanicCode());
        assertTrue(alarm.isFinishing());
    }

    @Test
    public void alarmWithTheScreenOffGivesTheLockScreenBackWhenItCloses() throws Exception {
        PanicScene scene = new PanicScene().raise(false);
        PanicScene.screenOff();
        ActivityController<Activity> alarm = scene.deliverAlert();
        // With the screen off before delivery, the alarm turns the lock screen off.
        assertFalse(PanicScene.lockScreenOn());

        alarm.pause().stop().destroy();
        // Pausing, stopping and destroying the alarm turns the lock screen back on.
        assertTrue(PanicScene.lockScreenOn());
    }
}
