/*
 * Builds the shared navigation shell for wallet screens: onCreate inflates the layout, and
 * setupViews wires the toolbar, a five-entry drawer menu, the user's photo, name and location
 * line, and an ActionBarDrawerToggle. Profile data is read from AppPreferences. The location line
 * comes from the stored city and country, or else a GeocodeTask is started on stored coordinates.
 * Each drawer opening rereads the profile and reloads the photo only when the stored picture name
 * differs from lastPhotoUrl. onStart reports the screen to Firebase Analytics and logs an open
 * event before the superclass start runs.
 */
package com.lanvivel.trackmydevice.ui.activities;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import lanvivel.commons.CloveBaseActivity;
import lanvivel.commons.model.server.UserDataModel;

import com.lanvivel.trackmydevice.model.DrawerItemModel;
import com.coveiot.android.titanwallet.R;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;

import unnamed.AppUtils;
import unnamed.AnalyticsAction;
import unnamed.AppPreferences;
import unnamed.DrawerAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import unnamed.EventParamsBuilder;
import unnamed.GeocodeTask;
import unnamed.ImageLoader;
import unnamed.IntentLauncher;
import unnamed.ScreenName;
import unnamed.UiEvent;
import unnamed.ViewId;

public class WalletBaseActivity extends CloveBaseActivity {

    // Local Constants
    private static final String activityTag = "WalletBaseActivity";

    // Menu titles loaded from resources
    private String[] navMenuItems;

    // Listview Adapter for drawer item
    ListView menuListView;
    public DrawerAdapter drawerAdapter;
    private ArrayList<DrawerItemModel> drawerItems = new ArrayList<>();

    public TextView titleTextView;

    // Powered by Clove Image View
    public ImageView poweredByImageView;

    // Action Bar Drawer Toggle
    public ActionBarDrawerToggle drawerToggle;

    // User Navigation Drawer
    public DrawerLayout drawerLayout;
    public Toolbar toolbar;
    private LinearLayout naviDrawerLayout;
    private ImageView userPhotoView;
    private TextView userNameView;
    private TextView locationView;
    private ImageView editProfileImageView;
    /**
     * Profile picture name last shown in the drawer. It is seeded in setupViews and compared in
     * onDrawerOpened, so the photo is reloaded only when this value changes.
     */
    private String lastPhotoUrl;

    @Override
    public String getScreenName()
    {
        return ScreenName.main_home_dashboard.toString();
    }

    @Override
    protected void onStart() {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The same screen name is passed as both the screen name and the screen class override.
        mFirebaseAnalytics.setCurrentScreen(this, getScreenName(), getScreenName());
        AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(getScreenName()));

        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_base);
        setupViews();
    }

    private void setupViews() {
        // Drawer layout
        drawerLayout = (DrawerLayout) findViewById(lanvivel.commons.R.id.drawer_layout);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.home_toolbar);

        // Navigation drawer.
        naviDrawerLayout = (LinearLayout) findViewById(R.id.clove_navi_drawer_ll);
        userPhotoView = (ImageView) findViewById(lanvivel.commons.R.id.navi_drawer_userphoto_iv);
        userNameView = (TextView) findViewById(lanvivel.commons.R.id.navi_drawer_username_tv);
        locationView = (TextView) findViewById(lanvivel.commons.R.id.navi_drawer_location_tv);
        menuListView = (ListView) findViewById(lanvivel.commons.R.id.navi_drawer_menu_list_lv);

        editProfileImageView = (ImageView) findViewById(lanvivel.commons.R.id.editProfileImageView);

        // A tap logs a tap event tagged with the navigation menu screen and the edit-profile icon,
        // opens the edit profile screen, and then closes the drawer.
        editProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                        EventParamsBuilder.create().setScreenName(ScreenName.navigation_menu_screen.toString()).setUiElementName(ViewId.edit_user_profile_icon.toString()).setDescription(UiEvent.open_edit_user_profile_screen.toString()));
                IntentLauncher.startEditProfile(WalletBaseActivity.this);
                drawerLayout.closeDrawer(naviDrawerLayout);
            }
        });

        initBaseViews();

        // Toolbar.
        setSupportActionBar(toolbar);
        // The toolbar gets a translucent white background after becoming the support action bar.
        toolbar.setBackgroundColor(getResources().getColor(lanvivel.commons.R.color.white_with_alpha));

        // Title in the toolbar.
        titleTextView = (TextView) toolbar.findViewById(R.id.title_toolbar);

        // Powered by Clove ImageView in the toolbar.
        poweredByImageView = (ImageView) toolbar.findViewById(R.id.poweredByImageView);

        // Load Menu Titles from nav menu string array.
        navMenuItems = getResources().getStringArray(R.array.nav_menu_items);

        // If getUserData returns null (setupViews checks for this below), the NullPointerException
        // is caught and lastPhotoUrl stays null. The first drawer opening with a non-null picture
        // name then reloads the photo.
        try {
            lastPhotoUrl = AppPreferences.getUserData(getApplicationContext()).getProfilePictureName();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // This must run before the adapter is built, because DrawerAdapter is created over
        // drawerItems. The list is appended to, so the drawer shows five entries only because
        // setupViews runs once per onCreate.
        addDrawerItems();

        // Loads Menu Titles and Icons to the Navigation Menu Adapter.
        drawerAdapter = new DrawerAdapter(this, drawerItems);

        // Adds all the items to the navigation menu list for showing it in the navigation drawer;
        menuListView.setAdapter(drawerAdapter);

        // Only when user data exists: the display-picture URL is also saved as the social profile
        // picture URL, loaded into the drawer photo, and the name is set.
        UserDataModel userDataModel = AppPreferences.getUserData(getApplicationContext());
        if (userDataModel != null) {
            String dpUrl = userDataModel.getDpUrl();
            AppPreferences.saveUserSocialProfilePicUrl(getApplicationContext(), dpUrl);
            ImageLoader.loadImage(
                    getApplicationContext(),
                    userPhotoView,
                    dpUrl);

            // name
            userNameView.setText(AppPreferences.getUserData(this).getName());

        }

        String city = AppPreferences.getUserCity(this);
        String country = AppPreferences.getUserCountry(this);

        // The text is set here only when both parts are stored; for example, an empty city with a
        // stored country takes the geocoding branch instead. updateLocationText's one-part cases
        // are reached through refreshLocation.
        if (!city.isEmpty() && !country.isEmpty()) {
            updateLocationText(city, country);
        } else {
            // location
            String[] latLong = AppPreferences.getLocationLatLon(this);
            // At least two entries are needed for latitude and longitude. An unparsable value
            // throws NumberFormatException, which is caught, and the location line is left unset.
            if (latLong.length > 1) {

                try {
                    new GeocodeTask(this).execute(Double.parseDouble(latLong[0]), Double.parseDouble(latLong[1]));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        // Sets Drawer Toggle for the Navigation Menu.
        setupDrawerToggle();

        // Sets the Drawer Listener.
        drawerLayout.addDrawerListener(drawerToggle);
        // Syncing after the listener is attached makes the toolbar indicator match the drawer's
        // initial open or closed state.
        drawerToggle.syncState();
    }

    /**
     * Entries are added in display order (wallet, swap wallet, firmware update, about, help), so
     * list positions 0 to 4 follow this order.
     */
    private void addDrawerItems() {
        DrawerItemModel myWalletItem = new DrawerItemModel(getResources().getString(R.string.drawer_my_wallet), R.drawable.wallet_drawer_icon);
        DrawerItemModel swapWalletItem = new DrawerItemModel(getResources().getString(R.string.drawer_swap_wallet), R.drawable.swap_drawer_icon);
        DrawerItemModel downloadFirmwareItem = new DrawerItemModel(getResources().getString(R.string.drawer_firmware_update), R.drawable.ic_download);
        DrawerItemModel aboutItem = new DrawerItemModel(getResources().getString(R.string.drawer_about), lanvivel.commons.R.drawable.info);
        DrawerItemModel helpItem = new DrawerItemModel(getResources().getString(R.string.drawer_help), R.drawable.help_drawer_icon);
        drawerItems.add(myWalletItem);
        drawerItems.add(swapWalletItem);
        drawerItems.add(downloadFirmwareItem);
        drawerItems.add(aboutItem);
        drawerItems.add(helpItem);
    }

    /**
     * Sets the Drawer toggle for action bar drawer
     */
    public void setupDrawerToggle() {
        // The two string resources are the toggle's accessibility descriptions for the open and
        // closed states.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, lanvivel.commons.R.string.drawer_open, lanvivel.commons.R.string.drawer_closed) {

            // Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                // triggers onPrepareOptionsMenu()
                invalidateOptionsMenu();
                // Resyncing keeps the toolbar indicator in the closed state once the drawer has
                // settled.
                syncState();
            }

            // Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {

                // Profile Image and name update here.
                if (AppPreferences.getUserData(getApplicationContext()) != null) {
                    // If the stored name changes, for example from a.jpg to b.jpg, the photo is
                    // reloaded and lastPhotoUrl is updated. A null or unchanged name skips the
                    // reload.
                    String photoUrl = AppPreferences.getUserData(getApplicationContext()).getProfilePictureName();
                    // If updating
                    if (photoUrl != null && !photoUrl.equals(lastPhotoUrl)) {
                        lastPhotoUrl = photoUrl;
                        AppUtils.loadProfileImage(WalletBaseActivity.this, userPhotoView);
                    }

                    // The name is rewritten on every opening, whether or not the photo changed.
                    userNameView.setText(AppPreferences.getUserData(WalletBaseActivity.this).getName());
                }

                super.onDrawerOpened(drawerView);

                // triggers onPrepareOptionsMenu()
                invalidateOptionsMenu();
                syncState();

                // Every opening logs an open event under the navigation menu screen, separate from
                // the activity's own open event in onStart.
                AppUtils.logEvent(AnalyticsAction.kh_open.toString(), EventParamsBuilder.create().setScreenName(ScreenName.navigation_menu_screen.toString()));
            }
        };
    }

    public boolean isBluetoothEnabled() {
        // Returns false both when there is no adapter and when Bluetooth is switched off.
        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on devices without a Bluetooth adapter.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    /**
     * Redraws the location line from the city and country currently stored in preferences.
     */
    public void refreshLocation(String location) {

        String city = AppPreferences.getUserCity(this);
        String country = AppPreferences.getUserCountry(this);

        updateLocationText(city, country);

    }

    /**
     * Shows the country alone when the city is empty, the city alone when the country is empty,
     * and otherwise "city, country". For example, "Pune" and "India" give "Pune, India". The
     * one-part branches reread preferences rather than using the arguments.
     */
    private void updateLocationText(String city, String country) {
        // Verify that city is not empty
        if (city.isEmpty()) {
            locationView.setText(AppPreferences.getUserCountry(this));
        } else
            // Verify that country is not empty
            if (country.isEmpty()) {
                locationView.setText(AppPreferences.getUserCity(this));
            } else {
                // Now update city, country as text.
                locationView.setText(city + ", " + country);
            }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout != null) {
            // An open drawer is closed first, so a second press is needed before the default back
            // handling runs.
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                super.onBackPressed();
            }
        }
    }
}
