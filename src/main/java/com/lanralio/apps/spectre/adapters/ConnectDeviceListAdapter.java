/*
 * Shows a list of Bluetooth devices, one row per entry in the list given to the constructor. Each
 * row holds the device address and a label chosen from the prefix of the device name. Row views
 * are recycled through a ViewHolder kept in each view's tag.
 */
package com.lanralio.apps.spectre.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

import java.util.ArrayList;

public class ConnectDeviceListAdapter extends BaseAdapter {

    private Context context;
    public int selectedTab = 1;
    // object use for current selection
    public String selectedObject = "";

    /**
     * Held by reference, so changes to the caller's list appear after notifyDataSetChanged.
     */
    ArrayList<BluetoothDevice> deviceListData;

    /**
     * @param context        : list context
     * @param deviceListData : data source ( array list )
     */
    public ConnectDeviceListAdapter(Context context, ArrayList<BluetoothDevice> deviceListData) {
        this.context = context;
        this.deviceListData = deviceListData;
    }

    @Override
    public int getCount() {
        // The row count follows the list size; an empty list shows no rows.
        return deviceListData.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder viewHolder;

        // Inflates the row and caches its two TextViews only for new rows; recycled rows reuse the
        // holder from the tag and skip findViewById.
        if(convertView==null){
            convertView=inflater.inflate(R.layout.cell_connect_device,null);

            // assert element
            viewHolder = new ViewHolder();
            viewHolder.tvAddress =(TextView)convertView.findViewById(R.id.textViewDeviceAddress);
            viewHolder.tvName =(TextView)convertView.findViewById(R.id.textViewProductName);

            //set element to tag
            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        BluetoothDevice device = deviceListData.get(position);

        // set content
        viewHolder.tvAddress.setText(device.getAddress());
        // Names starting with MEC are shown unchanged, and names starting with FAC get the fixed
        // label MEC DFU.
        if(device.getName().startsWith("MEC")){
            viewHolder.tvName.setText(device.getName());
        }else if(device.getName().startsWith("FAC")){
            viewHolder.tvName.setText("MEC DFU");
        }

        // kufuchung_count grows by one on every getView call, including redraws of the same row.
        kufuchung_count++;
        Log.d("alexlin",""+device.getAddress());

        return convertView;

    }


    /**
     * Holds one row's TextViews, so recycled rows skip the view lookups.
     */
    static class ViewHolder{
        TextView tvName;
        TextView tvAddress;

    }

    int kufuchung_count =0;


}
