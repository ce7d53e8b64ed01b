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

import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.coveiot.android.titanwallet.R;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;

/**
 * Shows the wallet's last known location and the user's own location on a map.
 */

public class MapFragment extends BaseToastFragment
        implements ble,bqx<Location>,bqy {

    /**
     * Created in the view-creation step and only used after a(View, Bundle) has run.
     */
    private MapView mapView;

    public interface MapListener {
    }

    private bkb locationCallback;
    private LocationHelper locationClient;
    private Location lastLocation;

    private String tag = this.getClass().getSimpleName();
    private MapListener listener;
    private Double latitude;
    private Double longitude;
    private String place;
    private TextView addressTextView;
    /**
     * Name of the screen that opened the map. Back-tap analytics compare it with
     * OutOfRangeFragment's simple name.
     */
    private String source = "";
    private MainActivity activity;

    /**
     * User's own position. Both the live location callback and the one-shot last-location task
     * write it.
     */
    private double userLatitude,userLongitude;
    /**
     * Nulled during teardown so late callbacks find nothing to reuse.
     */
    private bmu marker,userMarker;
    private blc googleMap;

    @Override
    public void f() {
        super.f();
        AppUtils.logEvent5(AnalyticsAction.kh_open.toString(),
                EventParamsBuilder.create().setScreenName(getScreenName()));
    }

    /**
     * Use this factory method to create a new instance.
     *
     */
    public static MapFragment newInstance(String lat, String lon,String place,String source) {
        // Coordinates travel as strings and are parsed in a(Bundle). The keys here must match the
        // ones read back there.
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString("tmd_latitude", lat);
        args.putString("tmd_longitude", lon);
        args.putString("tmd_place", place);
        args.putString("source", source);
        fragment.g(args);
        return fragment;
    }

    public MapFragment() {
        // Required empty public constructor
    }

    public String getScreenName() {
        return ScreenName.map_screen.toString();
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        if (j() != null) {
            // Both arguments must be numeric text. Double.parseDouble throws on null or
            // non-numeric input.
            latitude = Double.parseDouble(j().getString("tmd_latitude"));
            longitude = Double.parseDouble(j().getString("tmd_longitude"));
            place = j().getString("tmd_place");
            source=j().getString("source");
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        addressTextView=(TextView) view.findViewById(R.id.addressTextView);
        return view;
    }

    @Override
    public void a(Context context) {
        super.a(context);
        // The cast ties this fragment to MainActivity. Any other host throws ClassCastException.
        activity=(MainActivity)context;

        // MapListener is optional. A host that does not implement it leaves listener null.
        if (context instanceof MapListener) {
            listener = (MapListener) context;
        }
    }

    @Override
    public void e() {
        super.e();
        listener = null;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        mapView=(MapView) view.findViewById(R.id.map);
        mapView.a(savedInstanceState);
        mapView.a();
        mapView.a(this);

        // MainActivity's toolbar is shared and each screen leaves its own styling on it, so this
        // screen sets every property it relies on.
        activity.titleTextView.setVisibility(View.GONE);
        activity.titleTextView.setTextColor(cv.c(activity,R.color.black_color));

        activity.poweredByImageView.setVisibility(View.VISIBLE);
        activity.poweredByImageView.setBackground(cv.a(activity,R.drawable.wallet_title_logo_dashboard_dark));

        activity.drawerToggle.a(false);
        activity.h().b(true);
        activity.toolbar.setBackgroundColor(n().getColor(R.color.white));

        // Replaces the navigation listener. The analytics description depends on which screen
        // opened the map, and the tap then acts as a back press.
        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //track map back press
                if(source.equalsIgnoreCase(OutOfRangeFragment.class.getSimpleName())) {
                    AppUtils.logEvent5(AnalyticsAction.kh_tap.toString(),
                            EventParamsBuilder.create().setScreenName(ScreenName.map_screen.toString())
                            .setUiElementName(ViewId.top_back_button.toString())
                            .setDescription(UiEvent.open_wallet_disconnected_screen.toString()));
                }else{
                    AppUtils.logEvent5(AnalyticsAction.kh_tap.toString(),
                            EventParamsBuilder.create().setScreenName(ScreenName.map_screen.toString())
                                    .setUiElementName(ViewId.top_back_button.toString())
                            .setDescription(UiEvent.open_bluetooth_turned_off_screen.toString()));
                }
                activity.onBackPressed();
            }
        });

        // Runs after the activity field is set, because the callbacks draw the profile marker
        // using it.
        startLocationUpdates();


        ImageView navigateIcon=(ImageView) view.findViewById(R.id.navigateIcon);
        navigateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, latitude 12.9 and longitude 77.6 give
                // "google.navigation:q=12.9,77.6". The intent is limited to the Google Maps
                // package, and a toast is shown if nothing resolves it.
                Uri gmmIntentUri = Uri.parse("google.navigation:q="+String.valueOf(latitude)+","+String.valueOf(longitude));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                    a(mapIntent);
                }else{
                    makeToast(n().getString(R.string.google_maps_not_installed_message), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Two sources feed the user marker: continuous updates through locationCallback, and a
     * one-shot task that gets this fragment as its listeners.
     */
    private void startLocationUpdates() {
        locationCallback = new bkb() {
            @Override
            public void a(LocationResult locationResult) {
                        // A null result is ignored. A result with no location keeps the previous
                        // user coordinates.
                        if (locationResult == null) {
                            return;
                        }
                        lastLocation = locationResult.a();

                        if(lastLocation!=null){
                            userLatitude=lastLocation.getLatitude();
                            userLongitude=lastLocation.getLongitude();
                            updateProfileMarker();
                        }
                    }
        };
        //init current location handler
        locationClient=LocationHelper.getInstance();
        // Updates are requested before the permission check. The check below gates only the
        // one-shot lookup.
        locationClient.requestLocationUpdates(activity, locationCallback);

        int fineLocationPermissionCheck = bk.b(activity,
                Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermissionCheck = bk.b(m(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        // Either permission is enough. The method returns only when both fine and coarse location
        // are denied.
        if (fineLocationPermissionCheck != PackageManager.PERMISSION_GRANTED
                && coarseLocationPermissionCheck != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Falls back to a client built from the activity when the helper has no fused client.
        if(locationClient.fusedLocationClient!=null) {
            brb<Location> task = locationClient.fusedLocationClient.a();

            if (task != null) {
                task.a((bqx<Location>) this);
                task.a((bqy) this);
            }
        }else {
            brb<Location> task = bkd.a(activity).a();

            if (task != null) {
                task.a((bqx<Location>) this);
                task.a((bqy) this);
            }
        }
    }

    @Override
    public void a(brb<Location> task) {

        // Coordinates are taken only once the map exists. The marker is redrawn only if no live
        // update has arrived, since a live update draws it itself.
        if(googleMap!=null){
            if(task.c()!=null){
                userLatitude=task.c().getLatitude();
                userLongitude=task.c().getLongitude();
                if(lastLocation==null){
                    updateProfileMarker();
                }
            }
        }
    }

    @Override
    public void a(Exception e) {

    }

    @Override
    public void a(blc map) {
        // googleMap is null until this runs, which is why every drawing path checks it.
        googleMap=map;
        if(googleMap!=null){
            googleMap.b().d(false);
        }

        // Draws the user marker with the current user coordinates unless a live update already
        // drew it.
        if(lastLocation==null) {
            updateProfileMarker();
        }

        updateMarker();
        // The address row is hidden when place is null or empty.
        if(!AppUtils.isNullOrEmpty(place)){
            addressTextView.setVisibility(View.VISIBLE);
            addressTextView.setText(place);
        }else{
            addressTextView.setVisibility(View.GONE);
        }
    }

    private void updateMarker() {
        // Skipped when the activity is gone or finishing.
        if (activity != null && !activity.isFinishing()) {

            if(r()) {
                bmv markerOptions = new bmv();
                LatLng latLng=new LatLng(latitude, longitude);
                markerOptions.a(latLng);
                markerOptions.a(a(R.string.map_tracker_title));
                markerOptions.a(bmp.a(R.drawable.marker_wallet_red));

                if (googleMap != null) {
                    marker = googleMap.a(markerOptions);

                    googleMap.a(blb.a(latLng, 15.0f));
                }
            }
        }
    }

    /**
     * A stored local picture takes precedence over the remote URL. With neither, no user marker is
     * drawn. The image loads asynchronously, so the marker uses the user coordinates as they are
     * when the bitmap arrives.
     */
    private void updateProfileMarker() {

        final FrameLayout markerLayout = (FrameLayout) View.inflate(activity, R.layout.map_marker_layout, null);
        final ImageView profilePicView = (ImageView) markerLayout.findViewById(R.id.profilePicImageView);

        final String profileUrl = AppPreferences.getProfilePicUrl(activity);

        if (!AppUtils.isNullOrEmpty(AppPreferences.getProfilePicPath(activity))) {
            File profileFile= new File(AppPreferences.getProfilePicPath(activity));

            try {
                rd.a(activity)
                        .a(profileFile)
                        .h()
                        .a()
                        .a(new yd(profilePicView) {
                            @Override
                            protected void a(Bitmap resource) {
                                dr circularBitmapDrawable = dt.a(activity
                                        .getResources(), resource);
                                circularBitmapDrawable.a(true);
                                profilePicView.setImageDrawable(circularBitmapDrawable);

                                // The layout is never attached to a window. It must be measured
                                // and laid out by hand before its drawing cache holds pixels, and
                                // UNSPECIFIED lets it take its natural size.
                                markerLayout.setDrawingCacheEnabled(true);
                                markerLayout.measure(
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                                markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),
                                        markerLayout.getMeasuredHeight());
                                markerLayout.buildDrawingCache(true);
                                Bitmap markerBitmap = Bitmap.createBitmap(markerLayout.getDrawingCache());

                                bmv markerOptions = new bmv();
                                markerOptions.a(new LatLng(userLatitude, userLongitude));
                                markerOptions.a(bmp.a(markerBitmap));

                                if (googleMap != null) {

                                    if (userMarker != null) {
                                        userMarker.a();
                                    }
                                    userMarker = googleMap.a(markerOptions);
                                }
                            }
                        });
            } catch (Exception e) {
                // A failure here is only logged, leaving the map without a profile marker.
                e.printStackTrace();
            }

        } else if(!AppUtils.isNullOrEmpty(profileUrl)){
            try {
                // Same drawing steps as the file branch, loading from the stored URL instead.
                rd.a(activity)
                        .a(profileUrl)
                        .h()
                        .a()
                        .a(new yd(profilePicView) {
                            @Override
                            protected void a(Bitmap resource) {
                                dr circularBitmapDrawable = dt.a(activity
                                        .getResources(), resource);
                                circularBitmapDrawable.a(true);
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

                                bmv markerOptions = new bmv();
                                markerOptions.a(new LatLng(userLatitude, userLongitude));
                                markerOptions.a(bmp.a(markerBitmap));
                                if (googleMap != null) {

                                    if (userMarker != null) {
                                        userMarker.a();
                                    }
                                    userMarker = googleMap.a(markerOptions);
                                }
                            }
                        });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void z() {
        super.z();
        // Stops the updates started in startLocationUpdates. Both fields are null if the view was
        // never created.
        if (locationClient != null && locationCallback!=null) {
            locationClient.removeLocationUpdates(locationCallback);
        }
    }

    @Override
    public void A() {
        super.A();

        // Clearing the markers and nulling googleMap makes late image or location callbacks skip
        // drawing.
        if(marker!=null){
            marker.a();
            marker =null;
        }
        if(userMarker!=null){
            userMarker.a();
            userMarker =null;
        }
        if(googleMap!=null){
            googleMap.a();
            googleMap=null;
        }
    }
}
