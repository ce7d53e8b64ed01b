/*
 * Supplies the rows of a navigation drawer list. Each row shows the name and icon from its
 * DrawerItemModel, and only the row at firmwareItemPosition can show a firmware-update badge. That
 * badge is visible only when three conditions all hold: the stored wallet firmware version
 * compares below "1.1.21", the firmware is not marked as updated, and the update-later preference
 * is set. Every other case hides the badge.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import lanvivel.commons.R;

import com.lanvivel.trackmydevice.model.DrawerItemModel;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter 
{
	private final Context context;
	private final ArrayList<DrawerItemModel> items;
	private final String appVersion;
	/**
	 * Fixed index of the one row that can carry the badge. Rows at any other position always hide
	 * it.
	 */
	private int firmwareItemPosition = 2;

	public DrawerAdapter(Context context, ArrayList<DrawerItemModel> items) 
	{
		this.context = context;
		this.items = items;

		appVersion = AppPreferences.getWalletFirmwareVersion(context);
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int i)
	{
		return items.get(i);
	}

	@Override
	public long getItemId(int i) 
	{
		// Every item reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A new view is inflated only when no recycled view is offered. Because every branch below
		// sets the badge visibility, a reused row never keeps a stale badge.
		if (convertView == null) 
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			convertView = inflater.inflate(R.layout.common_navi_drawer_menu_item, parent, false);
		}

		TextView textView = (TextView) convertView.findViewById(R.id.navi_drawer_menu_item_tv);
		textView.setText(items.get(position).getItemName());

		ImageView imageView = (ImageView) convertView.findViewById(R.id.navi_drawer_icon_iv);
		imageView.setImageResource(items.get(position).getItemIconId());

		TextView firmwareUpdateView = (TextView) convertView.findViewById(R.id.firmwareUpdateImageView);

		// The update badge can only show when the wallet firmware is older than 1.1.21
		if (position == firmwareItemPosition)
		{
			// A null comparison result hides the badge, and a negative result means the stored
			// version is lower. Example: "1.1.20" against "1.1.21" compares negative, and the
			// badge then shows if the firmware is not marked updated and update-later is set.
			Integer versionComparison = AppUtils.compareVersions(AppPreferences.getWalletFirmwareVersion(context), "1.1.21");
			if(versionComparison != null)
			{
				if (versionComparison < 0)
				{
					if (!AppPreferences.isWalletFirmwareUpdated(context))
					{
						// Of the paths below, only this not-updated, update-later case makes the
						// badge visible.
						if (AppPreferences.isWalletFirmwareUpdateLater(context))
						{
							firmwareUpdateView.setVisibility(View.VISIBLE);
						}
						else
						{
							firmwareUpdateView.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						firmwareUpdateView.setVisibility(View.INVISIBLE);
					}
				}
				else if (versionComparison > 0)
				{
					firmwareUpdateView.setVisibility(View.INVISIBLE);
				}
				else
				{
					firmwareUpdateView.setVisibility(View.INVISIBLE);
				}
			}
			else
			{
				firmwareUpdateView.setVisibility(View.INVISIBLE);
			}
		}
		else
		{
			firmwareUpdateView.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}
}
