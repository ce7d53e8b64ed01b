/*
 * Drives a responder's screen for one active panic alert. It reads the alert from the launching
 * intent, polls the server for the needy person's and the responders' locations, and shows them
 * either as a sorted list or as map markers. Each poll response is kept as raw JSON in
 * lastLocationJson and passed to processLocationJson. That method compares it with the previous
 * poll to derive movement statuses, sorts responders by distance and hands the data to whichever
 * of the list fragment or the map is showing. onCreate issues one poll, and after onMapReady
 * polling repeats every 10 seconds until stopRefreshing sets refreshCancelled; responses that
 * arrive after that are dropped. Action callbacks and dialogs post guardian actions, forwards,
 * calls and the final rescue status to the server, and requests share one tag so that onStop can
 * cancel them together.
 */
package lanvivel.commons.panichandlernew;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;
import lanvivel.commons.model.server.CallSecurityResponse;
import lanvivel.commons.nearbydevices.ScanNearByDeviceService;
import lanvivel.commons.nearbydevices.SortByPriority;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import unnamed.BusProvider;
import unnamed.AppUtils;
import unnamed.ImageLoader;
import unnamed.MarkerUser;
import unnamed.PanicActionFragment;
import unnamed.PanicStatusResponse;
import unnamed.PanicData;
import unnamed.SecurityAgencyDialog;
import unnamed.ActionDialog;
import unnamed.GuardianAction;
import unnamed.GuardianActionsResponse;
import unnamed.GuardianActionItem;
import unnamed.PanicActionCallbacks;
import unnamed.Nominee;
import unnamed.NomineeListener;
import unnamed.PriorityData;
import unnamed.RescueStatus;
import unnamed.UserLocation;
import unnamed.PanicAlert;
import unnamed.AppPreferences;
import unnamed.ApiClient;
import unnamed.JsonRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Hosts the map, the list fragment and the action fragment. As the callback target of all three,
 * it turns their clicks into server requests, dialogs or launched activities.
 */
public class NewPanicHandlerActivity extends CloveBaseActivity implements
        OnMapReadyCallback, ActionDialog.Callback, PanicActionCallbacks, NomineeListener {
    /**
     * Tag set on most requests this activity queues; onStop passes it to cancelRequests so those
     * pending calls stop when the screen leaves the foreground.
     */
    private static final String requestTag = "NewPanicHandlerActivity";

    /**
     * Becomes true only in onMapReady. Until then processLocationJson skips marker updates,
     * because googleMap would still be null.
     */
    private boolean mapReady;
    /**
     * Assigned in onMapReady; every marker, circle and camera call below needs it to be non-null.
     */
    GoogleMap googleMap;
    /**
     * Created on the first map update and re-created after each googleMap.clear(); onMarkerClicked
     * compares against it so a tap on the needy person's marker opens no popup.
     */
    Marker needyMarker;
    MarkerOptions needyMarkerOptions;

    private final int pollIntervalMs = 10000;
    private ProgressBar progressBar;
    private String userId;
    private Gson gson = new Gson();
    /**
     * Needy position. It starts at 0.0, is set from the alert in initPanicData (null when missing
     * or unparseable) and is overwritten on each poll. distanceToUser and computeMovement unbox
     * it, so they rely on it being set by then.
     */
    Double latitude = 0.0;
    Double longitude = 0.0;
    /**
     * Radius in metres of the search circle; the camera listener sets it to half of 0.8 times the
     * longer visible side of the map.
     */
    float searchRadius = 10000;
    /**
     * Walked by updateMarkerVisibility on each camera change.
     */
    HashMap<Marker, MarkerUser> markerToUserMap = new HashMap<>();
    private Handler handler = new Handler();
    /**
     * Self-reposting poll task built in startRefreshing; kept in a field so stopRefreshing can
     * remove it from the handler.
     */
    private Runnable refreshRunnable;
    /**
     * Set by stopRefreshing. The poll task and the poll response listener both check it, so no
     * further poll is scheduled or processed once it is set.
     */
    private boolean refreshCancelled;
    boolean pendingFlag = false;
    private PanicAlert panicMessage;
    /**
     * Responder markers from the latest map update, each mapped to the user it stands for; rebuilt
     * from scratch by updateUserMarkers and read by onMarkerClicked to find whose popup to open.
     */
    HashMap<Marker, UserLocation> userMarkers = new HashMap<>();
    private PanicHandlerListViewFragment listViewFragment;
    /**
     * Data of the preceding poll; computeMovement compares the current poll against it to tell
     * whether the needy person and each responder moved.
     */
    private PanicData previousResult;
    /**
     * Needy name from the latest poll, used in statuses, dialogs and the rescue toast.
     */
    private String needyName;
    /**
     * Search circle drawn in onMapReady when start coordinates exist; the camera listener and
     * isWithinRadius return early or fail without it.
     */
    private Circle radiusCircle;

    /**
     * Starts true and is cleared only when a security agency response lists at least one agency.
     */
    public boolean securityAgencyAbsent = true;
    /**
     * Reused output arrays for Location.distanceBetween, which writes the distance in metres into
     * element 0.
     */
    float[] distanceResult = new float[1];
    float[] navDistanceResult = new float[1];
    /**
     * Users in the current poll that were absent from the previous one; cleared at the start of
     * each computeMovement.
     */
    private ArrayList<UserLocation> movedUsers = new ArrayList<>();
    /**
     * Raw JSON of the last successful poll. It is reset to null when each new poll starts and
     * replayed through processLocationJson when the map becomes ready or visible.
     */
    private String lastLocationJson;
    /**
     * Metres. A change below this between two polls counts as not moving, both for the needy
     * person and for each responder's distance.
     */
    private float movingThreshold = 5;
    /**
     * Set when a forward request starts and cleared when it gets a response or error.
     */
    private boolean forwardInProgress;
    private PanicData currentResult;
    private TextView mockSessionLabel;
    /**
     * User ids already sent in an alertNewAngels forward; keeps the same responder from being
     * alerted twice.
     */
    ArrayList<String> alertedUserIds = new ArrayList<>();
    /**
     * Makes the near-needy dialog appear at most once per activity instance, even though each poll
     * may re-trigger it.
     */
    boolean nearNeedyDialogShown = false;
    /**
     * Non-null while its dialog is pending; the check methods test it so repeated calls do not
     * stack dialogs. The OK handler clears it.
     */
    AlertDialog gpsDialog = null;
    AlertDialog networkDialog = null;
    /**
     * True from showing the rescued dialog until its OK button; stops later poll errors from
     * opening a second copy.
     */
    private boolean rescueDialogShowing = false;
    private View listContainer;
    private View mapContainer;
    private ImageView mapListSwitchIcon;
    /**
     * The list shows first; toggleListMap flips this, and processLocationJson uses it to pick
     * which view gets new data.
     */
    private boolean listMode = true;

    private View actionFragmentContainer;
    private ImageView dropdownIcon;
    /**
     * Tracks whether the action fragment container is shown; flipped by each tap on the action
     * bar.
     */
    private boolean actionBarExpanded = true;
    private PanicActionFragment actionFragment;
    List<GuardianActionItem> guardianActions;
    private View actionBarLayout;
    private Toolbar toolbar;
    /**
     * True after Maps navigation is launched for this screen. While it is set, updateNeedyMarker
     * relaunches navigation when the needy person moves far enough; onActivityResult clears it.
     */
    private boolean navigationLaunched;
    /**
     * Needy position at the moment navigation was last launched, or when the needy marker was
     * first created; the relaunch distance is measured from here.
     */
    private Double navOriginLat;
    private Double navOriginLng;
    /**
     * Metres the needy person must move from the navigation origin before navigation is
     * relaunched.
     */
    private float navDistanceThreshold = 50.0f;

    @Override
    public String getScreenName() {
        return NewPanicHandlerActivity.class.getSimpleName();
    }

    /**
     * Sets up the screen for the alert passed in the intent, starts the first location poll and
     * share URL fetch, and wires the toolbar, toggles and action fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_panic_handler);
        this.progressBar = (ProgressBar) findViewById(R.id.panic_handler_progress_bar);
        this.mockSessionLabel = (TextView) findViewById(R.id.mock_session_label);
        this.mockSessionLabel.setVisibility(View.GONE);
        // The alert is the one required input. Without it no panic code exists for any request, so
        // the screen shows an error and closes before anything else runs.
        this.panicMessage = (PanicAlert) getIntent().getSerializableExtra("panic-message-key");
        if (this.panicMessage == null) {
            CloveBaseActivity.makeToastFromResource(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // Mock sessions are marked with a visible label; the label starts hidden above so real
        // sessions never show it.
        if (this.panicMessage != null && this.panicMessage.isMockSession()) {
            this.mockSessionLabel.setVisibility(View.VISIBLE);
        }
        // The request is built but never queued.
        new JsonRequest(Request.Method.GET, ApiClient.getInstance().buildUrl("panic/" + this.panicMessage.getPanicCode() + "/securityAgency"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    CallSecurityResponse callSecurityResponse = NewPanicHandlerActivity.this.gson.fromJson(response.toString(), new TypeToken<CallSecurityResponse>() {
                    }.getType());
                    if (callSecurityResponse.getData().size() > 0) {
                        NewPanicHandlerActivity.this.securityAgencyAbsent = false;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.panic_handler_map_fragment)).getMapAsync(this);
        this.listViewFragment = (PanicHandlerListViewFragment) getSupportFragmentManager().findFragmentById(R.id.panic_handler_list_fragment);
        // Must run before loadAllLocations, because it sets userId, which the poll request sends.
        initPanicData();
        // The progress bar stays up until the first poll succeeds or fails.
        setLoading(true);
        // First poll. If it returns before the map is ready, its JSON waits in lastLocationJson
        // for onMapReady to replay.
        loadAllLocations();
        // The share URL request runs alongside the poll; its result only feeds the list fragment.
        fetchShareUrl();

        this.toolbar = (Toolbar) findViewById(R.id.panic_handler_tool_bar);
        setupToolbar(this.toolbar);
        setToolbarTitle(R.string.all_angels);
        this.actionFragmentContainer = findViewById(R.id.panic_handler_action_fragment_container);
        this.dropdownIcon = (ImageView) findViewById(R.id.panic_handler_dropdown_iv);
        this.actionBarLayout = findViewById(R.id.panic_handler_action_bar_rl);
        this.actionBarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewPanicHandlerActivity.this.toggleActionBar();
            }
        });
        this.mapContainer = findViewById(R.id.panic_handler_map_container_rl);
        this.listContainer = findViewById(R.id.panic_handler_list_container_rl);
        this.mapListSwitchIcon = (ImageView) findViewById(R.id.panic_handler_map_list_switch_icon_iv);
        this.mapListSwitchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewPanicHandlerActivity.this.toggleListMap();
            }
        });
        PanicHandlerListViewFragment panicHandlerListViewFragment = (PanicHandlerListViewFragment) getSupportFragmentManager().findFragmentById(R.id.panic_handler_list_fragment);
        // Network and GPS checks each show at most one blocking dialog that opens the matching
        // settings screen.
        checkNetworkConnection();
        checkGpsEnabled();
        showActionFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Same request code as both startActivityForResult calls below, so only a return from
        // navigation clears the flag and stops automatic relaunches.
        if (requestCode == 17891) {
            this.navigationLaunched = false;
        }
    }

    /**
     * Asks the server for a shareable access URL for this panic and, on status OK, hands
     * data.accessUrl to the list fragment. A short retry policy applies and failures are ignored.
     */
    private void fetchShareUrl() {
        JSONObject data = new JSONObject();
        try {
            data.put("panicCode", this.panicMessage.getPanicCode());
        } catch (Exception e) {
            return;
        }
        JsonRequest request = new JsonRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("getShareUrl"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // optString yields an empty string, not null, for a missing key, so the
                // equals("OK") test is what rejects a response without a status.
                if (response != null && response.optString("status") != null && response.optString("status").equals("OK")) {
                    NewPanicHandlerActivity.this.listViewFragment.setAccessKey(response.optJSONObject("data").optString("accessUrl"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
        request.setTag(requestTag);
        request.setRetryPolicy(ApiClient.SHORT_RETRY_POLICY);
        ApiClient.getInstance().addToRequestQueue(request);
    }

    /**
     * Loads the current user id and parses the alert's coordinate strings. Either string missing
     * or not a number leaves both coordinates null, which onMapReady and navigateToNeedy check.
     */
    private void initPanicData() {
        this.userId = AppPreferences.getUserId(getApplicationContext());
        String latitudeStr = this.panicMessage.getLatitude();
        String longitudeStr = this.panicMessage.getLongitude();
        if (latitudeStr == null || longitudeStr == null) {
            this.longitude = null;
            this.latitude = null;
            return;
        }
        try {
            this.latitude = Double.parseDouble(latitudeStr);
            this.longitude = Double.parseDouble(longitudeStr);
        } catch (Exception e) {
            this.latitude = null;
            this.longitude = null;
        }
    }

    /**
     * Swaps between list and map. Only the visible view is fed by processLocationJson, so
     * switching to the map replays the last poll to bring the markers up to date.
     */
    private void toggleListMap() {
        if (this.listMode) {
            this.listMode = false;
            // INVISIBLE hides the list but keeps its layout space, while VISIBLE shows the map.
            this.listContainer.setVisibility(View.INVISIBLE);
            this.mapContainer.setVisibility(View.VISIBLE);
            // The icon shows the view the next tap switches to.
            this.mapListSwitchIcon.setImageResource(R.drawable.list_view_icon);
            if (this.lastLocationJson != null) {
                processLocationJson(this.lastLocationJson);
                return;
            }
            return;
        }
        // Switching back to the list does not replay; the list refreshes on the next poll.
        this.listMode = true;
        this.listContainer.setVisibility(View.VISIBLE);
        this.mapContainer.setVisibility(View.INVISIBLE);
        this.mapListSwitchIcon.setImageResource(R.drawable.map_view);
    }

    /**
     * Creates the action fragment for this alert. commitAllowingStateLoss lets the transaction
     * proceed even if the activity state has already been saved.
     */
    private void showActionFragment() {
        this.actionFragment = PanicActionFragment.newInstance(false, this.panicMessage);
        getSupportFragmentManager().beginTransaction().replace(R.id.panic_handler_action_fragment_container, this.actionFragment).commitAllowingStateLoss();
    }

    /**
     * Collapses or expands the action fragment; GONE frees its layout space, and the arrow icon
     * points the way the next tap moves the panel.
     */
    private void toggleActionBar() {
        if (this.actionBarExpanded) {
            this.actionBarExpanded = false;
            this.actionFragmentContainer.setVisibility(View.GONE);
            this.dropdownIcon.setImageResource(R.drawable.arrow_up);
            return;
        }
        this.actionBarExpanded = true;
        this.actionFragmentContainer.setVisibility(View.VISIBLE);
        this.dropdownIcon.setImageResource(R.drawable.arrow_down);
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        setupActionBarHome();
    }

    public PanicAlert getPanicMessage() {
        return this.panicMessage;
    }

    @Override
    public Context getActivityContext() {
        return getApplicationContext();
    }

    @Override
    public void showUserInfo(final UserLocation user) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.panic_handler_user_info_popup_layout);
        ImageView userPhotoIv = (ImageView) dialog.findViewById(R.id.panic_handler_user_photo_iv);
        TextView userNameTv = (TextView) dialog.findViewById(R.id.panic_handler_user_name_tv);
        TextView userDetailsTv = (TextView) dialog.findViewById(R.id.panic_handler_user_details_tv);
        ImageView arrowIv = (ImageView) dialog.findViewById(R.id.panic_handler_user_info_arrow_iv);
        Button callButton = (Button) dialog.findViewById(R.id.user_info_call_button);
        Button shareButton = (Button) dialog.findViewById(R.id.user_info_share_button);
        ImageLoader.loadImage(this, userPhotoIv, user.getPhotoUrl());
        // The popup for the current user's own entry shows "You" instead of their name.
        if (this.userId.equals(user.getUserId())) {
            userNameTv.setText("You");
        } else {
            userNameTv.setText(user.getUserName());
        }
        // Distance is stored in metres and shown in kilometres with two decimals, followed by the
        // address on a new line; for example 1234 m becomes "1.23 kms".
        userDetailsTv.setText(String.format("%.2f kms\n%s", new Object[]{Float.valueOf(user.getDistance() / 1000.0f), user.getAddress()}));
        arrowIv.setVisibility(View.VISIBLE);
        arrowIv.setImageResource(R.drawable.close_button);
        arrowIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewPanicHandlerActivity.this.showCallConfirmDialog(user);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing forwards the panic to this single responder through the same path as
                // bulk alerts.
                NewPanicHandlerActivity.this.forwardUser(user);
            }
        });
        dialog.show();
    }

    /**
     * Asks for confirmation before the server call is placed; the message names the responder and
     * is built from a string resource with one format argument.
     */
    private void showCallConfirmDialog(final UserLocation angel) {
        final Dialog callConfirm = new Dialog(this);
        callConfirm.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callConfirm.setContentView(R.layout.generic_yes_no_dialog_layout);
        callConfirm.getWindow().setBackgroundDrawableResource(R.drawable.clove_dialog_bg_i);
        ((TextView) callConfirm.findViewById(R.id.dialog_message_tv)).setText(String.format(getString(R.string.call_will_be_recorded), new Object[]{angel.getUserName()}));
        Button yesButton = (Button) callConfirm.findViewById(R.id.dialog_yes_button);
        Button noButton = (Button) callConfirm.findViewById(R.id.dialog_no_button);
        yesButton.setText(getString(R.string.initiate_call));
        noButton.setText(getString(R.string.cancel));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callConfirm.dismiss();
                NewPanicHandlerActivity.this.placeCall(angel.getUserId());
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callConfirm.dismiss();
            }
        });
        callConfirm.show();
    }

    /**
     * Asks the server to connect a phone call between the current user and the given responder for
     * this panic. The result is only reported by toast.
     */
    private void placeCall(String calledID) {
        String callerID = AppPreferences.getUserId(getApplicationContext());
        JSONObject data = new JSONObject();
        try {
            data.put("callingUserId", callerID);
            data.put("receivingUserId", calledID);
            data.put("panicCode", this.panicMessage.getPanicCode());
        } catch (Exception e) {
            return;
        }
        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("phoneCall"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    NewPanicHandlerActivity.this.handleCallResponse(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getString(R.string.connect_call_error));
            }
        });
        jsonRequest.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(jsonRequest);
    }

    /**
     * Treats any status containing "OK" as success. A missing status key throws, which is caught
     * and reported as the same connect error.
     */
    private void handleCallResponse(JSONObject response) {
        try {
            if (response.get("status").toString().contains("OK")) {
                showToast(getString(R.string.call_connect_init_msg));
            } else {
                showToast(getString(R.string.connect_call_error));
            }
        } catch (Exception e) {
            showToast(getString(R.string.connect_call_error));
        }
    }

    /**
     * Requests all locations for this panic. A successful response is stored, processed and ends
     * the loading state; a failure only ends the loading state.
     */
    private void loadAllLocations() {
        JSONObject data = new JSONObject();
        // Cleared first so that, while this poll is in flight, a switch to the map does not replay
        // stale data.
        this.lastLocationJson = null;
        try {
            data.put("panicCode", this.panicMessage.getPanicCode());
            data.put("userID", this.userId);
        } catch (Exception e) {
            return;
        }
        JsonRequest request = new JsonRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("getalllocation"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Drops responses that arrive after stopRefreshing, so nothing is processed once
                // the panic has ended or the screen is closing.
                if (response != null && !NewPanicHandlerActivity.this.refreshCancelled) {
                    NewPanicHandlerActivity.this.lastLocationJson = response.toString();
                    NewPanicHandlerActivity.this.processLocationJson(NewPanicHandlerActivity.this.lastLocationJson);
                    NewPanicHandlerActivity.this.setLoading(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NewPanicHandlerActivity.this.setLoading(false);
            }
        });
        request.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(request);
    }

    /**
     * Turns one poll response into UI state. It also refreshes guardian actions on every call,
     * including replays of the same JSON.
     */
    protected void processLocationJson(String json) {
        fetchGuardianActions();
        if (json != null) {
            PanicStatusResponse panicStatusResponse = this.gson.fromJson(json, PanicStatusResponse.class);
            if (panicStatusResponse != null) {
                // A status of ERROR may mean the panic is over; any status other than OK or ERROR
                // is ignored.
                if (!panicStatusResponse.getStatus().equals("OK")) {
                    if (panicStatusResponse.getStatus().equals("ERROR")) {
                        handleRescueStatus(panicStatusResponse.getError());
                    }
                } else if (panicStatusResponse.getData() != null) {
                    // Coordinates and needy name are updated before computeMovement, which
                    // measures the needy person's movement against these current values.
                    this.currentResult = panicStatusResponse.getData();
                    this.latitude = this.currentResult.getDetails().getLatitude();
                    this.longitude = this.currentResult.getDetails().getLongitude();
                    this.needyName = this.currentResult.getDetails().getNeedy().getName();
                    // Must run before previousResult is replaced, since it compares the two, and
                    // before the sort, since it sets the distances the sort uses.
                    computeMovement(this.currentResult, this.previousResult);
                    this.previousResult = this.currentResult;
                    Collections.sort(this.currentResult.getUsers(), new DistanceComparator());
                    // Only the visible view is updated; the map is skipped until onMapReady, and
                    // toggleListMap replays the data when it switches.
                    if (this.listMode) {
                        if (this.listViewFragment != null) {
                            this.listViewFragment.updateNomineeList(panicStatusResponse.getData());
                        }
                    } else if (this.mapReady) {
                        updateLocation(panicStatusResponse.getData());
                    }
                }
            }
        }
    }

    /**
     * Ends the panic when the server error text says it is not active or was rescued, matched
     * case-insensitively. The rescue message is shown in the dialog, and the generic dialog is
     * used otherwise. Other errors change nothing.
     */
    private void handleRescueStatus(String errorMessage) {
        if (errorMessage != null) {
            if (errorMessage.toLowerCase().contains("is not active")) {
                endPanic();
                if (!this.rescueDialogShowing) {
                    showRescuedDialog(null);
                }
            } else if (errorMessage.toLowerCase().contains("was rescued by")) {
                endPanic();
                if (!this.rescueDialogShowing) {
                    showRescuedDialog(errorMessage);
                }
            }
        }
    }

    /**
     * Sets a status message on the needy details and on each responder. Each responder's distance
     * to the needy person is set first, and status comes from comparing with the same user in the
     * previous poll.
     */
    private void computeMovement(PanicData currentResult, PanicData previousResult) {
        if (currentResult != null) {
            this.movedUsers.clear();
            // For example, an alarm created 5 minutes ago gives "Sounded Alarm 05 minutes ago ".
            String message = "" + String.format("Sounded Alarm %s ", new Object[]{formatTimeAgo(currentResult.getDetails().getCreatedAt())});
            currentResult.getDetails().setMessage(message);
            if (previousResult != null) {
                // Needy movement is the distance from the previous poll's position to the current
                // one. For example, 7 m is at least 5 and gives a "MOVING" line, while 2 m gives
                // "NOT moving".
                Location.distanceBetween(previousResult.getDetails().getLatitude().doubleValue(), previousResult.getDetails().getLongitude().doubleValue(), this.latitude.doubleValue(), this.longitude.doubleValue(), this.distanceResult);
                if (Math.abs(this.distanceResult[0]) >= this.movingThreshold) {
                    message = "MOVING\n" + message;
                } else {
                    message = "NOT moving\n" + message;
                }
            }
            currentResult.getDetails().setMessage(message);
            Iterator it = currentResult.getUsers().iterator();
            while (it.hasNext()) {
                UserLocation user = (UserLocation) it.next();
                UserLocation previousUser = null;
                String status = "NOT moving";
                // The distance is stored on the user so the sort in processLocationJson and the
                // next poll's comparison can read it.
                float currentDistance = distanceToUser(user);
                user.setDistance(currentDistance);
                user.setStatus(status);
                // The current user within 50 m of the needy person triggers the safety-check
                // dialog, which shows once.
                if (user.getUserId().equals(this.userId) && currentDistance < 50.0f) {
                    showNearNeedyDialog();
                }
                if (previousResult != null) {
                    previousUser = findUserById(user.getUserId(), previousResult.getUsers());
                    if (previousUser != null) {
                        // A negative change means the responder got closer. For example, 820 m now
                        // against 830 m before gives -10, below -5, so the status is "Moving
                        // towards" the needy person; 833 against 830 gives 3, which keeps "NOT
                        // moving".
                        float distance = currentDistance - previousUser.getDistance();
                        if (distance < this.movingThreshold * -1.0f) {
                            status = "Moving towards " + this.needyName;
                        } else if (distance > this.movingThreshold) {
                            status = "Moving away from " + this.needyName;
                        }
                        user.setStatus(status);
                    } else {
                        // Only users missing from the previous poll are collected here.
                        this.movedUsers.add(user);
                    }
                }
                // Called inside the loop, once per user.
                onUsersUpdated(this.movedUsers);
            }
        }
    }

    /**
     * Straight-line distance in metres from the current needy position to the user; it reuses
     * distanceResult, so the value must be read before the next distanceBetween call.
     */
    private float distanceToUser(UserLocation user) {
        Location.distanceBetween(this.latitude.doubleValue(), this.longitude.doubleValue(), user.getLatitude(), user.getLongitude(), this.distanceResult);
        return this.distanceResult[0];
    }

    /**
     * Linear search that returns the first user with a matching id, or null when none match.
     */
    private UserLocation findUserById(String userId, ArrayList<UserLocation> searchPool) {
        UserLocation result = null;
        Iterator it = searchPool.iterator();
        while (it.hasNext()) {
            UserLocation user = (UserLocation) it.next();
            if (user.getUserId().equals(userId)) {
                result = user;
                break;
            }
        }
        return result;
    }

    /**
     * Parses a UTC timestamp with milliseconds and a trailing Z and returns whole minutes since
     * then, padded to two digits. For example, 125000 ms ago gives "02 minutes ago". It returns
     * null when parsing fails or the time is not in the past.
     */
    private String formatTimeAgo(String isoDate) {
        TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(utcTimeZone);
        GregorianCalendar utcTime = new GregorianCalendar(utcTimeZone);
        try {
            utcTime.setTime(formatter.parse(isoDate));
            long diffTime = System.currentTimeMillis() - utcTime.getTimeInMillis();
            if (diffTime > 0) {
                return String.format("%02d minutes ago", new Object[]{Long.valueOf(diffTime / 60000)});
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Moves the needy position to the fallback coordinates when a fallback latitude is present,
     * then redraws the needy and responder markers in that order.
     */
    private void updateLocation(PanicData panicData) {
        this.latitude = panicData.getDetails().getLatitude();
        this.longitude = panicData.getDetails().getLongitude();
        if (!AppUtils.isNullOrEmpty(panicData.getDetails().getFallbackLatitude())) {
            // The fallback coordinates arrive as strings and are parsed here.
            this.latitude = Double.valueOf(Double.parseDouble(panicData.getDetails().getFallbackLatitude()));
            this.longitude = Double.valueOf(Double.parseDouble(panicData.getDetails().getFallbackLongitude()));
        }
        // Runs before updateUserMarkers because it clears the whole map; the responder markers are
        // added only after the clear.
        updateNeedyMarker(panicData);
        updateUserMarkers(panicData.getUsers());
    }

    /**
     * Draws the needy person's state on the map. Without fallback data it is a single marker; with
     * fallback data it is up to three priority circles. It then relaunches navigation if the needy
     * person moved far enough.
     */
    private void updateNeedyMarker(PanicData panicData) {
        String title = "";
        if (this.panicMessage.getUserName() != null) {
            // The marker title is the first space-separated word of the alert's user name, or
            // empty when the alert has no name.
            title = this.panicMessage.getUserName().split(" ")[0];
        }
        // On first creation, the navigation origin is set to the reported position, or to the
        // origin coordinates when fallback data exists, and the needy icon is loaded
        // asynchronously.
        if (this.needyMarker == null) {
            this.needyMarkerOptions = new MarkerOptions().position(new LatLng(this.latitude.doubleValue(), this.longitude.doubleValue())).zIndex(1.0f).title(title);
            this.needyMarker = this.googleMap.addMarker(this.needyMarkerOptions);
            this.needyMarker.showInfoWindow();
            if (AppUtils.isNullOrEmpty(panicData.getDetails().getFallbackLatitude())) {
                this.navOriginLat = panicData.getDetails().getLatitude();
                this.navOriginLng = panicData.getDetails().getLongitude();
            } else {
                this.navOriginLat = panicData.getDetails().getOriginLatitude();
                this.navOriginLng = panicData.getDetails().getOriginLongitude();
            }
            loadMarkerIcon(this.needyMarker, panicData.getDetails().getNeedy().getIconUrl());
        } else {
            if (AppUtils.isNullOrEmpty(panicData.getDetails().getFallbackLatitude())) {
                this.needyMarker.setPosition(new LatLng(panicData.getDetails().getLatitude().doubleValue(), panicData.getDetails().getLongitude().doubleValue()));
            } else {
                this.needyMarker.setPosition(new LatLng(panicData.getDetails().getOriginLatitude().doubleValue(), panicData.getDetails().getOriginLongitude().doubleValue()));
            }
            this.needyMarker.showInfoWindow();
        }
        // Without fallback data, the map is cleared, which removes every marker and circle, and a
        // fresh needy marker is added at the current position.
        if (AppUtils.isNullOrEmpty(panicData.getDetails().getFallbackLatitude())) {
            this.needyMarkerOptions = new MarkerOptions().position(new LatLng(this.latitude.doubleValue(), this.longitude.doubleValue())).zIndex(1.0f).title(title);
            try {
                this.googleMap.clear();
                this.needyMarker = this.googleMap.addMarker(this.needyMarkerOptions);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.needyMarker.setVisible(true);
        } else {
            try {
                this.googleMap.clear();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // One circle for each of the three highest distinct priorities, the first one also centres the camera.
            ArrayList<PriorityData.Entry> priorityList = (ArrayList) panicData.getDetails().getPriorities();
            // The zIndex values decrease with each circle, so the first circle drawn stays on top.
            // Each circle has a 200 m radius, and the first one hides the needy marker and moves
            // the camera there at zoom 15.
            Collections.sort(priorityList, new SortByPriority());
            int currentPriority = 100000;
            int circleCount = 0;
            for (int i = 0; i < priorityList.size(); i++) {
                // currentPriority starts above any expected value, so the first entry draws. After
                // that, an entry draws only when its parsed priority is below the last drawn one,
                // and the fourth such entry breaks the loop.
                if (currentPriority > Integer.parseInt(priorityList.get(i).getLocation().getPriority())) {
                    if (circleCount == 0) {
                        this.needyMarker.setVisible(false);
                        this.googleMap.addCircle(new CircleOptions().center(new LatLng(Double.parseDouble(priorityList.get(i).getLocation().getLatitude()), Double.parseDouble(priorityList.get(i).getLocation().getLongitude()))).radius(200.0d).fillColor(Color.parseColor("#55f45042")).strokeColor(Color.parseColor("#99f45042")).strokeWidth(0.5f).zIndex(1000.0f));
                        this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(priorityList.get(i).getLocation().getLatitude()), Double.parseDouble(priorityList.get(i).getLocation().getLongitude())), 15.0f));
                    } else if (circleCount == 1) {
                        this.googleMap.addCircle(new CircleOptions().center(new LatLng(Double.parseDouble(priorityList.get(i).getLocation().getLatitude()), Double.parseDouble(priorityList.get(i).getLocation().getLongitude()))).radius(200.0d).fillColor(Color.parseColor("#55f1c40f")).strokeColor(Color.parseColor("#99f1c40f")).strokeWidth(0.5f).zIndex(500.0f));
                    } else if (circleCount == 2) {
                        this.googleMap.addCircle(new CircleOptions().center(new LatLng(Double.parseDouble(priorityList.get(i).getLocation().getLatitude()), Double.parseDouble(priorityList.get(i).getLocation().getLongitude()))).radius(200.0d).fillColor(Color.parseColor("#55f39c12")).strokeColor(Color.parseColor("#99f39c12")).strokeWidth(0.5f).zIndex(100.0f));
                    } else {
                        break;
                    }
                    currentPriority = Integer.parseInt(priorityList.get(i).getLocation().getPriority());
                    circleCount++;
                }
            }
        }
        // Restarts navigation when the needy has moved far enough from the last navigation target.
        if (this.navigationLaunched && this.navOriginLng != null) {
            // For example, a needy person now 60 m from the navigation origin meets the 50 m
            // threshold. The origin moves to the current position and navigation is launched again
            // with FLAG_ACTIVITY_CLEAR_TASK under the same request code.
            Location.distanceBetween(this.navOriginLat.doubleValue(), this.navOriginLng.doubleValue(), this.latitude.doubleValue(), this.longitude.doubleValue(), this.navDistanceResult);
            if (Math.abs(this.navDistanceResult[0]) >= this.navDistanceThreshold) {
                this.navOriginLat = this.latitude;
                this.navOriginLng = this.longitude;
                Uri gmmIntentUri = Uri.parse("google.navigation:q=" + this.latitude + "," + this.longitude);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivityForResult(mapIntent, 17891);
                this.navigationLaunched = true;
            }
        }
    }

    /**
     * Loads the icon URL as a bitmap and applies it to the marker, scaled to 75 by 75 pixels, when
     * loading finishes.
     */
    private void loadMarkerIcon(final Marker marker, String iconUrl) {
        ImageLoader.loadBitmap(this, iconUrl, new SimpleTarget<Bitmap>() {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(bitmap, 75, 75, false));
                // A later map clear may have removed the marker before the bitmap arrives; the try
                // keeps the resulting exception from reaching the loader.
                try {
                    marker.setIcon(markerIcon);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes every previous responder marker and adds one per user at its position. The icon
     * depends on the user's type string, and the zIndex of 0.5 keeps these below the needy
     * marker's 1.0.
     */
    private void updateUserMarkers(ArrayList<UserLocation> users) {
        for (Marker marker : this.userMarkers.keySet()) {
            marker.remove();
        }
        this.userMarkers.clear();
        BitmapDescriptor cloveResponder = BitmapDescriptorFactory.fromResource(R.drawable.clove_logo_icon_thumb);
        BitmapDescriptor usnResponder = BitmapDescriptorFactory.fromResource(R.drawable.guardian_logo_icon_thumb);
        for (UserLocation ul : users) {
            BitmapDescriptor icon;
            if (ul.getType().equals("NM") || ul.getType().equals("TN")) {
                icon = usnResponder;
            } else {
                icon = cloveResponder;
            }
            MarkerOptions markerOptions = new MarkerOptions().position(ul.getLatLng()).icon(icon);
            markerOptions.zIndex(0.5f);
            this.userMarkers.put(this.googleMap.addMarker(markerOptions), ul);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setMyLocationEnabled(false);
        this.googleMap.getUiSettings().setZoomControlsEnabled(false);
        this.googleMap.getUiSettings().setCompassEnabled(true);
        this.googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        this.googleMap.setTrafficEnabled(true);
        if (!(this.latitude == null || this.longitude == null)) {
            // With a radius of 10000 m, zoomForRadius gives 16 - log2(20) ≈ 11.68, which truncates
            // to zoom 11.
            CircleOptions circleOptions = new CircleOptions().center(new LatLng(this.latitude.doubleValue(), this.longitude.doubleValue())).radius(10000.0d).strokeWidth(0.0f).fillColor(Color.argb(25, 0, 0, 255));
            this.radiusCircle = this.googleMap.addCircle(circleOptions);
            this.radiusCircle.setVisible(true);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(this.latitude.doubleValue(), this.longitude.doubleValue())).zoom(zoomForRadius(this.radiusCircle.getRadius())).build();
            this.googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        // Set before the replay so processLocationJson takes the map branch when the map is
        // visible.
        this.mapReady = true;
        if (this.lastLocationJson != null) {
            processLocationJson(this.lastLocationJson);
        }
        // Polls immediately and then every 10 seconds.
        startRefreshing();
        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                NewPanicHandlerActivity.this.onMarkerClicked(marker);
                // Returning true consumes the tap, so the map does not also centre on the marker
                // or open its info window.
                return true;
            }
        });
        this.googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // Without start coordinates no circle exists, and camera changes do nothing.
                if (NewPanicHandlerActivity.this.radiusCircle == null) {
                    return;
                }
                // Fits the search circle to the larger side of the visible map.
                float[] distanceOut = new float[3];
                // The visible width is measured along the southern edge and the height along the
                // western edge, in metres.
                LatLngBounds cornerPoints = NewPanicHandlerActivity.this.googleMap.getProjection().getVisibleRegion().latLngBounds;
                Location.distanceBetween(cornerPoints.southwest.latitude, cornerPoints.southwest.longitude, cornerPoints.southwest.latitude, cornerPoints.northeast.longitude, distanceOut);
                float mapWidth = distanceOut[0];
                Location.distanceBetween(cornerPoints.southwest.latitude, cornerPoints.southwest.longitude, cornerPoints.northeast.latitude, cornerPoints.southwest.longitude, distanceOut);
                float mapHeight = distanceOut[0];
                if (mapWidth < mapHeight) {
                    mapWidth = mapHeight;
                }
                // For example, a visible width of 3000 m and height of 5000 m use 5000; 0.8 of
                // that is 4000, so the circle gets a 2000 m radius, re-centred on the current
                // needy position.
                float newRadius = (float) (mapWidth * 0.8d);
                NewPanicHandlerActivity.this.radiusCircle.setCenter(new LatLng(NewPanicHandlerActivity.this.latitude.doubleValue(), NewPanicHandlerActivity.this.longitude.doubleValue()));
                NewPanicHandlerActivity.this.radiusCircle.setRadius(newRadius / 2.0f);
                NewPanicHandlerActivity.this.searchRadius = newRadius / 2.0f;
                NewPanicHandlerActivity.this.updateMarkerVisibility();
            }
        });
        // Replays the last poll again, now with the marker and camera listeners installed.
        if (this.lastLocationJson != null) {
            processLocationJson(this.lastLocationJson);
        }
    }

    /**
     * Zoom level for a circle radius, one level out per doubling. 500 m gives 16, 1000 m gives 15
     * and 10000 m gives 11 after truncation toward zero.
     */
    private int zoomForRadius(double radius) {
        return (int) (16.0d - (Math.log(radius / 500.0d) / Math.log(2.0d)));
    }

    /**
     * Runs after each camera change. It tests each entry in markerToUserMap against the resized
     * circle and against the user's type.
     */
    private void updateMarkerVisibility() {
        for (Marker marker : this.markerToUserMap.keySet()) {
            if (isWithinRadius(Double.valueOf(marker.getPosition().latitude), Double.valueOf(marker.getPosition().longitude)) && !this.markerToUserMap.get(marker).getType().equals("NM")
                    && !this.markerToUserMap.get(marker).getType().equals("TN")) {
                this.markerToUserMap.get(marker).getType().equals("NR");
            }
        }
    }

    /**
     * Opens the popup only for markers that belong to a responder; the needy marker and circles
     * are skipped.
     */
    private void onMarkerClicked(Marker marker) {
        if (this.userMarkers.get(marker) != null && !marker.equals(this.needyMarker)) {
            showUserInfo(this.userMarkers.get(marker));
        }
    }

    /**
     * Compares the distance from the point to the search circle's centre with its radius; a point
     * exactly on the edge counts as inside. Requires radiusCircle to exist.
     */
    boolean isWithinRadius(Double lat, Double lon) {
        float[] distanceOut = new float[3];
        Location.distanceBetween(lat.doubleValue(), lon.doubleValue(), this.radiusCircle.getCenter().latitude, this.radiusCircle.getCenter().longitude, distanceOut);
        return !(distanceOut[0] > this.radiusCircle.getRadius());
    }

    /**
     * Clears the cancel flag, polls once now and schedules a task that polls and re-posts itself
     * every 10 seconds while the flag stays clear.
     */
    private void startRefreshing() {
        this.refreshCancelled = false;
        loadAllLocations();
        try {
            this.refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    // The flag check stops the chain even when the task was already dequeued by
                    // the time stopRefreshing ran.
                    if (!NewPanicHandlerActivity.this.refreshCancelled) {
                        NewPanicHandlerActivity.this.loadAllLocations();
                        NewPanicHandlerActivity.this.handler.postDelayed(NewPanicHandlerActivity.this.refreshRunnable, 10000);
                    }
                }
            };
            this.handler.postDelayed(this.refreshRunnable, 10000);
        } catch (Exception e) {
        }
    }

    /**
     * Removes the pending poll and sets the flag. Responses already in flight are then ignored by
     * loadAllLocations.
     */
    private void stopRefreshing() {
        this.handler.removeCallbacks(this.refreshRunnable);
        this.refreshCancelled = true;
    }

    private void setLoading(boolean isLoading) {
        if (isLoading) {
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            this.progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a long toast; any exception from building or showing it is swallowed, for example when
     * the activity is going away.
     */
    private void showToast(String msg) {
        try {
            CloveBaseActivity.makeToast(this, msg, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    /**
     * Wraps a single responder in a list so a one-person forward shares the bulk forward path and
     * its result messages.
     */
    private void forwardUser(UserLocation user) {
        ArrayList<UserLocation> users = new ArrayList<>();
        users.add(user);
        forwardLocations(users);
    }

    /**
     * Forwards the panic ticket to the given responders, with a progress dialog until the server
     * answers. The list is first split by each user's type string.
     */
    private void forwardLocations(final ArrayList<UserLocation> users) {
        this.forwardInProgress = true;
        JSONObject data = new JSONObject();
        String formUserID = AppPreferences.getUserId(getApplicationContext());
        final ProgressDialog progress = ProgressDialog.show(this, "Forwarding...", "Forwarding Location details");
        try {
            ArrayList<String> idList = new ArrayList<>();
            String guardians = "";
            String athLoc = "";
            Iterator it = users.iterator();
            while (it.hasNext()) {
                UserLocation user = (UserLocation) it.next();
                // For example, users A of type NM, B of type TN and C of another type produce one
                // toast naming A, one naming B and a request with C's id only.
                if (user.getType().equals("NM")) {
                    guardians = guardians + user.getUserName() + ", ";
                } else if (user.getType().equals("TN")) {
                    athLoc = athLoc + user.getUserName() + ", ";
                } else {
                    idList.add(user.getUserId());
                }
            }
            if (guardians != "") {
                showToast("Guardians " + guardians + " will not receive this forward");
            }
            if (athLoc != "") {
                showToast(athLoc + " have already been alerted");
            }
            // When every user was filtered out, no request is sent and the progress dialog is
            // closed here.
            if (idList.size() == 0) {
                progress.dismiss();
                return;
            }
            JSONArray arrayUserIds = new JSONArray(idList);
            data.put("panicCode", this.panicMessage.getPanicCode());
            data.put("toUserID", arrayUserIds);
            data.put("formUserID", formUserID);
        } catch (Exception e) {
        }
        JsonRequest request = new JsonRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("forwardpanicticket"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resp) {
                NewPanicHandlerActivity.this.forwardInProgress = false;
                progress.dismiss();
                if (resp != null) {
                    try {
                        if (resp.getString("status").contentEquals("OK")) {
                            // The count is of all users passed in, including any filtered out.
                            // More than one counts as a bulk alert and is also reported as the
                            // ALERTED_ANGELS action; one user gets a toast with their name.
                            if (users.size() > 1) {
                                NewPanicHandlerActivity.this.sendGuardianAction(GuardianAction.ALERTED_ANGELS);
                                NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getString(R.string.successfully_alerted_angels));
                                return;
                            }
                            NewPanicHandlerActivity.this.showToast("Successfully alerted " + users.get(0).getUserName());
                            return;
                        }
                        NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getString(R.string.error_could_not_alert_angels));
                    } catch (JSONException e) {
                        NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getString(R.string.error_could_not_alert_angels));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NewPanicHandlerActivity.this.forwardInProgress = false;
                progress.dismiss();
            }
        });
        request.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(request);
    }

    @Override
    public void alertNewAngels() {
        // Nothing happens before the first successful poll.
        if (this.currentResult != null) {
            ArrayList<UserLocation> newAngels = new ArrayList<>();
            Iterator it = this.currentResult.getUsers().iterator();
            while (it.hasNext()) {
                UserLocation user = (UserLocation) it.next();
                if (!(user.getUserId() == null || this.alertedUserIds.contains(user.getUserId()))) {
                    newAngels.add(user);
                    this.alertedUserIds.add(user.getUserId());
                }
            }
            if (newAngels.size() > 0) {
                forwardLocations(newAngels);
            } else {
                showToast(getString(R.string.no_new_angels_to_alert));
            }
        }
    }

    @Override
    public void callPolice() {
        Uri number = Uri.parse("tel://100");
        Intent callIntent = new Intent(Intent.ACTION_CALL, number);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        startActivity(callIntent);
        sendGuardianAction(GuardianAction.CALLED_POLICE);
    }

    @Override
    public void requestSecurityAgencies() {
        JsonRequest request = new JsonRequest(Request.Method.GET, ApiClient.getInstance().buildUrl("panic/" + getPanicMessage().getPanicCode() + "/securityAgency"), null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    CallSecurityResponse callSecurityResponse = NewPanicHandlerActivity.this.gson.fromJson(response.toString(), new TypeToken<CallSecurityResponse>() {
                    }.getType());
                    if (callSecurityResponse.getData().size() > 0) {
                        NewPanicHandlerActivity.this.showSecurityDialog((ArrayList) callSecurityResponse.getData());
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        ApiClient.getInstance().addToRequestQueue(request);
    }

    /**
     * Shows the agency dialog; an exception from show, such as one after the activity state is
     * saved, is printed and otherwise ignored.
     */
    private void showSecurityDialog(ArrayList<CallSecurityResponse.DataBean> places) {
        SecurityAgencyDialog dialog = SecurityAgencyDialog.newInstance(places, null);
        try {
            dialog.show(getSupportFragmentManager(), SecurityAgencyDialog.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void navigateToNeedy() {
        // Coordinates are null when the alert had none and no poll has succeeded yet.
        if (this.latitude == null || this.longitude == null) {
            showToast(getString(R.string.navigaton_being_enabled));
            return;
        }
        try {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + this.latitude + "," + this.longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            startActivityForResult(mapIntent, 17891);
            this.navigationLaunched = true;
        } catch (Exception e) {
            showToast(getString(R.string.maps_not_installed));
        }
        sendGuardianAction(GuardianAction.IS_DRIVING_TO_NEEDY);
    }

    @Override
    public void goBack() {
        // Goes through the exit dialog, not straight back.
        onBackPressed();
    }

    /**
     * Blocking dialog announcing the panic has ended. The server's message replaces the default
     * text when given, and OK closes the screen.
     */
    private void showRescuedDialog(String message) {
        this.rescueDialogShowing = true;
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.needy_rescued_from_panic_dialog);
        ((Button) dialog.findViewById(R.id.ok_close_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NewPanicHandlerActivity.this.rescueDialogShowing = false;
                NewPanicHandlerActivity.this.finish();
            }
        });
        if (message != null) {
            TextView messageView = (TextView) dialog.findViewById(R.id.dialog_message_tv);
            if (messageView != null) {
                messageView.setText(message);
            }
        }
        // Skipped when the activity is already finishing, since a dialog cannot be shown for a
        // finishing window.
        if (!isFinishing()) {
            dialog.show();
        }
        dialog.setCancelable(false);
    }

    /**
     * Stops polling and the nearby-device scan service, then posts a panic-end event with this
     * panic code on the shared bus.
     */
    private void endPanic() {
        stopRefreshing();
        try {
            stopService(new Intent(this, ScanNearByDeviceService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        BusProvider.getInstance().getBus().post(new CloveCMPanicEndMessage(this.panicMessage.getPanicCode()));
    }

    /**
     * Shown once when the current user comes within 50 m. "Yes" reports RESCUED, which also ends
     * the panic; the other button only dismisses the dialog.
     */
    private void showNearNeedyDialog() {
        if (!this.nearNeedyDialogShown) {
            final Dialog nearNeedyDialog = new Dialog(this);
            nearNeedyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            nearNeedyDialog.setContentView(R.layout.user_near_needy_dialog);
            nearNeedyDialog.getWindow().setBackgroundDrawableResource(R.drawable.clove_dialog_bg_i);
            nearNeedyDialog.setTitle("Is " + this.needyName + " safe ?");
            TextView textview = (TextView) nearNeedyDialog.findViewById(R.id.instruct_user_near_to_needy_tv);
            textview.setText(String.format(getString(R.string.needy_safe_text), new Object[]{this.needyName, this.needyName}));
            final Button yesButton = (Button) nearNeedyDialog.findViewById(R.id.yes_button);
            Button check15Buttom = (Button) nearNeedyDialog.findViewById(R.id.check_after15_minutes);
            yesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NewPanicHandlerActivity.this.sendPanicStatus(RescueStatus.RESCUED.toString());
                    // Disabled at once so a second tap cannot send the status twice before
                    // dismissal.
                    yesButton.setEnabled(false);
                    nearNeedyDialog.dismiss();
                }
            });
            check15Buttom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    nearNeedyDialog.dismiss();
                }
            });
            // The scan service is stopped as soon as the user is this close.
            stopScanServiceIfRunning();
            this.nearNeedyDialogShown = true;
            nearNeedyDialog.show();
            nearNeedyDialog.setCancelable(false);
        }
    }

    /**
     * Looks through the running services for the scan service's class name and stops it only when
     * found.
     */
    private void stopScanServiceIfRunning() {
        boolean isScanServiceRunning = false;
        for (ActivityManager.RunningServiceInfo service : ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE)) {
            if (ScanNearByDeviceService.class.getName().equals(service.service.getClassName())) {
                isScanServiceRunning = true;
            }
        }
        if (isScanServiceRunning) {
            stopService(new Intent(getBaseContext(), ScanNearByDeviceService.class));
        }
    }

    /**
     * Sends the final rescue status. Polling stops first, so no poll can reopen a dialog
     * meanwhile. Any server response toasts the outcome and closes the screen; a network error
     * leaves the screen open with polling already stopped.
     */
    private void sendPanicStatus(final String rescueStatus) {
        endPanic();
        setLoading(true);
        JSONObject data = new JSONObject();
        try {
            data.put("userID", this.userId);
            data.put("panicCode", this.panicMessage.getPanicCode());
            data.put("rescueStatus", rescueStatus);
        } catch (Exception e) {
            return;
        }
        JsonRequest request = new JsonRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("deletepanicscenario"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resObj) {
                // The toast depends only on the requested status, not on the response body.
                if (rescueStatus.equalsIgnoreCase(RescueStatus.RESCUED.toString())) {
                    NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getResources().getString(R.string.you_saved_needy) + " " + NewPanicHandlerActivity.this.needyName);
                } else {
                    NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getResources().getString(R.string.false_alarm));
                }
                NewPanicHandlerActivity.this.setLoading(false);
                NewPanicHandlerActivity.this.finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                NewPanicHandlerActivity.this.setLoading(false);
                CloveBaseActivity.makeToast(NewPanicHandlerActivity.this, "Could not connect to Clove, Check your Internet connection and try again", Toast.LENGTH_LONG).show();
            }
        });
        request.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(request);
    }

    @Override
    protected void onStop() {
        ApiClient.getInstance().cancelRequests(requestTag);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        stopRefreshing();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        showExitDialog();
    }

    /**
     * Offers four choices: leave without reporting, which only stops polling; cancel; report the
     * needy person as rescued; or report a false alarm.
     */
    private void showExitDialog() {
        final Dialog exitDialog = new Dialog(this);
        exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        exitDialog.setContentView(R.layout.ignore_the_needy_panic_dialog);
        exitDialog.getWindow().setBackgroundDrawableResource(R.drawable.clove_dialog_bg_i);
        Button exitPanicButton = (Button) exitDialog.findViewById(R.id.panic_exit_dialog_exit_panic_button);
        Button cancelButton = (Button) exitDialog.findViewById(R.id.panic_exit_dialog_cancel_button);
        Button confirmNeedySafeButton = (Button) exitDialog.findViewById(R.id.panic_exit_dialog_confirm_needy_safe_button);
        Button falseAlarmButton = (Button) exitDialog.findViewById(R.id.panic_exit_dialog_false_alarm_button);
        if (this.needyName == null) {
            this.needyName = this.panicMessage.getUserName() != null ? this.panicMessage.getUserName() : "";
        }
        // Until a poll has completed, the needy name falls back to the alert's name, or to an empty
        // name when the alert has none. The info line below uses the same name.
        confirmNeedySafeButton.setText(String.format(getString(R.string.confirm_needy_is_safe), new Object[]{this.needyName.toUpperCase()}));
        ((TextView) exitDialog.findViewById(R.id.panic_exit_dialog_info_tv)).append(" " + this.needyName.toUpperCase() + " ?");
        exitPanicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
                // Leaving sends nothing to the server; it only stops this screen's polling.
                NewPanicHandlerActivity.this.stopRefreshing();
                NewPanicHandlerActivity.this.finish();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });
        confirmNeedySafeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewPanicHandlerActivity.this.sendPanicStatus(RescueStatus.RESCUED.toString());
                exitDialog.dismiss();
            }
        });
        falseAlarmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewPanicHandlerActivity.this.sendPanicStatus(RescueStatus.FALSE_ALARM.toString());
                exitDialog.dismiss();
            }
        });
        exitDialog.show();
        exitDialog.setCancelable(false);
    }

    private void onUsersUpdated(ArrayList<UserLocation> users) {
    }

    /**
     * A row of the list was tapped: the list shows the users of the last poll, so the same popup
     * as for their map marker opens.
     */
    @Override
    public void onNomineeSelected(Nominee nominee) {
        // The list entries come from the poll's users, so each nominee is cast back to
        // UserLocation.
        showUserInfo((UserLocation) nominee);
    }

    @Override
    public void onCallClicked() {
    }

    @Override
    public void onMessageClicked() {
    }

    @Override
    public void onLocationClicked() {
    }

    @Override
    public void onDirectionsClicked() {
    }

    @Override
    public void onDetailsClicked() {
    }

    /**
     * Reports one guardian action for this panic to the server. The response status is not acted
     * on, and only a network error shows a toast.
     */
    private void sendGuardianAction(GuardianAction action) {
        JSONObject data = new JSONObject();
        try {
            data.put("userID", this.userId);
            data.put("panicCode", this.panicMessage.getPanicCode());
            data.put("action", action.toString());
        } catch (Exception e) {
            return;
        }
        JsonRequest request = new JsonRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("guardianActionDuringPanic"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resObj) {
                if (resObj != null) {
                    try {
                        resObj.getString("status").equals("OK");
                    } catch (Exception e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getString(R.string.connect_call_error));
            }
        });
        request.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(request);
    }

    /**
     * Fetches the actions guardians have taken on this panic and pushes them to the action
     * fragment on status OK. Parse failures are ignored. It runs on every processLocationJson
     * call.
     */
    private void fetchGuardianActions() {
        JSONObject data = new JSONObject();
        try {
            data.put("guardianUserID", this.userId);
            data.put("panicCode", this.panicMessage.getPanicCode());
        } catch (Exception e) {
            return;
        }
        JsonRequest request = new JsonRequest(Request.Method.POST, ApiClient.getInstance().buildUrl("getActionsByGuardians"), data, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject resObj) {
                if (resObj != null) {
                    try {
                        GuardianActionsResponse resp = NewPanicHandlerActivity.this.gson.fromJson(resObj.toString(), GuardianActionsResponse.class);
                        if (resp.getStatus().equals("OK")) {
                            NewPanicHandlerActivity.this.guardianActions = resp.getActions();
                            if (NewPanicHandlerActivity.this.actionFragment != null) {
                                NewPanicHandlerActivity.this.actionFragment.setActions(NewPanicHandlerActivity.this.guardianActions);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                NewPanicHandlerActivity.this.showToast(NewPanicHandlerActivity.this.getString(R.string.connect_call_error));
            }
        });
        request.setTag(requestTag);
        ApiClient.getInstance().addToRequestQueue(request);
    }

    /**
     * If the GPS provider is off and no GPS dialog is pending, shows a non-cancellable dialog
     * whose OK opens the location settings.
     */
    private void checkGpsEnabled() {
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!(manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || this.gpsDialog != null)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Enable GPS").setMessage("You need to enable GPS for best results.  Please enable GPS in next screen").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewPanicHandlerActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    NewPanicHandlerActivity.this.gpsDialog = null;
                }
            });
            this.gpsDialog = builder.create();
            this.gpsDialog.show();
        }
    }

    /**
     * Tries to switch Wi-Fi on, then checks for an active network that is connected or connecting.
     * Without one, and when no network dialog is pending, it shows a non-cancellable dialog
     * leading to wireless settings.
     */
    private void checkNetworkConnection() {
        boolean isConnected;
        ConnectivityManager connectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        } catch (Exception e) {
        }
        // A null active network means none is available and counts as offline.
        NetworkInfo activeNetwork = connectivtyManager.getActiveNetworkInfo();
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            isConnected = false;
        } else {
            isConnected = true;
        }
        if (!isConnected && this.networkDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Not Online").setMessage("You need to be connected to internet.  Please enable internet in next screen").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    NewPanicHandlerActivity.this.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                    NewPanicHandlerActivity.this.networkDialog = null;
                }
            });
            this.networkDialog = builder.create();
            this.networkDialog.show();
        }
    }

    /**
     * Orders users by ascending distance in metres, as set by computeMovement. Float.compare gives
     * a consistent order even for NaN values.
     */
    class DistanceComparator implements Comparator {
        DistanceComparator() {
        }

        @Override
        public int compare(Object left, Object right) {
            return compareByDistance((UserLocation) left, (UserLocation) right);
        }

        public int compareByDistance(UserLocation left, UserLocation right) {
            return Float.compare(left.getDistance(), right.getDistance());
        }
    }
}
