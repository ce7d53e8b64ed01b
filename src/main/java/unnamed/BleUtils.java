package unnamed;

import android.app.ActivityManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.lanvivel.trackmydevice.ble.TMDBluetoothHandlerService;
import com.lanvivel.trackmydevice.ui.activities.MainActivity;
import com.coveiot.android.titanwallet.R;

/**
 * This is a helper class used to check the service, device and to set up the toolbar.
 *
 */

public class BleUtils {

    /**
     * This function is used to check whether the Bluetooth handler service is running
     *
     * @param context context to get the system service.
     * @return false if the service is not running otherwise true
     *
     * context should not be null
     */
    public static boolean isServiceRunning(Context context) {
        boolean status=false;

        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        // Scans every running service (Integer.MAX_VALUE means no cap) and matches on the fully
        // qualified class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            String className=service.service.getClassName();

            if (TMDBluetoothHandlerService.class.getName().equals(className)) {
                status = true;
            }
        }

        return status;
    }

    /**
     * This Function is used to check whether the device is a supported device
     *
     * @param device Bluetooth device which to be checked
     *
     * @return true if device name matches otherwise false
     *
     */
    public static boolean isCloveDevice(BluetoothDevice device) {
        String deviceName = device.getName();
        boolean isClove = false;
         try {
             // Case-insensitive substring match, so "CLOVE_1_TWS-01" counts. A null or empty name
             // never matches.
             if (!AppUtils.isNullOrEmpty(deviceName) &&
                     deviceName.toLowerCase().contains("clove_1_tws")) {
                 isClove = true;
             }
         }catch(Exception e) {
             e.printStackTrace();
         }
        return isClove;
    }

    /**
     * This function is used to setup the toolbar
     * @param showBack boolean value to check back button to be displayed or not
     * @param activity reference of the MainActivity
     *
     *             activity could not be null
     */
    public static void setupToolbar(boolean showBack, final MainActivity activity) {

        // Back mode sends the navigation tap to onBackPressed.
        if(showBack){
        activity.drawerToggle.setDrawerIndicatorEnabled(false);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }else {
        // Drawer mode shows the dark hamburger icon and toggles the drawer on tap. START and LEFT
        // are the same edge in left-to-right layouts.
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        activity.drawerToggle.setDrawerIndicatorEnabled(false);
        activity.toolbar.setNavigationIcon(R.drawable.hamburger_icon_dark);

            activity.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    if ( !activity.drawerLayout.isDrawerOpen( Gravity.START ) ) {
                        activity.drawerLayout.openDrawer( Gravity.LEFT );
                    }
                    else {
                        activity.drawerLayout.closeDrawer( Gravity.LEFT );
                    }
                }
            });
        }

    }
}
