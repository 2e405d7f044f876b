/*
 * Fills the two-line, icon rows of the vehicle list. Position count is the number of vehicles plus
 * one extra row, which the owning VehicleList identifies as the add-vehicle entry. Each vehicle's
 * type indexes the icon table, and recently updated vehicles get a highlighted background.
 */
package com.dalsalix.m1move;

import android.view.View;

public class VehicleListAdapter extends TwoRowIconListAdapter
{
    private VehicleList vehicleList;
    /**
     * Index 0 is the add icon, and indexes 1 to 6 follow the vehicle type numbers.
     */
    static int [] ICON_BITMAP_IDS = new int [] {android.R.drawable.ic_menu_add, R.drawable.symbol_boat, R.drawable.symbol_car, R.drawable.symbol_mc, R.drawable.symbol_truck, R.drawable.symbol_portable, R.drawable.symbol_spot};
    @Override
    protected int[] getBitmapIds()
    {
        return ICON_BITMAP_IDS;
    }

    public VehicleListAdapter(VehicleList context)
    {
        super(context);
        vehicleList = context;
    }

    @Override
    public int getCount()
    {
        // The extra row is the add-vehicle entry.
        return vehicleList.vehicleData.size() + 1;
    }

    @Override
    void bindData(int position, TwoRowIconListAdapter.ViewHolder holder, View convertView)
    {
        if (vehicleList.isAddVehicle(position))
        {
            holder.text1.setText(R.string.qtn_dalsalix_menu_addvehicle);
            holder.text2.setText(null);
            holder.icon.setImageBitmap(mIcons[0]);
            // The background is reset on every bind because recycled row views may keep a
            // highlight color.
            convertView.setBackgroundColor(defaultBgColor);
        }
        else
        {
            VehicleListData vd = vehicleList.vehicleData.get(position);
            String name = vd.name;
            if (vd.unreadCount > 0)
            {
                // Example: name "Car" with 3 unread gives "Car (3)".
                name += " (" + vd.unreadCount + ')';
            }
            holder.text1.setText(name);
            holder.text2.setText(vd.status);
            holder.icon.setImageBitmap(mIcons[vd.type]);
            if (vd.updateSinceLastVisit)
            {
                convertView.setBackgroundColor(unreadBgColor);
            }
            else
            {
                convertView.setBackgroundColor(defaultBgColor);
            }
        }
    }



}
