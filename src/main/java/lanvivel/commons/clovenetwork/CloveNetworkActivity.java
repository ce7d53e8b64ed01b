/*
 * Shows a user's clover networks as round photo grids and lets the user act on them. On resume it
 * fills a safety grid from stored nominees or invitees, depending on the application type. It then
 * builds a fitness grid, a step ring and a status text from stored fitness data and accepted
 * connections. Pictures load asynchronously, and each grid is drawn from a load callback once
 * enough bitmaps have arrived. Location fixes are reverse-geocoded in a background task and saved
 * as an address, which the send action later posts to the server; bus events received between
 * onStart and onStop refresh the fitness section again.
 */
package lanvivel.commons.clovenetwork;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.CloveCommonApplication;
import lanvivel.commons.R;
import lanvivel.commons.commonsplash.SplashActivity;
import lanvivel.commons.model.server.MyInviteesModel;
import lanvivel.commons.model.server.MyNomineeModel;
import lanvivel.commons.model.server.fitnessmodel.DbOperationType;
import lanvivel.commons.model.server.fitnessmodel.FitnessCloverData;
import lanvivel.commons.model.server.fitnessmodel.FitnessUpdateEvent;
import lanvivel.commons.model.server.taymodels.TAUConnectionModel;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import unnamed.AppPreferenceKey;
import unnamed.ApiClient;
import unnamed.AppPreferences;
import unnamed.AppUtils;
import unnamed.BusProvider;
import unnamed.ImageLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import unnamed.IntentLauncher;
import unnamed.HeaderJsonRequest;
import unnamed.LocationUpdates;
import unnamed.Prefs;
import com.android.volley.Request;
import com.android.volley.Response;
import com.bumptech.glide.request.target.SimpleTarget;
import com.squareup.otto.Subscribe;
import com.android.volley.VolleyError;

/**
 * Activity showing different Clover screens
 */
public class CloveNetworkActivity extends CloveBaseActivity implements LocationListener, View.OnClickListener {

    /**
     * Tag put on the Volley request built in sendThinkingOfYou, so that request can be found in
     * the queue by this value.
     */
    private static final String TAG = "CloveNetworkActivity";

    /**
     * Counts nominee pictures whose load threw or failed. The nominee grid waits
     * for nominees.size() minus this many bitmaps; each load of the nominees starts it again at 0.
     */
    int failedImageCount = 0;

    /**
     * Incremented when a fitness connection's other side has id 0, or when its picture request
     * throws or fails. The fitness grid waits for that many bitmaps fewer; each refresh starts it
     * again at 0.
     */
    int fitnessErrorCount = 0;

    /**
     * Current user's id as a string, read in onCreate with "" as its default; refreshFitnessData
     * compares it with a connection's from-user id to decide which side's picture to show.
     */
    private String userId;

    /**
     * Assigned in loadSafetyClovers or updateSafetyView, one of which runs on every onResume;
     * showProgress dereferences it, so it relies on one of them having run first.
     */
    private ProgressBar progressBar;
    /**
     * Looked up again on each fitness refresh and rewritten with a message chosen by the step
     * percentage.
     */
    private TextView fitnessStatusMsg;

    /**
     * Static, so it is shared by every instance for the life of the process: the retrieve service
     * is started only the first time a refresh finds no accepted fitness clovers.
     */
    private static boolean hasShownFitnessPrompt;

    /**
     * Obtained in onStart and used in onStop to remove this listener; onCreate works with its own
     * local manager instead.
     */
    private LocationManager locationManager;
    /**
     * Last address text: written by GeocodeTask after cleaning, and overwritten by
     * sendThinkingOfYou with the saved address before that address is sent.
     */
    private String location;

    /**
     * Provider states are read once in onCreate and only decide whether the last-known fix there
     * is geocoded.
     */
    private boolean isGpsProviderEnabled;
    private boolean isNetworkProviderEnabled;

    /**
     * Reports the simple class name, "CloveNetworkActivity", as this screen's name.
     */
    @Override
    public String getScreenName() {
        return CloveNetworkActivity.class.getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_clove_network);
        // With the "" default no from-user id string can match, so every connection record would
        // show its from-user picture.
        userId = Prefs.getString(getApplicationContext(), AppPreferenceKey.USER_ID, "");

        setToolbarTitle(R.string.my_clover_grid);

        setupToolbar();

        // getting GPS status
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // GPS is preferred, and the network fix is tried only when there is no last GPS fix. So if
        // a GPS fix exists but GPS is disabled, nothing is geocoded here even when a network fix
        // and provider are available.
        Location gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (gpsLocation != null) {
            if (isGpsProviderEnabled) {
                double latitude = gpsLocation.getLatitude();
                double longitude = gpsLocation.getLongitude();

                // Geocoder lookups can block, so the lookup runs in GeocodeTask and the result is
                // saved in onPostExecute.
                new GeocodeTask().execute(new Double[]{latitude, longitude});
            }
        } else if ((networkLocation != null)) {
            if (isNetworkProviderEnabled) {
                double latitude = networkLocation.getLatitude();
                double longitude = networkLocation.getLongitude();

                new GeocodeTask().execute(new Double[]{latitude, longitude});
            }
        }

    }

    /**
     * Makes the layout's toolbar the action bar, with the back arrow.
     */
    private void setupToolbar() {
        setupToolbar((android.support.v7.widget.Toolbar) findViewById(R.id.toolbar));
        setupActionBarHome();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only the CLOVE application type uses nominees; every other type shows the invitee grid,
        // starting from an empty bitmap list.
        if (SplashActivity.getApplicationType(getApplication()) == CloveCommonApplication.ApplicationType.APPLICATION_TYPE_CLOVE) {
            loadSafetyClovers();
        } else {
            updateSafetyView(new ArrayList<Bitmap>());
        }
        // Runs on every resume, so coming back from the invite or connection screens shows current
        // fitness data.
        refreshFitnessData();

    }

    /**
     * Builds the safety grid from stored nominees. A load that throws before it starts is counted
     * at once, and one that fails later is counted in onLoadFailed. The grid is drawn from
     * whichever callback makes the bitmap count equal nominees minus failures. For example, with 3
     * nominees and one failure, it draws when the second bitmap arrives, or from the failure
     * callback itself if the failure comes last.
     */
    private void loadSafetyClovers() {

        final ArrayList<MyNomineeModel> nominees = AppPreferences.getNominees(this);
        final ArrayList<Bitmap> images = new ArrayList<Bitmap>();
        // Reset before the loop so failures from an earlier resume don't lower the number of
        // bitmaps to wait for.
        failedImageCount = 0;
        progressBar = (ProgressBar) findViewById(R.id.tau_progressbar);

        ImageView imageView = (ImageView) findViewById(R.id.safty_strong_weak_iv);
        TextView statusMsg = (TextView) findViewById(R.id.safety_stenght_status_msg);

        Button btnAddSafetyClovers = (Button) findViewById(R.id.btn_add_safty_clovers);

        btnAddSafetyClovers.setText(R.string.add_guard_clover);

        // Five or more nominees select the "network ok" message; fewer select the other one.
        if (nominees.size() >= 5) {
            imageView.setImageResource(R.drawable.safety_weak);
            statusMsg.setText(getString(R.string.your_satfy_network_ok));
        } else {
            imageView.setImageResource(R.drawable.safety_weak);
            statusMsg.setText(getString(R.string.your_satfy_network_not_ok));
        }

        // With zero nominees no load starts, so the grid is not set up by this method.
        if (nominees.size() > 0) {
            for (int i = 0; i < nominees.size(); i++) {

                try {

                    // A null in the nominee's user details or picture URL throws here and lands in
                    // the catch, where it counts as a failure.
                    ImageLoader.loadBitmap(this, nominees.get(i).getUserDetails().getDpUrl().toString(),

                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> target) {

                                    if (bitmap != null) {
                                        images.add(bitmap);
                                    }

                                    // Draw once every image that could be requested has arrived
                                    if (images.size() == nominees.size() - failedImageCount) {

                                        // The grid's own add control forwards to the real add
                                        // button, so both go through onClick.
                                        CircularView circularView = (CircularView) findViewById(R.id.circcularview);
                                        circularView.setObjectsList(images);
                                        circularView.setWillNotDraw(false);
                                        circularView.setAddButtonClickListner(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                findViewById(R.id.btn_add_safty_clovers).performClick();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // The grid is drawn without a picture that cannot be had.
                                    failedImageCount++;
                                    // Passing null adds no bitmap but reruns the completion check
                                    // with the raised failure count.
                                    onResourceReady(null, null);
                                }

                            });

                } catch (Exception e) {
                    failedImageCount++;
                    e.printStackTrace();
                }

            }
        }

    }

    /**
     * Invitee version of the safety grid. Unlike the nominee version it redraws after every
     * bitmap, so the grid fills in as pictures arrive. With no invitees it draws the passed list
     * directly, which is empty when called from onResume.
     */
    private void updateSafetyView(final ArrayList<Bitmap> images) {
        final ArrayList<MyInviteesModel> invitees = AppPreferences.getInvitees(this);
        progressBar = (ProgressBar) findViewById(R.id.tau_progressbar);
        ImageView imageView = (ImageView) findViewById(R.id.safty_strong_weak_iv);
        TextView statusMsg = (TextView) findViewById(R.id.safety_stenght_status_msg);

        Button btnAddSafetyClovers = (Button) findViewById(R.id.btn_add_safty_clovers);

        btnAddSafetyClovers.setText(R.string.add_remove_clovers);

        // Same five-member threshold as the nominee grid, with the invitee network messages.
        if (invitees.size() >= 5) {
            imageView.setImageResource(R.drawable.safety_weak);
            statusMsg.setText(getString(R.string.your_satfy_network_ok_clovenet));
        } else {
            imageView.setImageResource(R.drawable.safety_weak);
            statusMsg.setText(getString(R.string.your_satfy_network_not_ok_clovenet));
        }

        if (invitees.size() > 0) {
            for (int i = 0; i < invitees.size(); i++) {

                try {

                    ImageLoader.loadBitmap(this, invitees.get(i).getUserDetails().getDpUrl().toString(),
                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> target) {

                                    images.add(bitmap);

                                    CircularView circularView = (CircularView) findViewById(R.id.circcularview);
                                    circularView.setObjectsList(images);
                                    circularView.setWillNotDraw(false);
                                    circularView.setAddButtonClickListner(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            findViewById(R.id.btn_add_safty_clovers).performClick();
                                        }
                                    });

                                }
                            });

                } catch (Exception e) {
                    // A load that throws still redraws the grid with whatever bitmaps have arrived
                    // so far.
                    failedImageCount++;

                    CircularView circularView = (CircularView) findViewById(R.id.circcularview);
                    circularView.setObjectsList(images);
                    circularView.setWillNotDraw(false);
                    circularView.setAddButtonClickListner(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            findViewById(R.id.btn_add_safty_clovers).performClick();
                        }
                    });
                    e.printStackTrace();
                }

            }
        } else {

            // No invitees: the grid is still given the list and its add listener, so it is set up
            // even when empty.
            CircularView circularView = (CircularView) findViewById(R.id.circcularview);
            circularView.setObjectsList(images);
            circularView.setWillNotDraw(false);
            circularView.setAddButtonClickListner(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    findViewById(R.id.btn_add_safty_clovers).performClick();
                }
            });

        }

    }

    /**
     * Rebuilds the fitness section: the grid of accepted connections, the status text chosen by
     * the step percentage, the step ring, and the buttons for the thinking-about-you connection.
     * It also rebinds the button listeners on every call. It changes views, so callers must be on
     * the main thread.
     */
    private void refreshFitnessData() {
        final ArrayList<FitnessCloverData> fitnessGuardian = new ArrayList<FitnessCloverData>();
        fitnessStatusMsg = (TextView) findViewById(R.id.fitness_strength_status_msg);
        final ArrayList<Bitmap> images = new ArrayList<Bitmap>();
        // Reset so errors from an earlier refresh don't lower the number of bitmaps the grid waits
        // for.
        fitnessErrorCount = 0;

        HashMap<String, Integer> fitnessHashMap = AppPreferences.getFitnessDataHashMap(this);
        // Computed before the branches because both message branches below use it.
        int percent = computeFitnessPercent(fitnessHashMap);

        // A null list from preferences is treated as empty.
        ArrayList<FitnessCloverData> acceptedClovers = AppPreferences.getFitnessAcceptedClovers(getApplicationContext());
        if (acceptedClovers != null)
            fitnessGuardian.addAll(acceptedClovers);
        if (fitnessGuardian != null && fitnessGuardian.size() > 0) {
            int i;
            for (i = 0; i < fitnessGuardian.size(); i++) {

                String url = null;

                try {

                    // Show the picture of the other side of the connection
                    if (fitnessGuardian.get(i).getId() == 0) {
                        // With userId "12", a record from 12 to 34 shows the to-user picture, and
                        // a record from 34 to 12 shows the from-user picture.
                        if (userId.equals(String.valueOf(fitnessGuardian.get(i).getFromUserId()))) {
                            // An other-side id of 0 is counted as an error in advance, lowering
                            // the bitmap target, though the load is still attempted.
                            if (fitnessGuardian.get(i).getToUserId() == 0) {
                                fitnessErrorCount++;
                            }
                            url = fitnessGuardian.get(i).getToUserDpUrl();
                        } else {
                            if (fitnessGuardian.get(i).getFromUserId() == 0) {
                                fitnessErrorCount++;
                            }
                            url = fitnessGuardian.get(i).getFromUserDpUrl();
                        }

                    } else {
                        // Records with a non-zero id carry their own picture URL.
                        url = fitnessGuardian.get(i).getDpUrl();
                    }

                    // The callbacks share images and fitnessErrorCount with this loop, so each
                    // completion check sees every failure counted so far, including ones from
                    // earlier clovers.
                    ImageLoader.loadBitmap(this, url,

                            new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> target) {
                                    if (bitmap != null) {
                                        images.add(bitmap);
                                    }

                                    // Drawn once every accepted clover has produced a bitmap or
                                    // been counted as an error, and again on each later bitmap.
                                    if (images.size() >= fitnessGuardian.size() - fitnessErrorCount) {
                                        CircularView circularView = (CircularView) findViewById(R.id.fitness_circularview);
                                        circularView.setObjectsList(images);
                                        circularView.setWillNotDraw(false);
                                        circularView.setAddButtonClickListner(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                findViewById(R.id.btn_add_fitnees_clovers).performClick();
                                            }
                                        });
                                    }
                                }

                                @Override
                                public void onLoadFailed(Exception e, Drawable errorDrawable) {
                                    // The grid is drawn without a picture that cannot be had.
                                    fitnessErrorCount++;
                                    // Reruns the >= check with the raised count, so a last load
                                    // that fails can still trigger the draw.
                                    onResourceReady(null, null);
                                }
                            });

                } catch (Exception e) {
                    fitnessErrorCount++;
                    e.printStackTrace();
                }

            }

            // Thresholds are below 70, 70 to 94, and 95 or more. For example, 6999 of 10000 steps
            // gives 69 after integer division, which selects the first message, formatted with the
            // user's name.
            if (percent < 70) {
                fitnessStatusMsg.setText(String.format(getString(R.string.fitnessmsg_70_hasclovers),
                        AppPreferences.getUserData(this).getName()));
            }
            if (percent >= 70 && percent < 95) {
                fitnessStatusMsg.setText(getString(R.string.fitnessmsg_70_95_hasclovers));
            }

            if (percent >= 95) {
                fitnessStatusMsg.setText(getString(R.string.fitnessmsg_90_hasclovers));
            }

        } else {

            // With no accepted clovers the retrieve service is started once per process; later
            // refreshes only set the message.
            if (!hasShownFitnessPrompt) {
                hasShownFitnessPrompt = true;
                IntentLauncher.startRetrieveService(this);
            }

            if (hasShownFitnessPrompt) {
                // Same thresholds as above, with the messages for a user who has no fitness
                // clovers.
                if (percent < 70) {
                    fitnessStatusMsg.setText(String.format(getString(R.string.fitnessmsg_70), AppPreferences.getUserData(this).getName()));
                }
                if (percent >= 70 && percent < 95) {
                    fitnessStatusMsg.setText(getString(R.string.fitnessmsg_70_95));
                }

                if (percent >= 95) {
                    fitnessStatusMsg.setText(getString(R.string.fitnessmsg_90));
                }
            }

        }

        DonutProgress donutProgress = (DonutProgress) findViewById(R.id.fitness_circle_progress);

        // The map, when present, must hold both "target" and "noOfSteps"; a missing key unboxes
        // null and throws.
        if (fitnessHashMap != null) {
            donutProgress.setMax(fitnessHashMap.get("target"));
            donutProgress.setProgress(fitnessHashMap.get("noOfSteps"));
            TextView steps = (TextView) findViewById(R.id.steps_network);
            steps.setText(fitnessHashMap.get("noOfSteps").toString());
        } else {
            // Without stored data the ring shows 0 of a 10000-step default.
            donutProgress.setMax(10000);
            donutProgress.setProgress(0);
            TextView steps = (TextView) findViewById(R.id.steps_network);
            steps.setText("0");
        }

        TAUConnectionModel tauConnectionModel = AppPreferences.getTauConnectionData(this);

        Button btnChangeTi = (Button) findViewById(R.id.change_tau_connection);
        Button btnThinkOfClover = (Button) findViewById(R.id.btn_think_of_clover);
        TextView txtNotYetAccepted = (TextView) findViewById(R.id.not_yet_accepted);

        // A connection counts as chosen only when it has a non-empty name.
        if (tauConnectionModel != null && !AppUtils.isNullOrEmpty(tauConnectionModel.getName())) {

            ImageLoader.loadBitmap(this, tauConnectionModel.getProfilePicUrl(), new SimpleTarget<Bitmap>() {

                @Override
                public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> target) {
                }
            });

            // Only an accepted connection gets a working send button; otherwise a "not yet
            // accepted" text with the connection's name takes its place.
            if (tauConnectionModel.getStatus().equals(getString(R.string.accepetd))) {

                btnThinkOfClover.setText(getString(R.string.send).toUpperCase());

                btnThinkOfClover.setOnClickListener(this);
            } else {
                btnThinkOfClover.setVisibility(View.GONE);
                txtNotYetAccepted.setVisibility(View.VISIBLE);
                txtNotYetAccepted.setText(tauConnectionModel.getName() + getString(R.string.not_yet_accepted));

                btnChangeTi.setText(getString(R.string.tau_choose));

            }
            // The change button is hidden whenever a named connection exists, whatever its status.
            btnChangeTi.setVisibility(View.GONE);

        } else {
            // With no connection, both the send button and the pending text are hidden, and the
            // change button shows the not-chosen message in upper case.
            btnThinkOfClover.setVisibility(View.GONE);
            txtNotYetAccepted.setVisibility(View.GONE);

            btnChangeTi.setText(getString(R.string.clove_not_choosen_msg).toUpperCase());

        }

        // These listeners are set on every refresh; the send button's listener is set only in the
        // accepted branch above.
        findViewById(R.id.change_tau_connection).setOnClickListener(this);
        findViewById(R.id.btn_add_fitnees_clovers).setOnClickListener(this);
        findViewById(R.id.btn_add_safty_clovers).setOnClickListener(this);

    }

    /**
     * Routes the four buttons by view id; a view has one id, so at most one branch runs.
     */
    @Override
    public void onClick(View view) {

        int id = view.getId();

        if (id == R.id.change_tau_connection) {
            IntentLauncher.startThinkingAboutYou(this);
        }

        if (id == R.id.btn_add_fitnees_clovers) {
            IntentLauncher.startFitnessInvites(this, true);
        }

        if (id == R.id.btn_add_safty_clovers) {
            IntentLauncher.startSafetyDashboard(this, 1, true);
        }

        if (id == R.id.btn_think_of_clover) {

            onThinkOfCloverClicked();
        }

    }

    /**
     * Shows the spinner before sending; every path through sendThinkingOfYou hides it again,
     * either at once or in a Volley callback.
     */
    private void onThinkOfCloverClicked() {
        showProgress(true);
        sendThinkingOfYou();
    }

    /**
     * Posts to the thinkingAboutYou endpoint with the user id in a header and a JSON body holding
     * only "location". The saved address is sent only when sharing is on, location is enabled, an
     * address is saved and the GPS provider is on; otherwise "location" is "". For example, with
     * sharing on, an address saved and GPS off, a toast is shown and "location" is reset to "".
     */
    private void sendThinkingOfYou() {

        // Without a network no request is built; the toast explains why and the spinner is hidden.
        if (!AppUtils.isNetworkAvailable(this)) {
            makeToastFromResource(this, R.string.checkyourinternet, Toast.LENGTH_LONG).show();
            showProgress(false);
            return;
        }

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("x-clove-user-id", AppPreferences.getUserData(this).getId());

        try {
            JSONObject jsonObject = new JSONObject();

            if (AppPreferences.isLocationShared(this)) {

                LocationManager mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

                location = AppPreferences.getAddress(this);

                if (LocationUpdates.isLocationEnabled(this) && location != null) {
                    jsonObject.put("location", location);

                } else {
                    jsonObject.put("location", "");
                }
                // Checked after the value is set, so a disabled GPS provider overrides a saved
                // address.
                if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Toast.makeText(this, R.string.location_disable, Toast.LENGTH_LONG).show();

                    jsonObject.put("location", "");
                }
            } else {
                jsonObject.put("location", "");
            }

            String url = ApiClient.getInstance().buildUrl("thinkingAboutYou");
            HeaderJsonRequest request = new HeaderJsonRequest(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    showProgress(false);

                    // Reads the stored connection again at response time to get the name for the
                    // toast, after starting the tau log retrieval.
                    TAUConnectionModel tauConnectionModel = AppPreferences.getTauConnectionData(CloveNetworkActivity.this);
                    AppPreferences.startTauLogRetrieveService(CloveNetworkActivity.this);
                    CloveBaseActivity.makeToast(CloveNetworkActivity.this,
                            getString(R.string.msg_sent_to) + tauConnectionModel.getName(),
                            Toast.LENGTH_LONG).show();

                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                    showProgress(false);

                    makeToastFromResource(CloveNetworkActivity.this, R.string.unexpected_error, Toast.LENGTH_LONG).show();

                }
            }, headers
            );

            request.setTag(TAG);

            ApiClient.getInstance().addToRequestQueue(request);
        } catch (Exception e) {
            // Any exception while building the body or the request only hides the spinner; the
            // user sees no message.
            showProgress(false);
            return;
        }
    }

    private void showProgress(boolean show) {

        if (show) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }

    }

    /**
     * Otto subscriber: any posted list of fitness clover data triggers a full refresh. The list
     * itself is ignored, because refreshFitnessData reads from preferences.
     */
    @Subscribe
    public void loadCloveFitnessData(ArrayList<FitnessCloverData> fitnessCloverDatas) {

        refreshFitnessData();
    }

    /**
     * Registers for bus events and starts network location updates with a minimum of 500 ms and 15
     * m between them, then broadcasts a request to update fitness data. The bus registration and
     * the location updates are undone in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        BusProvider.getInstance().getBus().register(this);

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        AppUtils.showToast(this, getString(R.string.fetching_location));
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                500,
                15, this);
        Intent pushIntent = new Intent();
        pushIntent.setAction("DatabaseOperationBroadCast");
        pushIntent.putExtra("DbOperationType", DbOperationType.UPDATE_FITNESS_DATA);
        sendBroadcast(pushIntent);

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Pairs with onStart: locationManager is set only there, and onStart always runs before
        // onStop.
        BusProvider.getInstance().getBus().unregister(this);
        // Remove the listener you previously added

        locationManager.removeUpdates(this);
    }

    /**
     * Steps as a whole percent of the target, truncated: 7500 of 10000 gives 75, and steps over
     * the target go past 100, so 12000 of 10000 gives 120. The stored target must be non-zero or
     * the division throws.
     */
    private int computeFitnessPercent(HashMap<String, Integer> fitnessHashMap) {
        int percent = 0;
        if (fitnessHashMap != null) {
            int target = fitnessHashMap.get("target");
            int steps = fitnessHashMap.get("noOfSteps");
            percent = (steps * 100) / target;
        } else {
            percent = 0;
        }
        return percent;
    }

    /**
     * Each network fix starts a new geocoding task; fixes arrive only between onStart and onStop.
     */
    @Override
    public void onLocationChanged(Location location) {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        new GeocodeTask().execute(new Double[]{latitude, longitude});
    }

    /**
     * Returns "sublocality, locality" or just the locality of the first match, for example "Sub,
     * Town". A null list, an empty list (get(0) throws and is caught) or any other exception
     * leaves "", and a null locality with no sublocality also returns "". A null locality with a
     * sublocality gives text ending in "null", which saveLocation strips.
     */
    private String reverseGeocode(double lat, double lng) {
        Geocoder geocoder;
        String addressLocation = "";
        List<Address> addresses;
        try {
            geocoder = new Geocoder(this, Locale.getDefault());
            // Asks for at most one result; this call can block, which is why it runs inside
            // GeocodeTask.
            addresses = geocoder.getFromLocation(lat, lng, 1);

            if (addresses != null) {

                Address returnAddress = addresses.get(0);

                StringBuilder fullAdress = new StringBuilder("");

                int index = returnAddress.getMaxAddressLineIndex();

                for (int i = 0; i < index; i++) {
                    fullAdress.append(returnAddress.getAddressLine(i)).append(",");
                }

                addressLocation = fullAdress.toString();

                if (addresses.get(0).getSubLocality() != null) {
                    addressLocation = addresses.get(0).getSubLocality() + ", " + addresses.get(0).getLocality();
                } else {
                    addressLocation = addresses.get(0).getLocality();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (addressLocation == null) {
            return "";
        } else {
            return addressLocation;
        }
    }

    /**
     * Refreshes the fitness section when an update event arrives; the event's content is not read.
     */
    @Subscribe
    public void updateFitnessDataOnDashboard(FitnessUpdateEvent fitnessUpdateEvent) {

        refreshFitnessData();

    }

    /**
     * The provider callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Reverse-geocodes a latitude/longitude pair off the main thread and saves the result back on
     * it. As an inner class it writes the activity's location field directly. Callers pass a
     * Double array of exactly {latitude, longitude}.
     */
    class GeocodeTask extends AsyncTask {

        private String locationName;

        private GeocodeTask() {
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAddress((Double[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            saveLocation((String) o);
        }

        /**
         * args[0] is the latitude and args[1] the longitude, matching the arrays built by the
         * callers.
         */
        protected String fetchAddress(Double... args) {
            locationName = reverseGeocode(args[0], args[1]);
            return locationName;
        }

        protected void saveLocation(String location) {
            CloveNetworkActivity.this.location = location;
            if (CloveNetworkActivity.this.location != null && getApplicationContext() != null) {
                // For example, "Sub, null" is saved as "Sub, ", while text without "null" is saved
                // unchanged.
                if (!CloveNetworkActivity.this.location.contains("null"))
                    AppPreferences.saveAddress(getApplicationContext(), CloveNetworkActivity.this.location);
                else {
                    // Missing address parts come back as the text "null"
                    CloveNetworkActivity.this.location = CloveNetworkActivity.this.location.replaceAll("null", "");
                    AppPreferences.saveAddress(getApplicationContext(), CloveNetworkActivity.this.location);
                }
            }
        }
    }

}
