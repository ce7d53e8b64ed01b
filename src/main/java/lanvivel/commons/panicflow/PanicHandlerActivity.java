/*
 * Shows an incoming panic alert to a responder and follows the rescue on a map. onCreate reads the
 * alert from the launching intent and vibrates; if the screen is off it also wakes the device and
 * plays a siren. It then mounts a holder fragment, and showPanicMap later swaps in a map whose
 * onMapReady draws a shaded circle around the person in need and starts polling the server's
 * location endpoint every 10 seconds. Each response goes through parseLocations, which rebuilds
 * every marker, picks the user nearest the person in need, updates the counts inside the circle
 * and may ask the responder whether that person is safe. Ending the session clears the stored
 * active panic and stops polling.
 */
package lanvivel.commons.panicflow;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import android.support.v4.app.FragmentTransaction;
import unnamed.ImageLoader;
import unnamed.DirectionsTask;
import unnamed.DirectionsParser;
import unnamed.UserDetailsDialog;
import unnamed.PanicUserData;
import unnamed.MapHolderFragment;
import unnamed.PanicStateManager;
import unnamed.PanicAlert;
import unnamed.AppPreferences;
import unnamed.ApiClient;
import com.android.volley.toolbox.JsonObjectRequest;
import unnamed.ApiStringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Handles its own button and name clicks through onClick, and receives the map through onMapReady
 * once showPanicMap has requested it.
 */
public class PanicHandlerActivity extends CloveBaseActivity implements View.OnClickListener, OnMapReadyCallback {


    ImageView userPhoto;
    TextView nearestUserNameText, kmsAwayText, networkCountText, cloveCountText, cloveUsersText, needyNetworkText, needyNameText, drivingDistText;
    private Dialog needyDialog;
    Marker nearestMarker;
    Handler pollHandler = new Handler();

    /**
     * timeoutMillis bounds both the wake lock and the siren: each is released or stopped 10000 ms
     * after onCreate starts it.
     */
    private final int timeoutMillis = 10000, pollLimit = 125;
    private MapHolderFragment mapHolderFragment;
    private GoogleMap googleMap;
    private Runnable pollRunnable;
    AlertDialog onlineDialog, gpsDialog;
    /**
     * Copied from the alert in loadPanicData; panicCode and currentUserId form the body of every
     * location request.
     */
    private String currentUserId, panicCode, panicId, panicUsername;

    public Bitmap photoBitmap = null;

    /**
     * Sentinel distance in metres, larger than any distance between two points on Earth, so the
     * first user in a poll always becomes the nearest.
     */
    float nearestDistance  = 100000000;

    String nearestUserId = null, nearestUserName,needyPhoneNumber=null;
    boolean initialized = false;
    SupportMapFragment mapFragment;
    Handler sirenHandler= new Handler();
    MediaPlayer sirenPlayer;
    PowerManager.WakeLock wakeLock;
    KeyguardManager.KeyguardLock keyguardLock;
    Handler wakeLockHandler=new Handler();
    boolean pollingStopped=false;
    private boolean panicDataLoaded;

    /**
     * needyLatitude and needyLongitude become null when the alert has no usable coordinates;
     * onMapReady then skips the circle and the camera move.
     */
    Double needyLatitude=0.0,needyLongitude=0.0,userLatitude=0.0,userLongitude=0.0;
    boolean locationKnown=false;
    private boolean needyDialogShown = false;
    /**
     * Radius in metres used for the on-screen counts; it starts equal to the circle's 10000 m and
     * then follows the visible map area.
     */
    float radiusMeters = 10000;

    /**
     * Links each marker on the map to the user it stands for, so clicks and counts can find the
     * user's id, name and type; it is cleared and refilled on every successful poll.
     */
    HashMap<Marker, PanicUserData> markerUsers = new HashMap<Marker, PanicUserData>();
    /**
     * Time of the last "check later" choice in the safe dialog, or -1 when no postponement is in
     * force.
     */
    long lastAlertTime=-1;
    private String wakeTag= "CLOVE_WALLET";
    private Bitmap loadedPhoto = null;

    private boolean mapReady = false;
    private boolean rescuedDialogShown = false;

    private static final Map<String, String> labels = new HashMap<String, String>();
    PanicAlert panicMessage = null;

    Gson gson = new Gson();
    Circle needyCircle;

    /**
     * Cached response of the first location request, kept so it can still be drawn if it arrives
     * before the map is ready.
     */
    protected String locationJson;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panic_handler);

        // Both action bar kinds are checked because only one of them may exist for this activity's
        // theme; showViews reverses this later.
        if (getActionBar() != null) {
            getActionBar().hide();
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }

        // Without a panic alert in the intent there is nothing to show, so the activity closes at
        // once.
        panicMessage = getPanicMessage(getIntent());
        if (panicMessage == null) {
            finish();
            return;
        }


        // Records this alert as the active panic; endPanicSession clears it again.
        PanicStateManager.setActivePanic(this, panicMessage);

        // mapReady stays false until onMapReady runs, which tells loadLocationData whether to draw
        // its response now or leave it cached.
        mapReady = false;
        // loadPanicData must run before loadLocationData and loadUserPhoto, since both build
        // requests from the panic code and id it sets.
        loadPanicData();
        loadLocationData();
        userPhoto = (ImageView) findViewById(R.id.iv_user_photo);
        userPhoto.setTag(null);

        needyNameText = (TextView) findViewById(R.id.tv_needy_name_needs_help);
        nearestUserNameText = (TextView) findViewById(R.id.tv_nearest_user_name);
        kmsAwayText = (TextView) findViewById(R.id.tv_kms_away);
        networkCountText = (TextView) findViewById(R.id.tv_network_count);
        cloveCountText = (TextView) findViewById(R.id.tv_clove_count);
        drivingDistText = (TextView) findViewById(R.id.tv_driving_dist);
        cloveUsersText = (TextView) findViewById(R.id.tv_clove_users);
        needyNetworkText = (TextView) findViewById(R.id.tv_needy_network);

        findViewById(R.id.bt_call).setOnClickListener(this);
        findViewById(R.id.bt_start_driving).setOnClickListener(this);
        // The tag is cleared here, and onClick for this button reads only locationKnown.
        findViewById(R.id.bt_start_driving).setTag(null);

        nearestUserNameText.setOnClickListener(this);

        loadUserPhoto();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        Boolean screenOn = pm.isScreenOn();

        // The wake lock, keyguard bypass and siren are used only when the alert arrives with the
        // screen off; on a first creation initialized is still false at this point.
        if (!screenOn && !initialized) {
            acquireWakeLock();
            // The wake lock is held for 10000 ms only; the isHeld check avoids releasing a lock
            // that was never taken or is already gone.
            wakeLockHandler.postDelayed(new Runnable() {    //release wake lock
                @Override
                public void run() {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                }
            }, timeoutMillis);

            playSiren();
            // Stops the looping siren after the same 10000 ms unless showPanicMap has already
            // stopped it and set sirenPlayer to null.
            sirenHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (sirenPlayer != null && sirenPlayer.isPlaying()) {
                        sirenPlayer.stop();
                        sirenPlayer.release();
                        sirenPlayer=null;
                    }
                }
            }, timeoutMillis);


        }

       vibrate();

          // On first entry the detail views stay hidden while MapHolderFragment fills the map
          // area, given the alert and this user's id; showPanicMap later replaces it with the real
          // map.
          if (!initialized) {
            hideViews();
            initialized = true;
            Bundle mapHolderbundle = new Bundle();
            mapHolderbundle.putSerializable("panic-message-key", panicMessage);
            mapHolderbundle.putString("SHARED_USER_ID", currentUserId);

            mapHolderFragment = new MapHolderFragment();
            mapHolderFragment.setArguments(mapHolderbundle);
            getSupportFragmentManager().beginTransaction().add(R.id.map_holder, mapHolderFragment).commit();
        } else {
            showPanicMap();
        }

    }

    /**
     * Reads the ids from the alert and turns its text coordinates into numbers; for example "12.5"
     * parses, while a missing or unparsable value such as "abc" sets both coordinates to null.
     */
    private void loadPanicData() {
        currentUserId = AppPreferences.getUserId(getApplicationContext());
        panicCode = panicMessage.getPanicCode();
        panicId = panicMessage.getPanicId();
        panicUsername = panicMessage.getUserName();
        panicDataLoaded = true;

        String lat = panicMessage.getLatitude(), lng = panicMessage.getLongitude();
        if (lat==null || lng==null) {
            needyLatitude = null;
            needyLongitude = null;
        } else {
            try {
                needyLatitude = Double.parseDouble(lat);
                needyLongitude = Double.parseDouble(lng);
            } catch (Exception e) {
                needyLatitude = null;
                needyLongitude = null;
            }
        }
    }


    /**
     * Returns null when the intent carries no alert under this key, which onCreate and onNewIntent
     * both rely on.
     */
    private PanicAlert getPanicMessage(Intent intent) {
        return (PanicAlert) intent.getSerializableExtra("panic-message-key");
    }

    /**
     * A new alert with a different panic code closes this screen and restarts it with the new
     * intent; an alert with the same code, or an intent without one, leaves the current screen in
     * place.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (panicMessage != null) {
            PanicAlert newPanic = getPanicMessage(intent);
            if (newPanic != null && !newPanic.getPanicCode().equals(panicMessage.getPanicCode())) {
                finish();
                startActivity(intent);
            }
        }
        super.onNewIntent(intent);
    }

    @SuppressWarnings("deprecation")
	private void vibrate() {
    	 Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
         vibrator.vibrate(3000);
	}


	/**
	 * The photo URL is built from the panic id. One load fills the ImageView; a second keeps a
	 * 75x75 bitmap for the map marker. Until that bitmap arrives parseLocations draws a default
	 * orange marker, and the next poll redraws it with the photo.
	 */
	private void loadUserPhoto() {
        String url = ApiClient.getInstance().buildUrl("user/" + panicId);
        ImageLoader.loadImage(this, userPhoto, url);

        ImageLoader.loadBitmap(this, url, new SimpleTarget<Bitmap>(75, 75) {
            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> animation) {
                loadedPhoto = resource;
            }
        });
    }

    private void hideViews() {
        findViewById(R.id.ll_needy_name_holder).setVisibility(View.GONE);
        findViewById(R.id.ll_nearest_to_needy).setVisibility(View.GONE);
        findViewById(R.id.ll_bottom_bar).setVisibility(View.GONE);
    }

    private void showViews() {
        findViewById(R.id.ll_needy_name_holder).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_nearest_to_needy).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_bottom_bar).setVisibility(View.VISIBLE);
        if (getActionBar() != null) {
            getActionBar().show();
        } else if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }


    /**
     * Wakes the screen with a full wake lock and turns off the keyguard so the alert shows over
     * the lock screen. The window flags are added on the UI thread because only that thread may
     * change the window. onDestroy turns the keyguard back on.
     */
    public void acquireWakeLock() {
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), wakeTag);
        wakeLock.acquire();
        KeyguardManager km = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        keyguardLock = km.newKeyguardLock(wakeTag);
        keyguardLock.disableKeyguard();
        runOnUiThread (new Runnable() {
            @Override
            public void run() {
                 getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
         });
    }


    /**
     * Public entry that reveals the alert screen: it checks network and GPS, shows the hidden
     * views, stops a still-playing siren and swaps the holder fragment for a map, which is handed
     * to onMapReady when it is ready.
     */
    public void showPanicMap() {
        showNetworkDialog();
        showGpsDialog();
        showViews();

        needyNameText.setText(panicUsername +" "+getResources().getString(R.string.needy_needs_help));
        if(sirenPlayer!=null){
            if(sirenPlayer.isPlaying()){
                sirenPlayer.stop();
                sirenPlayer.release();
                sirenPlayer=null;
            }
        }

        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.map_holder, mapFragment);
        fragmentTransaction.commit();
        mapFragment.getMapAsync(this);
    }

    private void showGpsDialog() {
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = true;

        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            gps_enabled = false;
        }

        // The null check keeps a second copy of the dialog from stacking up; the OK button resets
        // the field so a later call can show it again.
        if (!gps_enabled && gpsDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Enable GPS")
                    .setMessage("You need to enable GPS for best results.  Please enable GPS in next screen")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            gpsDialog = null;
                        }
                    });
            gpsDialog = dialog.create();
            gpsDialog.show();
        }
    }

    private void showNetworkDialog() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Counts as online when an active network is connected or still connecting.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected && onlineDialog == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("Not Online")
                    .setMessage("You need to be online for optimal functioning.  Please enable internet in next screen")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                            onlineDialog = null;
                        }
                    });
            onlineDialog = dialog.create();
            onlineDialog.show();
        }
    }


    /**
     * Each doubling of the radius above 500 m lowers the zoom by one from 16. For example, 10000 m
     * gives a scale of 20, log2 about 4.32, so 16 - 4.32 = 11.68, which truncates to zoom 11; 1000
     * m gives 15.
     */
    private int getZoomLevel(double metersRadius) {
        double scale = metersRadius / 500;
        return (int) (16 - Math.log(scale) / Math.log(2));
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        googleMap.setMyLocationEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.setTrafficEnabled(true);

        // The 10000 m circle and the starting camera exist only when the alert had coordinates;
        // without needyCircle, poll responses are ignored and the camera listener does nothing.
        if (needyLatitude != null && needyLongitude != null) {
            needyCircle = googleMap.addCircle(new CircleOptions()
                    .center(new LatLng(needyLatitude, needyLongitude))
                    .radius(10000)
                    .strokeWidth(0.0f)
                    .fillColor(Color.argb(25, 0, 0, 255)));
            needyCircle.setVisible(true);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(needyLatitude, needyLongitude))
                    .zoom(getZoomLevel(needyCircle.getRadius()))
                    .build();

            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

        // mapReady is set before the cached response is drawn, so a response arriving from here on
        // is drawn straight away by loadLocationData.
        mapReady = true;
        if (locationJson != null) {
            parseLocations(locationJson);
        }

        startPolling();


        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                showUserDetails(marker);
                // Returning true consumes the click, so the map's own marker info window and
                // camera move do not happen.
                return true;
            }
        });

        // After each camera move the circle is resized to fit the view, and the counts are redone
        // for the new radius.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                if (needyCircle == null) {
                    return;
                }
                LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

                float otherResults[] = new float[3];
                // Width of the visible area along its southern edge and then height along its
                // western edge, both in metres.
                Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.southwest.latitude, bounds.northeast.longitude, otherResults);
                float distance1 = otherResults[0];

                Location.distanceBetween(bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.southwest.longitude, otherResults);
                float distance2 = otherResults[0];

                if (distance1 < distance2) {
                    distance1 = distance2;
                }
                // The circle takes 80% of the larger side as its diameter; for example a 5000 m
                // side gives a 2000 m radius.
                distance1 = (float) (distance1 * 0.8) / 2;

                needyCircle.setCenter(new LatLng(needyLatitude, needyLongitude));
                needyCircle.setRadius(distance1);
                radiusMeters = distance1;

                updateCounts();
            }
        });
    }

    /**
     * Builds the arguments for the user-details dialog from the user tied to the clicked marker.
     * The marker must be in markerUsers; the type flags are set with contains, so a type string
     * may raise more than one of them.
     */
    private void  showUserDetails(Marker marker) {
        UserDetailsDialog userDetailsDialog = new UserDetailsDialog();
        Bundle args = new Bundle();
        args.putString("userid", markerUsers.get(marker).getUserId());
        args.putString("username", markerUsers.get(marker).getName());
        args.putString("panic-username", panicUsername);
        args.putString("panic-id", panicId);
        args.putString("panic-code", panicCode);
        args.putString("this-user-id", currentUserId);
        args.putDouble("latitude-key", marker.getPosition().latitude);
        args.putDouble("longitude-key", marker.getPosition().longitude);

        if (this.needyLatitude != null && this.needyLongitude != null) {
            args.putDouble("needy-latitude-key", this.needyLatitude);
            args.putDouble("needy-longitude-key", this.needyLongitude);
        }
        if (markerUsers.get(marker).getUserType().contains("I_am_Needy_83298932")) {
            args.putBoolean("is-needy-key", true);
        }
        if (markerUsers.get(marker).getUserType().contains("NM")) {
            args.putBoolean("is-nominee-key", true);
        }
        if (markerUsers.get(marker).getUserType().contains("TN")) {
            args.putBoolean("is-temp-nominee-key", true);
        }
        // Flags the dialog when the clicked user is the current user.
        if (currentUserId.equals(markerUsers.get(marker).getUserId())) {
            args.putBoolean("is-me-key", true);
        }
        userDetailsDialog.setArguments(args);
        userDetailsDialog.show(getFragmentManager(), "mydialog");
    }

    /**
     * Compares the straight-line distance to the circle's centre with its current radius, so
     * needyCircle must already exist; a point exactly on the edge counts as inside.
     */
    boolean isWithinRadius(Double latitude, Double longitude) {
        float[] result = new float[3];
        Location.distanceBetween(latitude, longitude, needyCircle.getCenter().latitude, needyCircle.getCenter().longitude, result);
        if (result[0] > needyCircle.getRadius()) {
            return false;
        }
        return true;
    }

    /**
     * Fetches once at once, then pollRunnable fetches and posts itself again every 10000 ms until
     * pollingStopped is set.
     */
    private void startPolling() {
        pollingStopped = false;

        fetchAllLocations();

        try {
            pollRunnable = new Runnable() {
                @Override
                public void run() {

                    if (!pollingStopped) {
                        fetchAllLocations();
                        pollHandler.postDelayed(pollRunnable, 10000);
                    }
                }
            };

            pollHandler.postDelayed(pollRunnable, 10000);
        } catch (Exception e) {
        }

    }

    /**
     * Removing every pending callback on pollHandler stops the chain even between runs; the flag
     * stops a run that is already executing from posting again.
     */
    private void stopPolling() {
        pollHandler.removeCallbacksAndMessages(null);
        pollingStopped = true;
    }


    @Override
    protected void onStop() {
        // Polling runs only while the activity is visible: stopped here and restarted in onStart.
        stopPolling();
        super.onStop();
    }

    @Override
    protected void onStart() {
        startPolling();
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Undoes disableKeyguard from acquireWakeLock, if it was called.
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
        }
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back does not close the alert directly; the user must confirm in the exit dialog.
        showExitDialog();
    }


    /**
     * Posts the panic code and this user's id to the location endpoint. Responses are dropped
     * until the map and the circle exist, and errors are ignored, so the next poll simply tries
     * again.
     */
    private void fetchAllLocations() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("panicCode", this.panicCode);
            jsonObject.put("userID", currentUserId);
        } catch (Exception e) {

        }


        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("getalllocation"), jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response==null) return;
                        if (googleMap == null || needyCircle == null) {
                            return;
                        }
                        parseLocations(response.toString());

                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    /**
     * Handles a location response in full. With an OK status it removes every old marker, then
     * adds the person in need and each other user again, finds the nearest, updates counts and,
     * for the current user, the route. With an ERROR status it may stop polling and show the
     * rescued dialog. Any exception, for example from a missing field or a null circle, ends the
     * pass with an error toast.
     */
    protected void parseLocations(String result) {
        JsonParser parser = new JsonParser();
        Gson gson = new Gson();

        try {

            // The status is read as raw JSON text, quotes included, so the test is a substring
            // match rather than an exact comparison.
            if (parser.parse(result).getAsJsonObject().get("status").toString().contains("OK")) {
                for (Marker userMarker : markerUsers.keySet()) {
                    userMarker.remove();
                }

                markerUsers.clear();
                nearestMarker = null;
                JsonElement panicMasterDataJson = parser.parse(result).getAsJsonObject().get("data")
                        .getAsJsonObject().get("panicMasterData");

                // The person in need is stored with the type "I_am_Needy_83298932", which
                // showUserDetails checks to flag the dialog.
                PanicUserData panicUser = new PanicUserData(panicMasterDataJson.getAsJsonObject()
                        .get("userId").getAsString(), panicMasterDataJson.getAsJsonObject()
                        .get("panicCode").getAsString(), panicMasterDataJson.getAsJsonObject()
                        .get("latitude").getAsString(), panicMasterDataJson.getAsJsonObject()
                        .get("longitude").getAsString(),
                        panicMasterDataJson.getAsJsonObject().get("userId").getAsString(), "I_am_Needy_83298932",
                        panicMasterDataJson.getAsJsonObject().get("panicUser").getAsJsonObject().get("name").getAsString());

                needyPhoneNumber=panicMasterDataJson.getAsJsonObject().get("panicUser").getAsJsonObject().get("mobileNumber").getAsString();

                needyLatitude = panicMasterDataJson.getAsJsonObject().get("latitude").getAsDouble();
                needyLongitude = panicMasterDataJson.getAsJsonObject().get("longitude").getAsDouble();
                // The circle moves to the server's latest position for the person in need, which
                // can differ from the position in the alert.
                needyCircle.setCenter(new LatLng(needyLatitude, needyLongitude));


                Marker panicUserMarker = null;

                if (loadedPhoto != null) {
                    MarkerOptions options = new MarkerOptions();
                    options.position(new LatLng(needyLatitude, needyLongitude));
                    options.icon(BitmapDescriptorFactory.fromBitmap(loadedPhoto));

                    panicUserMarker = googleMap.addMarker(options);
                } else {
                    panicUserMarker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(needyLatitude, needyLongitude))
                            .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE)));
                }
                markerUsers.put(panicUserMarker, panicUser);

                JsonArray otherUsersDataJsonList;

                otherUsersDataJsonList = parser.parse(result)
                        .getAsJsonObject().get("data").getAsJsonObject().getAsJsonArray("otherUserData");

                // Only the distance is reset for each poll, so the first user in the list always
                // replaces the previous nearest, and later users replace it when closer.
                nearestDistance = 100000000;
                for (JsonElement tempJson : otherUsersDataJsonList) {
                    Marker userMarker;
                    PanicUserData tempUser = gson.fromJson(tempJson, PanicUserData.class);

                    // Users of type NM or TN get the nominee face icon; every other type gets the
                    // plain face.
                    if (tempUser.getUserType().equals("NM") || tempUser.getUserType().equals("TN")) {
                        userMarker = googleMap
                                .addMarker(new MarkerOptions()
                                        .position(new LatLng(tempJson.getAsJsonObject().get("latitude").getAsFloat(),
                                                tempJson.getAsJsonObject().get("longitude").getAsFloat()))
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.face_nominee)));
                    } else {
                        userMarker = googleMap
                                .addMarker(new MarkerOptions()
                                        .position(new LatLng(tempJson.getAsJsonObject().get("latitude").getAsFloat(),
                                                tempJson.getAsJsonObject().get("longitude").getAsFloat()))
                                        .icon(BitmapDescriptorFactory
                                                .fromResource(R.drawable.face)));
                    }

                    markerUsers.put(userMarker, tempUser);

                    float[] distances = new float[1];
                    Location.distanceBetween(needyLatitude, needyLongitude, (tempJson.getAsJsonObject()
                                    .get("latitude").getAsFloat()),
                            (tempJson.getAsJsonObject().get("longitude").getAsFloat()), distances);
                    // For example, users at 800 m and then 300 m leave the one at 300 m as the
                    // nearest; if that user is the current user, the name shown is "YOU".
                    if (nearestUserId == null || nearestDistance > distances[0]) {
                        this.nearestDistance = distances[0];
                        nearestUserId = tempUser.getUserId();
                        if (nearestUserId.equals(currentUserId)) {
                            nearestUserName = "YOU";
                        } else {
                            nearestUserName = tempUser.getName();
                        }
                        nearestMarker = userMarker;
                    }
                    if (tempUser.getUserId().equals(currentUserId)) {
                        // Me
                        // Within 10 m of the needy: ask if the needy is safe, unless postponed less than 5 minutes ago
                        if ((lastAlertTime != -1 && (System.currentTimeMillis() - lastAlertTime) < 300000)
                                || distances[0] > 10) {
                            // Moving more than 10 m away clears any postponement, so coming back
                            // within 10 m prompts again at once.
                            if (distances[0] > 10) {
                                lastAlertTime = -1;
                            }
                        } else {
                            showNeedyDialog();
                        }
                        // Knowing the current user's own position enables the driving button and
                        // requests a route whose driving distance RouteTask writes into
                        // drivingDistText.
                        locationKnown = true;
                        userLatitude = tempJson.getAsJsonObject().get("latitude").getAsDouble();
                        userLongitude = tempJson.getAsJsonObject().get("longitude").getAsDouble();


                        String url = DirectionsParser.buildDirectionsUrl(userLatitude, userLongitude, needyLatitude, needyLongitude);
                        RouteTask rt = new RouteTask(null, drivingDistText);
                        rt.execute(url);

                    }
                }

            } else if (parser.parse(result).getAsJsonObject().get("status").toString()
                    .contains("ERROR")) {
                String msg = parser.parse(result).getAsJsonObject().get("message").getAsString();
                if (msg != null) {
                    // Both messages mean the panic is over: polling stops and, once the alert data
                    // is loaded, one rescued dialog is shown, with the server's text only in the
                    // "was rescued by" case.
                    if (msg.contains("is not active")) {
                        stopPolling();
                        if (panicDataLoaded && !rescuedDialogShown) {
                            showRescuedDialog(null);
                        }
                    } else if (msg.contains("was rescued by")) {
                        stopPolling();
                        if (panicDataLoaded && !rescuedDialogShown) {
                            showRescuedDialog(msg);
                        }
                    }
                }
            }

            // Runs for every status, so the nearest name and distance keep their previous values
            // when the response held no users.
            nearestUserNameText.setText(nearestUserName);
            // 1 km = 4 mins
            kmsAwayText.setText(String.format("%d mins, %.2f %s",
                    (int) ((nearestDistance / 1000.0) * 4),
                    (nearestDistance / 1000.0),
                    getResources().getString(R.string.kms_away)));
            updateCounts();

        } catch (Exception e) {
            makeToast(this, "Error loading map data", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Asks whether the person in need is safe. needyDialogShown keeps one dialog at a time; "Yes"
     * reports the panic resolved, while the other button dismisses the dialog and starts the
     * 5-minute postponement.
     */
    private void showNeedyDialog() {
        if (needyDialogShown) {
            return;
        }
        needyDialog = new Dialog(this);
        needyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        needyDialog.setContentView(R.layout.user_near_needy_dialog);
        needyDialog.setTitle("Is Needy Is Safe ?");
        Button yesbtn = (Button) needyDialog.findViewById(R.id.yes_button);
        Button afterminutesbtn = (Button) needyDialog.findViewById(R.id.check_after15_minutes);

        yesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteScenario();
            }
        });
        afterminutesbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissNeedyDialog();
            }
        });

        needyDialogShown = true;
        needyDialog.show();
        // Not cancelable, so the user must pick one of the two buttons.
        needyDialog.setCancelable(false);
    }

    /**
     * Sends a PUT to resolve the panic for this code and user. On success it thanks the user, ends
     * the session and closes the screen; on failure only a toast is shown and the dialog stays
     * open for another try.
     */
    private void deleteScenario() {
        String request = "deletepanicscenario/" + panicCode  + "/" + currentUserId;

        ApiStringRequest panicStateResolveRequest = new ApiStringRequest(Request.Method.PUT, request,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        makeToast(PanicHandlerActivity.this,
                                getResources().getString(R.string.you_saved_needy)
                                        + " " + panicUsername, Toast.LENGTH_LONG)
                                .show();
                        endPanicSession();
                        needyDialog.dismiss();
                        finish();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                makeToast(PanicHandlerActivity.this,
                        "Error occured , Check your intenet connection and try again",
                        Toast.LENGTH_LONG).show();
            }
        });
        ApiClient.getInstance().addToRequestQueue(panicStateResolveRequest);
    }

    private void dismissNeedyDialog() {
        if (needyDialogShown) {
            needyDialogShown = false;
            needyDialog.dismiss();
        }

        // The time is recorded even if no dialog was open, so prompts are held back for 5 minutes
        // from now.
        lastAlertTime = System.currentTimeMillis();
    }

    @SuppressLint("DefaultLocale")
    private void updateCounts() {
        // radiusMeters / 1000 gives kilometres; for example 2000 m shows "2.0".
        cloveUsersText.setText(String.format("Clove users in %.1f kms",
                radiusMeters / 1000));

        needyNetworkText.setText(String.format("%s's network", panicUsername,
                radiusMeters / 1000));

        int networkCount = 0, cloveCount = 0;
        for (Marker userMarker : this.markerUsers.keySet()) {
            if (isWithinRadius(userMarker.getPosition().latitude,
                    userMarker.getPosition().longitude)) {
                if (markerUsers.get(userMarker).getUserType().equals("NM") ||
                        markerUsers.get(userMarker).getUserType().equals("TN")) {
                    networkCount++;
                } else if (markerUsers.get(userMarker).getUserType().equals("NR")) {
                    cloveCount++;
                }
            }
        }

        networkCountText.setText(String.format("%d users", networkCount));
        cloveCountText.setText(String.format("%d users", cloveCount));
    }

    /**
     * Plays the bundled police.mp3 on a loop at full volume; the onCreate timer stops it later. If
     * the asset cannot be opened or prepared, only the stack trace is printed and no sound plays.
     */
    public void playSiren(){
        sirenPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor fileDescriptor = getAssets().openFd("police.mp3");
            sirenPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            fileDescriptor.close();
            sirenPlayer.prepare();
            sirenPlayer.setVolume(1f, 1f);
            sirenPlayer.setLooping(true);
            sirenPlayer.start();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onClick(View view) {
        // Hands directions from the current user's position to the person in need's position to
        // the maps app, named by package and class, with coordinates at four decimals; until a
        // poll has found the current user, a toast is shown instead.
        if(view.getId()== R.id.bt_start_driving){
            if(locationKnown){
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse(String.format(
                        "http://maps.google.com/maps?saddr=%.4f,%.4f&daddr=%.4f,%.4f",
                        this.userLatitude, this.userLongitude, needyLatitude,
                        needyLongitude)));

                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                startActivity(intent);
            } else {
                makeToast(this,
                        "Your location is still being determined ......",
                        Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId()== R.id.bt_call) {
            // The number arrives only with the first successful poll; ACTION_CALL dials directly,
            // without the dialer asking first.
            if(needyPhoneNumber == null) {
                makeToast(this,"Retrieving phonenumber ......",
                        Toast.LENGTH_SHORT).show();
            } else {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+needyPhoneNumber.trim())));
            }
        } else if (view.getId()== R.id.tv_nearest_user_name) {
            // The nearest user's name opens the same details dialog as tapping that user's marker.
            if (nearestMarker != null) {
                showUserDetails(nearestMarker);
            }
        }
    }

    /**
     * Downloads the directions JSON off the UI thread, then hands it to DirectionsTask along with
     * the map and text view it was built with; a failed download passes an empty string.
     */
    class RouteTask extends AsyncTask<String, Void, String> {
        GoogleMap map;
        TextView textView;

        public RouteTask(GoogleMap map, TextView textView) {
            this.map = map;
            this.textView = textView;
        }

        @Override
        protected String doInBackground(String... url) {
            String data = "";
            try {
                data = fetchUrl(url[0]);
            } catch (Exception e) {
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            DirectionsTask parserTask = new DirectionsTask(map, textView);
            parserTask.execute(result);
        }
    }

    /**
     * A method to download json data from url
     */
    private String fetchUrl(String strUrl) throws IOException {
        // Reads the whole response line by line into one string, dropping line breaks; a failure
        // while reading leaves the result empty.
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb = new StringBuffer();
            String line = "";
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        } catch (Exception e) {
        } finally {
            iStream.close();
            urlConnection.disconnect();
        }

        return data;
    }


    /**
     * First location request, made from onCreate before the map exists. The response is cached in
     * locationJson and drawn either here, if the map is already ready, or by onMapReady, so
     * neither order loses it.
     */
    private void loadLocationData() {
        JSONObject jsonObject = new JSONObject();
        // Clearing the cache first ensures onMapReady can only draw a response from this request.
        this.locationJson = null;
        try {
            jsonObject.put("panicCode", this.panicMessage.getPanicCode());
            jsonObject.put("userID", currentUserId);
        } catch (Exception e) {
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("getalllocation"), jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if(response==null) return;
                        PanicHandlerActivity.this.locationJson = response.toString();
                        if (mapReady) {
                            parseLocations(PanicHandlerActivity.this.locationJson);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        ApiClient.getInstance().addToRequestQueue(jsonObjectRequest);
    }


    private void showExitDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ignore_the_needy_panic_dialog);

        Button exit_button = (Button) dialog.findViewById(R.id.panic_exit_dialog_exit_panic_button);
        Button cancel_button = (Button) dialog.findViewById(R.id.panic_exit_dialog_cancel_button);
        TextView info_tv = (TextView) dialog.findViewById(R.id.panic_exit_dialog_info_tv);

        // Appends the name of the person in need to the dialog's existing text, then " ?".
        info_tv.append(" " + panicMessage.getUserName() + " ?");

        exit_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving ends the session, which clears the active panic and stops polling,
                // before the screen closes.
                endPanicSession();
                dialog.dismiss();
                finish();
            }
        });
        cancel_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        dialog.setCancelable(false);
    }

    /**
     * Setting rescuedDialogShown first keeps later polls from opening a second copy. msg, when
     * given, replaces the dialog text; if null, the layout's own text is kept.
     */
    private void showRescuedDialog(String msg) {
        rescuedDialogShown = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.needy_rescued_from_panic_dialog);

        Button ok_close_btn = (Button) dialog.findViewById(R.id.ok_close_button);
        ok_close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                endPanicSession();
                dialog.dismiss();
                rescuedDialogShown = false;
                finish();
            }
        });

        if (msg != null) {
            TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message_tv);
            if (messageView != null) {
                messageView.setText(msg);
            }
        }

        dialog.show();
        dialog.setCancelable(false);
    }

    /**
     * Shared teardown for the exit, rescued and safe flows; callers finish the activity themselves
     * afterwards.
     */
    public void endPanicSession() {
        PanicStateManager.clearActivePanic(PanicHandlerActivity.this);
        stopPolling();
    }

    @Override
    public String getScreenName() {
        return PanicHandlerActivity.class.getName();
    }
}
