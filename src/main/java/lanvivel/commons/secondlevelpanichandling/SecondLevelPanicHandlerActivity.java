/*
 * Shows a map that tracks the person who raised a panic alert, which is read from the launching
 * Intent, until that panic ends. onCreate parses the alert's coordinates, starts a ten-second
 * polling loop that POSTs the panic code and user id to "getalllocation", and asks for the map.
 * Each response is parsed with Gson into a PanicResponse. An OK response moves the person's photo
 * marker and adds the elapsed time and a moving flag to the details. An ERROR response saying the
 * panic is inactive or rescued stops polling, posts a CloveCMPanicEndMessage on the bus and shows
 * a closing dialog. Device location updates, active from onStart to onStop, set the distance shown
 * on the drive button and in the info popup.
 */
package lanvivel.commons.secondlevelpanichandling;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.R;
import lanvivel.commons.inbox.model.CloveCMPanicEndMessage;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONObject;

import unnamed.AppPreferences;
import unnamed.ApiClient;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import unnamed.BusProvider;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import unnamed.ImageLoader;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.google.gson.Gson;
import unnamed.JsonRequest;
import unnamed.LocationUpdates;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import unnamed.PanicAlert;
import unnamed.PanicDetails;
import unnamed.PanicLocation;
import unnamed.PanicResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.bumptech.glide.request.target.SimpleTarget;
import unnamed.UpdateMode;
import com.android.volley.VolleyError;

public class SecondLevelPanicHandlerActivity extends CloveBaseActivity implements LocationListener,  OnMapReadyCallback {
	private static final String activityName = "SecondLevelPanicHandlerActivity"; 
	@Override
	public String getScreenName() {
		return activityName; 
	}
	
	
	private PanicAlert panicMessage;
	private Button driveButton;
	private Handler handler;
	private String userId;
	private GoogleMap map;
	private Runnable refreshRunnable;
	Gson jsonParser = new Gson();
	/**
	 * Boxed so startNavigation can test for null; both start from the alert's string coordinates
	 * and are overwritten by every successful poll, serving as the navigation target and the
	 * origin for distance measurements.
	 */
	private Double latitude;
	private Double longitude;
	private boolean panicEnded;
	private String allLocationJson;
	private PanicLocation latestLocation;
	private String userName;
	private Location lastLocation;
	/**
	 * A value of -1 means no device fix has arrived yet; showUserInfo leaves out the distance text
	 * while this is negative.
	 */
	private float distanceMeters = -1;
	/**
	 * Keeps a response that arrives after endPanic from opening a second rescue dialog; reset when
	 * the dialog's button is pressed.
	 */
	private boolean rescueDialogShown;
	/**
	 * Kept on the activity rather than per popup, so a newly opened popup's arrow logic starts
	 * from whatever state the last toggle left.
	 */
	boolean arrowExpanded = false;
	private PanicLocation previousLocation;
	/**
	 * A move of at least 5 metres between consecutive polls marks the person as moving.
	 */
	private float movingThresholdMeters = 5;
	/**
	 * One-element output buffer reused by both Location.distanceBetween calls; only index 0, the
	 * distance in metres, is read.
	 */
	float [] distanceResults = new float[1];  
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_second_level_panic_handler);
		handler = new Handler();
		// The alert must arrive as a Serializable extra under "panic-message-key"; without it the
		// activity closes with an error toast before any polling or map work starts.
		panicMessage = (PanicAlert)getIntent().getSerializableExtra("panic-message-key");
		if(panicMessage == null) {
			makeToastFromResource(this, R.string.unexpected_error, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
			
		latitude = Double.parseDouble(panicMessage.getLatitude()); 
		longitude = Double.parseDouble(panicMessage.getLongitude()); 
		userId = AppPreferences.getUserId(this); 
		driveButton = (Button)findViewById(R.id.second_level_panic_handler_drive_button); 
		driveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onDriveClicked(); 
			}
		}); 
		
		// Polling starts before the map exists; responses that arrive first update the fields and
		// details but not the marker, because handleLocationResponse checks mapReady.
		startPolling(); 
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.second_level_panic_handler_map_fragment)).getMapAsync(this);
 
	
	}
	
	private void onDriveClicked() {
		// The drive button is gated on map readiness rather than on a location, so taps before
		// onMapReady do nothing.
		if(!mapReady) {
			return;
		}
		startNavigation();
	}

	private void endPanic() {
		// Stopping the loop first means no further request is scheduled once the end has been
		// announced.
		stopPolling();
		BusProvider.getInstance().getBus().post(new CloveCMPanicEndMessage(panicMessage.getPanicCode()));
		
	}

	/**
	 * Set only in onMapReady; it guards marker updates and the drive button.
	 */
	boolean mapReady = false; 
 
	private void stopPolling() {
		// removeCallbacks cancels the pending post, and panicEnded stops a run already in progress
		// from scheduling another one.
		handler.removeCallbacks(refreshRunnable);
		panicEnded = true; 
	}
	
	@Override
	public void onMapReady(GoogleMap map) {
		this.map = map;
		mapReady = true;
		this.map.setMyLocationEnabled(true);
		this.map.getUiSettings().setZoomControlsEnabled(true);
		this.map.getUiSettings().setCompassEnabled(true);
		this.map.getUiSettings().setMyLocationButtonEnabled(true);
		this.map.setTrafficEnabled(true);
		// Centred at zoom 12 on the latest coordinates, which may already come from a poll if one
		// answered before the map was ready.
		CameraPosition cp = new CameraPosition.Builder().target(new LatLng(latitude, longitude)).zoom(
				12f).build();
		
		this.map.moveCamera(CameraUpdateFactory.newCameraPosition(cp));
		this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				onMarkerClicked(marker); 
				// Returning true consumes the click, so the map's default info window and camera
				// move do not happen.
				return true;
			}
		});   
	}
	
	private void onMarkerClicked(Marker marker) {
		// Only the tracked person's marker opens the popup; marker is only created from a parsed
		// location, so latestLocation is set by then.
		if(marker.equals(this.marker)) {
			showUserInfo(latestLocation.getDetails()); 

		}
		
	}

	private void showUserInfo(PanicDetails panicDetails) {
		final Dialog popupDialog = new Dialog(this);
        popupDialog.setContentView(R.layout.panic_handler_user_info_popup_layout);
 
        ImageView userPhotoIv = (ImageView) popupDialog.findViewById(R.id.panic_handler_user_photo_iv);
        final TextView userDetailsTv = (TextView) popupDialog.findViewById(R.id.panic_handler_user_details_tv);
        TextView userNameTv = (TextView) popupDialog.findViewById(R.id.panic_handler_user_name_tv);
        final ImageView arrowIv = (ImageView) popupDialog.findViewById(R.id.panic_handler_user_info_arrow_iv);
        
        Button callButton = (Button) popupDialog.findViewById(R.id.user_info_call_button);
        Button shareButton = (Button) popupDialog.findViewById(R.id.user_info_share_button);
        callButton.setVisibility(View.GONE);
        shareButton.setVisibility(View.GONE);
        ImageLoader.loadImage(this, userPhotoIv, panicDetails.getUser().getPhotoUrl(), panicDetails.getPhotoPlaceholder());
        userNameTv.setText(panicDetails.getUser().getName());
        
        String userDetails = ""; 
        // Metres become kilometres with two decimals, e.g. 2345 m gives "2.35 kms away"; this is
        // prepended to the info text with no separator.
        userDetails += distanceMeters >= 0 ? String.format("%.2f kms away", distanceMeters / 1000)
				: "";

        
        userDetailsTv.setText(userDetails+ panicDetails.getInfo());
        
        // toggles between the collapsed and expanded details text
        arrowIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(arrowExpanded) {
					arrowExpanded = false; 
					// Collapsed shows two lines and expanded shows five.
					userDetailsTv.setMaxLines(2);
					arrowIv.setImageResource(R.drawable.arrow_down_black);
					
				}else {
					arrowExpanded = true; 
					userDetailsTv.setMaxLines(5);
					arrowIv.setImageResource(R.drawable.arrow_up_black);
				}
				
			}
		});
        popupDialog.show();
	}

	private void startPolling() {
		// Cleared so the runnable below is allowed to run and reschedule itself.
		panicEnded = false; 
		// One immediate request, then the runnable fires every 10000 ms, and each run schedules
		// the next only while the panic is active.
		requestLocations(); 
		try {
			// re-requests the locations every 10 seconds until the panic ends
			refreshRunnable = new Runnable() {

				@Override
				public void run() {
					if (!panicEnded) {
						requestLocations(); 
						handler.postDelayed(refreshRunnable, 10000);
					}
				}
			};

			handler.postDelayed(refreshRunnable, 10000);
		} catch (Exception ex) {
			 
		}
	}
	
	

	private void requestLocations() {
		JSONObject obj = new JSONObject();
		// Cleared before each request; failures reach an empty error listener, and polling just
		// tries again on the next tick.
		allLocationJson = null; 
		try {
			obj.put("panicCode", panicMessage.getPanicCode());
			obj.put("userID", userId);
		} catch (Exception ex) {
			return;
		}
		JsonRequest locationRequest = new JsonRequest(Request.Method.POST,
				ApiClient.getInstance().buildUrl("getalllocation"), obj,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {

						if(response!=null) {
							allLocationJson = response.toString();
							handleLocationResponse(allLocationJson); 
						} 
					}
				}, new Response.ErrorListener() { 
					@Override
					public void onErrorResponse(VolleyError error) {

						 
					}
				});

		ApiClient.getInstance().addToRequestQueue(locationRequest);
 
	}
	
	protected void handleLocationResponse(String json) {
		if (json == null)
			return;
		PanicResponse response = jsonParser.fromJson(json, PanicResponse.class);
		
		if(response == null) {
			return;
		}		
		if (response.getStatus().equals("OK")) {
			if (response.getLocation() == null)
				return;

			// Latitude and longitude must be assigned before updateMovementStatus, which measures
			// from previousLocation to these fields; previousLocation then becomes this poll's
			// location.
			latestLocation = response.getLocation();
			latitude = latestLocation.getDetails().getLatitude();
			longitude = latestLocation.getDetails().getLongitude();

			userName = latestLocation.getDetails().getUser().getName();
			updateMovementStatus(latestLocation, previousLocation);
			previousLocation = latestLocation;
			if(mapReady)
				updateFromLocation(response.getLocation());
		} else if (response.getStatus().equals("ERROR")) {
			// An ERROR status carries a message that decides whether the panic has ended.
			handlePanicStatus(response.getMessage()); 
		}
	}
	
	private void handlePanicStatus(String message) {
		if(message == null)
		return;
		
		// Case-insensitive substring checks: "is not active" shows the layout's default text, "was
		// rescued by" shows the server message itself, and any other ERROR message leaves polling
		// running.
		if(message.toLowerCase().contains("is not active")) {
			endPanic();
			if(!rescueDialogShown) {
				showRescuedDialog(null); 
			}
			 
		}else if(message.toLowerCase().contains("was rescued by")) {
			endPanic();
			if(!rescueDialogShown)
				showRescuedDialog(message); 
			
		}
	}

	private void showRescuedDialog(String message) {
		rescueDialogShown = true;
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.needy_rescued_from_panic_dialog);
		Button okCloseButton = (Button) dialog
				.findViewById(R.id.ok_close_button);

		okCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				rescueDialogShown = false;
				// Because the dialog is non-cancelable, this button is the only way to dismiss it,
				// and pressing it also closes the activity.
				finish(); 
			}
		});
		
		if(message !=null) {
			TextView dialogMessage = (TextView)dialog.findViewById(R.id.dialog_message_tv); 
			if(dialogMessage !=null)
				dialogMessage.setText(message); 
		}


		// A finishing activity cannot host the dialog, so it is shown only otherwise.
		if (!isFinishing())
			dialog.show();
		// Applied after show, but it still stops back presses and outside touches from dismissing
		// the dialog.
		dialog.setCancelable(false);
	}


	private void updateFromLocation(PanicLocation location) {
		latitude = location.getDetails().getLatitude();
		longitude = location.getDetails().getLongitude();
		updateMarker(location); 
		
	}
 
 
 
 MarkerOptions markerOptions;
	Marker marker; 
 
	private void updateMarker(PanicLocation location) {
		// The first location creates the marker at the fields updateFromLocation just set and
		// starts loading the photo; later calls only move it, so the loaded icon is kept.
		if (marker == null) {
			markerOptions =  new MarkerOptions()  
	                .position(new LatLng(latitude, longitude)); 
			marker = map.addMarker(markerOptions);
			loadMarkerPhoto(marker, location.getDetails().getUser().getPhotoUrl());
		} else {
			marker.setPosition(new LatLng(location.getDetails().getLatitude(),
					location.getDetails().getLongitude()));
		}  
	}
	
	private void loadMarkerPhoto(final Marker marker, String photoUrl) {
		ImageLoader.loadBitmap(this, photoUrl, new SimpleTarget<Bitmap>() {

			@Override
			public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> target) {
				// The photo is scaled to 50×50 px without filtering; until the load finishes the
				// marker shows the default pin.
				Bitmap resized = Bitmap.createScaledBitmap(bitmap, 50, 50, false);
				BitmapDescriptor bitmapDescr = BitmapDescriptorFactory
						.fromBitmap(resized);

				marker.setIcon(bitmapDescr);

			}
		});
	}

	
	/**
	 * Builds the info text from the "sounded alarm" string and the elapsed minutes, then, if a
	 * previous location exists, prefixes MOVING or NOT moving; e.g. a 3 m shift is under the 5 m
	 * threshold and gives "NOT moving". The first poll has no previous location, so it gets no
	 * movement line.
	 */
	private void updateMovementStatus(PanicLocation currentLocation, PanicLocation previousLocation) {
		if(currentLocation == null) {
			return;
		}
 
		String info = "";
		String elapsed = formatElapsedMinutes(currentLocation.getDetails()
				.getTimestamp());
		info += String.format(getString(R.string.sounded_alarm), elapsed);
		currentLocation.getDetails().setInfo(info);

		if (previousLocation != null) {
			 
			Location.distanceBetween(previousLocation.getDetails().getLatitude(), previousLocation.getDetails().getLongitude(), latitude, longitude, distanceResults); 
			if(Math.abs(distanceResults[0])>= movingThresholdMeters) {
				info = "MOVING" + "\n" + info;
			}else {
				info = "NOT moving" + "\n" + info;
			}
		}

		currentLocation.getDetails().setInfo(info);

	}

	
	/**
	 * Parses a UTC timestamp with milliseconds and a literal Z, and returns the whole minutes
	 * since then, zero-padded: 125000 ms elapsed gives 2, formatted "02". It returns null if
	 * parsing fails or the time is not in the past.
	 */
	private String formatElapsedMinutes(String timeString) {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat df = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); 
		
		df.setTimeZone(tz);
		GregorianCalendar gc = new GregorianCalendar(tz);
		String minutes = null;
		try {
			gc.setTime(df.parse(timeString));
			long elapsed = System.currentTimeMillis() - gc.getTimeInMillis();
			if (elapsed > 0) {
				minutes = String
						.format("%02d", (elapsed / (60 * 1000)));
			}
		} catch (Exception ex) {
			 
		}

		return minutes;
	}
	
	private void startNavigation() {
		try {
			if (latitude != null && longitude != null) {

				// Builds a Google Maps turn-by-turn URI to the person's latest position and limits
				// the intent to the Maps app; if that app is missing, startActivity throws
				// ActivityNotFoundException, which the catch below prints.
				String uri = "google.navigation:q=" + latitude + ","
						+ longitude;

				Intent navigationIntent = new Intent(
						android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				navigationIntent
						.setPackage("com.google.android.apps.maps");
				startActivity(navigationIntent);

			} else {
				showToast("Your navigation in being enabled, try after a moment ......");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	@Override
	protected void onStart() {
		// Device location is tracked only while the activity is visible; it drives the distance on
		// the drive button.
		LocationUpdates.requestUpdates(this,
				UpdateMode.MODE_NORMAL_MODE, this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		
		LocationUpdates.removeUpdates(this, this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Stops the handler loop so no requests are scheduled after the activity is destroyed.
		stopPolling();
		super.onDestroy();
	}
	

	@Override
	public void onLocationChanged(Location location) {
		// Fixes whose provider name contains "fused" are ignored, so only other providers update
		// the distance.
		if(location.getProvider().contains("fused"))
			return; 
		
    
		
	    lastLocation = location;
 
		
		// Distance from the person's latest known position to the device; e.g. 1500 m shows "Drive
		// 1.50 kms", and the popup would then read "1.50 kms away".
		Location.distanceBetween(latitude, longitude, lastLocation.getLatitude(), lastLocation.getLongitude(), distanceResults); 
		distanceMeters = distanceResults[0];	
        driveButton.setText("Drive "+String.format("%.2f kms", distanceMeters / 1000));

	}
	
	private void showToast(String message) {
		try {
			makeToast(this, message, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {

		}
	}

	@Override
	public void onProviderDisabled(String arg0) {
		
		
	}

	@Override
	public void onProviderEnabled(String arg0) {
	}

	@Override
	public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
	}
	
}
