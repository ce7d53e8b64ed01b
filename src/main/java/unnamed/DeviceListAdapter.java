/*
 * Backs a RecyclerView listing Bluetooth devices found during a wallet scan, and reports the one
 * the user taps. Devices arrive through addDevice, which skips duplicates and, when the host's
 * isPairExtra flag is set, also skips the device whose address matches the stored user's BLE id.
 * Neither addDevice nor clearDevices notifies the RecyclerView, so callers must refresh it
 * themselves. A tap records the selected position, redraws all rows so only that row is
 * highlighted, logs an analytics event, and 100 ms later passes the device address to
 * OnDeviceSelectedListener.
 */
package unnamed;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvivel.trackmydevice.ui.activities.WalletPairActivity;
import com.coveiot.android.titanwallet.R;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter
{

    private static final String TAG = "DeviceListAdapter";
    /**
     * Created with the pairing message and made non-cancelable, so the back key cannot dismiss it.
     * This class only creates it and never shows it.
     */
    public final ProgressDialog progressDialog;
    private final WalletPairActivity activity;
    private final OnDeviceSelectedListener listener;
    private final ArrayList<BluetoothDevice> devices;

    private SparseBooleanArray selectedItems;
    /**
     * Index of the tapped row, or -1 when nothing is selected. Since -1 never equals a bound
     * position, every row starts unhighlighted.
     */
    private int selectedPosition;

    public DeviceListAdapter(WalletPairActivity activity, OnDeviceSelectedListener listener)
    {
        selectedItems = new SparseBooleanArray();
        selectedPosition = -1;

        this.activity = activity;
        this.devices = new ArrayList<>();
        this.progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(activity.getResources().getString(R.string.wallet_pairing));
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindViewHolder((DeviceViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createDeviceViewHolder(parent, viewType);
    }

    public int getDeviceCount() {
        return this.devices.size();
    }

    /**
     * contains relies on BluetoothDevice equality, which compares hardware addresses, so repeated
     * scan results for the same device add it only once. scanRecord is not used. In the
     * isPairExtra branch, a device whose address equals the stored BLE id, ignoring case, is left
     * out as well.
     */
    public void addDevice(BluetoothDevice device, byte[] scanRecord) {
        if (activity.isPairExtra) {
            if(!this.devices.contains(device))
                if (!AppPreferences.getUserData(activity).getCloveDeviceBleId().equalsIgnoreCase(device.getAddress()))
                    this.devices.add(device);
        } else {
            if (!this.devices.contains(device))
                this.devices.add(device);
        }
    }

    public void clearDevices() {
        this.devices.clear();
    }


    class DeviceViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView addressTextView;
        private final LinearLayout itemLayout;

        public DeviceViewHolder(View view)
        {
            super(view);
            this.addressTextView = (TextView)view.findViewById(R.id.addressTextView);
            this.itemLayout = (LinearLayout)view.findViewById(R.id.itemLayout);
        }
    }


    public DeviceViewHolder createDeviceViewHolder(final ViewGroup parent, int viewType)
    {
        return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_wallet, parent, false));
    }

    public void bindViewHolder(DeviceViewHolder holder, final int position)
    {
        // Shows the name and address separated by two spaces, looked up through
        // holder.getAdapterPosition() rather than the position argument.
        holder.addressTextView.setText(this.devices.get(holder.getAdapterPosition()).getName() + "  " + this.devices.get(holder.getAdapterPosition()).getAddress());
        // The handler captures the position argument from bind time. Selection, logging and the
        // delayed callback all index devices with that value.
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                try
                {
                    DeviceListAdapter.this.selectedPosition = position;
                    // Redraws every row, so the previously highlighted row loses its background
                    // and the tapped row gains it through the check at the end of bindViewHolder.
                    DeviceListAdapter.this.notifyDataSetChanged();
                    // Without a listener the tap only moves the highlight; nothing is logged or
                    // reported.
                    if (DeviceListAdapter.this.listener != null)
                    {
                        AppUtils.logEvent(AnalyticsAction.kh_tap.toString(),
                                EventParamsBuilder.create().setScreenName(ScreenName.search_your_wallet_screen.toString())
                                        .setUiElementName(ViewId.wallet_device.toString()).setDescription(UiEvent.open_main_home_dashboard_screen.toString())
                                        .put(EventParamsBuilder.ParamKey.kh_wallet_id.toString(), DeviceListAdapter.this.devices.get(position).getAddress()));
                        // Handler() is bound to the current thread's looper. The callback runs 100
                        // ms later, after this click returns and after the redraw requested above.
                        new Handler().postDelayed(new Runnable()
                        {
                            public void run()
                            {
                                try
                                {
                                    // devices is read again when the delayed task runs. If the
                                    // list was cleared in the meantime, get throws and the
                                    // exception is only printed.
                                    DeviceListAdapter.this.listener.onDeviceSelected(DeviceListAdapter.this.devices.get(position).getAddress());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }, 100);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        // Rows are recycled, so the else branch must reset both the background and the text color.
        // Without it, a reused view could keep the highlight from an earlier position.
        if (this.selectedPosition == position) {
            holder.itemLayout.setBackgroundResource(R.drawable.shape_search_wallet_list_item);
            holder.addressTextView.setTextColor(ContextCompat.getColor(this.activity, lanvivel.commons.R.color.wallet_grey_4));
        } else {
            holder.itemLayout.setBackgroundColor(ContextCompat.getColor(this.activity, android.R.color.transparent));
            holder.addressTextView.setTextColor(ContextCompat.getColor(this.activity, R.color.wallet_white_faded));
        }
    }

    @Override
    public int getItemCount()
    {
        return this.devices.size();
    }

    public interface OnDeviceSelectedListener
    {
        void onDeviceSelected(String address);
    }
}
