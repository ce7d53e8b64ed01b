package lanvivel.commons;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanvivel.trackmydevice.AppHost;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import backend.BackendServer;
import lanvivel.commons.model.server.UserDataModel;
import unnamed.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A panic raised by Asha, as this device's user Ravi (one of her guardians, signed in, his push
 * token known to the server) receives it. Meena, another guardian, is 60 m from Asha; Kiran is a
 * user near by who is no guardian.
 */
public class PanicScene {
    public static final double LAT = 12.9716, LNG = 77.5946;

    public final BackendServer server;
    public final String asha, ravi, meena, kiran;
    public String panicCode;

    public PanicScene() throws Exception {
        server = AppHost.startServer();
        asha = user("Asha", "+919800000001", null);
        ravi = user("Ravi", "+919800000002", FirebaseInstanceId.getInstance().getToken());
        meena = user("Meena", "+919800000003", "meena-token");
        kiran = user("Kiran", "+919800000004", "kiran-token");
        server.addGuardian(asha, ravi);
        server.addGuardian(asha, meena);
        server.setLocation(ravi, 12.9816, 77.6046, "Indiranagar");
        server.setLocation(meena, 12.9720, 77.5950, "MG Road");
        server.setLocation(kiran, 12.9900, 77.6200, "Domlur");
        AppPreferences.saveUserData(AppHost.app(), new Gson().fromJson(server.userByMobile("+919800000002"), UserDataModel.class));
        AppHost.setDevice(true, true);
        // the device plays sound files (the alarm's siren)
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    private String user(String name, String mobile, String pushToken) {
        JsonObject user = new JsonObject();
        user.addProperty("name", name);
        user.addProperty("mobileNumber", mobile);
        if (pushToken != null) {
            user.addProperty("fcmRegKey", pushToken);
        }
        return server.addUser(user).get("id").getAsString();
    }

    /** Asha presses the panic button; the server pushes the alert to her guardians. */
    public PanicScene raise(boolean secondLevel) {
        panicCode = server.raisePanic(asha, LAT, LNG, "MG Road", secondLevel);
        return this;
    }

    /** Another guardian's phone tells the server that the person is safe. */
    public void endedBy(String userId) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("userID", userId);
        body.addProperty("panicCode", panicCode);
        body.addProperty("rescueStatus", "RESCUED");
        send("POST", "deletepanicscenario", body, null);
    }

    /** Meena ends the panic; the open screen's dialog says so and is closed with its OK button. */
    public void rescuedByMeenaIsAcknowledged() throws Exception {
        endedBy(meena);
        AppHost.wait(10);
        AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ok_close_button) != null);
        Dialog rescued = ShadowDialog.getLatestDialog();
        assertEquals("Asha was rescued by Meena", ((TextView) rescued.findViewById(R.id.dialog_message_tv)).getText().toString());
        rescued.findViewById(R.id.ok_close_button).performClick();
    }

    /** Asha's phone, its number verified, puts a picture on her profile. */
    public void ashaTakesAPicture() throws Exception {
        new URL(server.baseUrl() + "phoneNoVerification/+919800000001").openStream().close();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        JsonObject body = new JsonObject();
        body.add("data", new JsonObject());
        body.addProperty("image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
        send("PUT", "users/" + asha, body, Base64.encodeToString(("+919800000001:" + server.lastOtp("+919800000001")).getBytes(), Base64.NO_WRAP));
    }

    private void send(String method, String path, JsonObject body, String token) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        call.setRequestMethod(method);
        if (token != null) {
            call.setRequestProperty("x-clove-auth-token", token);
        }
        call.setDoOutput(true);
        try (OutputStream out = call.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (call.getResponseCode() != 200) {
            throw new AssertionError("the server refused: " + call.getResponseCode());
        }
    }

    /** The device's screen is off, as when an alert comes to a phone in a pocket. */
    public static void screenOff() {
        shadowOf((PowerManager) AppHost.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    }

    /** Whether the device keeps its lock screen, as any keyguard lock tells. */
    public static boolean lockScreenOn() {
        return shadowOf(((KeyguardManager) AppHost.app().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test")).isEnabled();
    }

    /** The last push the server sent to this device. */
    public Map<String, String> lastPush() {
        List<Map<String, String>> pushes = server.pushesTo(ravi);
        return pushes.get(pushes.size() - 1);
    }

    /** FCM delivers the last push; the system runs the services the app starts; the alarm opens. */
    public ActivityController<Activity> deliverAlert() throws Exception {
        AppHost.push(lastPush());
        AppHost.runStartedServices();
        AppHost.wait(0);
        return AppHost.startNext();
    }

    /** Through the alarm: the guardian stops it and asks to see where the person is. */
    public ActivityController<Activity> openDetails() throws Exception {
        Activity alarm = deliverAlert().get();
        alarm.findViewById(R.id.no_panic_stop_alarm_button).performClick();
        AppHost.wait(0);
        alarm.findViewById(R.id.dont_panic_show_details_button).performClick();
        return AppHost.startNext();
    }
}
