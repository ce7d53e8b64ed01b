/*
 * Shows a map with a wallet marker at coordinates passed in the arguments and a second marker for
 * the user, drawn from the user's profile picture. newInstance packs the values, onCreate parses
 * them, and onViewCreated starts the map, styles the host toolbar and starts location work.
 * onMapReady then places the wallet marker and shows the address. User coordinates come from a
 * one-time last-location task (onComplete) and from live location updates, and either can redraw
 * the user marker. Updates stop in onPause, and the markers and map are cleared in onDestroy.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.coveiot.android.titanwallet.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

import java.io.File;

/**
 * Shows the wallet's last known location and the user's own location on a map.
 */

public class MapFragment extends BaseToastFragment
        implements OnMapReadyCallback,OnCompleteListener<Location>,OnFailureListener {

    /**
     * Created in the view-creation step and only used after onViewCreated(View, Bundle) has run.
     */
    private MapView mapView;

    /**
     * A marker type with no methods. A host that implements it is stored in listener, otherwise
     * listener stays null.
     */
    public interface MapListener {
    }

    /**
     * Kept so that onPause can remove the same callback that was registered.
     */
    private LocationCallback locationCallback;
    private FusedLocationTracker locationClient;
    /**
     * Set only by live updates. onComplete and onMapReady check it for null to tell whether a live
     * update has already drawn the user marker.
     */
    private Location lastLocation;

    private String tag = this.getClass().getSimpleName();
    private MapListener listener;
    private Double latitude;
    private Double longitude;
    private String place;
    private TextView addressTextView;
    private String source = "";
    private MainActivity activity;

    /**
     * These are 0.0 until a location arrives, and whichever source reports last sets them.
     */
    private double userLatitude,userLongitude;
    /**
     * marker is the wallet pin and userMarker is the profile marker, which each redraw replaces
     * rather than duplicates.
     */
    private Marker marker,userMarker;
    private GoogleMap googleMap;

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(),
                EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    /**
     * Use this factory method to create a new instance.
     *
     */
    public static MapFragment newInstance(String lat, String lon,String place,String source) {
        // Coordinates travel as strings and are parsed in onCreate(Bundle). The keys here must
        // match the ones read back there.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("tmd_latitude", lat);
        args.putString("tmd_longitude", lon);
        args.putString("tmd_place", place);
        args.putString("source", source);
        fragment.setArguments(args);
        return fragment;
    }

    public MapFragment() {
        // Required empty public constructor
    }

    public String getScreenName() {
        return ScreenName.map_screen.toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The fragment must come from newInstance. Without arguments the coordinates stay null
            // and updateMarker fails when unboxing them, and a missing or malformed string makes
            // parseDouble throw here.
            latitude = Double.parseDouble(getArguments().getString("tmd_latitude"));
            longitude = Double.parseDouble(getArguments().getString("tmd_longitude"));
            place = getArguments().getString("tmd_place");
            source=getArguments().getString("source");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        addressTextView=(TextView) view.findViewById(R.id.addressTextView);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, because the fragment reaches its toolbar, title and
        // drawer fields directly.
        activity=(MainActivity)context;

        if (context instanceof MapListener) {
            listener = (MapListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapView=(MapView) view.findViewById(R.id.map);
        // The MapView is driven by hand: it is created and resumed here and destroyed in
        // onDestroy.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        // onMapReady runs later, possibly before or after the location results arrive, so both
        // paths check googleMap and lastLocation.
        mapView.getMapAsync(this);

        activity.titleTextView.setVisibility(View.GONE);
        activity.titleTextView.setTextColor(ContextCompat.getColor(activity,R.color.black_color));

        activity.poweredByImageView.setVisibility(View.VISIBLE);
        activity.poweredByImageView.setBackground(ContextCompat.getDrawable(activity,R.drawable.wallet_title_logo_dashboard_dark));

        activity.drawerToggle.setDrawerIndicatorEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        activity.toolbar.setBackgroundColor(getResources().getColor(R.color.white));

        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //track map back press
                if(source.equalsIgnoreCase(OutOfRangeFragment.class.getSimpleName())) {
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                            EventParamsBuilder.create().setScreenName(ScreenName.map_screen.toString())
                            .setUiElementName(ViewId.top_back_button.toString())
                            .setDescription(UiEvent.open_wallet_disconnected_screen.toString()));
                }else{
                    AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                            EventParamsBuilder.create().setScreenName(ScreenName.map_screen.toString())
                                    .setUiElementName(ViewId.top_back_button.toString())
                            .setDescription(UiEvent.open_bluetooth_turned_off_screen.toString()));
                }
                activity.onBackPressed();
            }
        });

        startLocationUpdates();


        ImageView navigateIcon=(ImageView) view.findViewById(R.id.navigateIcon);
        navigateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: latitude 12.5 and longitude 77.25 give
                // "google.navigation:q=12.5,77.25", a navigation request to that point.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+String.valueOf(latitude)+","+String.valueOf(longitude));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Setting the package limits the intent to the maps app. If that app is not
                // installed, resolveActivity returns null and a toast is shown instead.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                    startActivity(mapIntent);
                }else{
                    makeToast(getResources().getString(R.string.google_maps_not_installed_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void startLocationUpdates() {
        // Each live update sets the user coordinates and redraws the profile marker. A null result
        // or a null location changes nothing.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }
                        lastLocation = locationResult.getLastLocation();

                        if(lastLocation!=null){
                            userLatitude=lastLocation.getLatitude();
                            userLongitude=lastLocation.getLongitude();
                            updateProfileMarker();
                        }
                    }
        };
        //init current location handler
        locationClient=FusedLocationTracker.getInstance();
        // Updates are requested before the permission check below, which only decides whether the
        // one-time last-location task starts.
        locationClient.requestLocationUpdates(activity, locationCallback);

        int fineLocationPermissionCheck = ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermissionCheck = ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Returns only when both fine and coarse location are denied, so either grant is enough to
        // continue.
        if (fineLocationPermissionCheck != PackageManager.PERMISSION_GRANTED
                && coarseLocationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Uses the tracker's own client when it has one, otherwise it gets a provider client for
        // the activity. Either way this fragment receives the completion and the failure.
        if(locationClient.fusedLocationClient!=null) {
            Task<Location> task = locationClient.fusedLocationClient.getLastLocation();

            if (task != null) {
                task.addOnCompleteListener(this);
                task.addOnFailureListener(this);
            }
        }else {
            Task<Location> task = LocationServices.getFusedLocationProviderClient(activity).getLastLocation();

            if (task != null) {
                task.addOnCompleteListener(this);
                task.addOnFailureListener(this);
            }
        }
    }

    @Override
    public void onComplete(Task<Location> task) {

        // Coordinates from a successful task are kept for onMapReady when the map is not there
        // yet. The marker is redrawn only if no live update has arrived, since a live update draws
        // it itself.
        if(task.isSuccessful() && task.getResult()!=null){
            userLatitude=task.getResult().getLatitude();
            userLongitude=task.getResult().getLongitude();
            if(googleMap!=null && lastLocation==null){
                updateProfileMarker();
            }
        }
    }

    /**
     * A failed last-location lookup leaves the user coordinates as they were, and live updates can
     * still supply them.
     */
    @Override
    public void onFailure(Exception e) {

    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Once googleMap is set, onComplete and the Glide callbacks can draw markers.
        googleMap=map;
        if(googleMap!=null){
            googleMap.getUiSettings().setMapToolbarEnabled(false);
        }

        // Draws the user marker with whatever coordinates are known, which are 0.0, 0.0 if neither
        // source has reported yet. A later update redraws it.
        if(lastLocation==null) {
            updateProfileMarker();
        }

        updateMarker();
        // place is the address text passed to newInstance, and the label is hidden when it is null
        // or empty.
        if(!AppUtils.isNullOrEmpty(place)){
            addressTextView.setVisibility(View.VISIBLE);
            addressTextView.setText(place);
        }else{
            addressTextView.setVisibility(View.GONE);
        }
    }

    private void updateMarker() {
        // Skips the marker when the host is finishing or the fragment is detached, because
        // getString and the resources need an attached fragment.
        if (activity != null && !activity.isFinishing()) {

            if(isAdded()) {
                MarkerOptions markerOptions = new MarkerOptions();
                LatLng latLng=new LatLng(latitude, longitude);
                markerOptions.position(latLng);
                markerOptions.title(getString(R.string.map_tracker_title));
                markerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_wallet_red));

                if (googleMap != null) {
                    marker = googleMap.addMarker(markerOptions);

                    // Zoom level 15 centres the camera close in on the wallet. Each call adds a
                    // new marker, and only onMapReady calls this method.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f));
                }
            }
        }
    }

    private void updateProfileMarker() {

        // The marker layout is inflated without a parent and never attached, so it must be
        // measured and laid out by hand before it can be drawn to a bitmap.
        final FrameLayout markerLayout = (FrameLayout) View.inflate(activity, R.layout.map_marker_layout, null);
        final ImageView profilePicView = (ImageView) markerLayout.findViewById(R.id.profilePicImageView);

        final String profileUrl = AppPreferences.getUserSocialProfilePicUrl(activity);

        // A stored local picture takes priority over the social profile URL. With neither, no user
        // marker is drawn at all.
        if (!AppUtils.isNullOrEmpty(AppPreferences.getProfilePicPath(activity))) {
            File profileFile= new File(AppPreferences.getProfilePicPath(activity));

            try {
                // Glide loads the image asynchronously and the marker is built in setResource. The
                // marker therefore uses the user coordinates current when the image arrives, not
                // when this method was called.
                Glide.with(activity)
                        .load(profileFile)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(profilePicView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity
                                        .getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                profilePicView.setImageDrawable(circularBitmapDrawable);

                                markerLayout.setDrawingCacheEnabled(true);
                                // UNSPECIFIED lets the layout take its natural size, which then
                                // sets the size of the marker bitmap.
                                markerLayout.measure(
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),
                                        markerLayout.getMeasuredHeight());
                                markerLayout.buildDrawingCache(true);
                                // Copies the drawing cache into a new bitmap that becomes the
                                // marker icon.
                                Bitmap markerBitmap = Bitmap.createBitmap(markerLayout.getDrawingCache());

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(new LatLng(userLatitude, userLongitude));
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));

                                if (googleMap != null) {

                                    // Removing the previous profile marker keeps a single one on
                                    // the map however many updates arrive.
                                    if (userMarker != null) {
                                        userMarker.remove();
                                    }
                                    userMarker = googleMap.addMarker(markerOptions);
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if(!AppUtils.isNullOrEmpty(profileUrl)){
            try {
                // Same rendering as the file branch above, fed from the profile URL instead.
                Glide.with(activity)
                        .load(profileUrl)
                        .asBitmap()
                        .centerCrop()
                        .into(new BitmapImageViewTarget(profilePicView) {
                            @Override
                            protected void setResource(Bitmap resource) {
                                RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(activity
                                        .getResources(), resource);
                                circularBitmapDrawable.setCircular(true);
                                profilePicView.setImageDrawable(circularBitmapDrawable);

                                markerLayout.setDrawingCacheEnabled(true);
                                markerLayout.measure(
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                                markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),
                                        markerLayout.getMeasuredHeight());
                                markerLayout.buildDrawingCache(true);

                                Bitmap markerBitmap = Bitmap.createBitmap(markerLayout
                                        .getDrawingCache());

                                MarkerOptions markerOptions = new MarkerOptions();
                                markerOptions.position(new LatLng(userLatitude, userLongitude));
                                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                                if (googleMap != null) {

                                    if (userMarker != null) {
                                        userMarker.remove();
                                    }
                                    userMarker = googleMap.addMarker(markerOptions);
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops live updates using the callback registered in startLocationUpdates. They start
        // again only when onViewCreated runs again.
        if (locationClient != null && locationCallback!=null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The markers are removed and the map cleared after the MapView is destroyed. Nulling
        // googleMap stops later callbacks from drawing, since they check it.
        if (mapView != null) {
            mapView.onDestroy();
        }

        if(marker!=null){
            marker.remove();
            marker =null;
        }
        if(userMarker!=null){
            userMarker.remove();
            userMarker =null;
        }
        if(googleMap!=null){
            googleMap.clear();
            googleMap=null;
        }
    }
}
