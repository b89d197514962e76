/*
 * Backs a list view of discovered Bluetooth devices. Records enter one at a time through add,
 * which skips any whose address already appears (compared without case), and getView renders each
 * record's name and address into a recycled row.
 */
package com.norlalor.securetext.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norlalor.securetext.R;
import com.norlalor.securetext.model.BluetoothRecord;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDeviceAdapter extends BaseAdapter {

    private Context context;
    /**
     * Starts empty and only grows: add is the only way records enter, and no method removes them.
     */
    private List<BluetoothRecord> bluetoothRecords;

    public BluetoothDeviceAdapter(Context context) {
        this.context = context;
        this.bluetoothRecords = new ArrayList<BluetoothRecord>();
    }

    @Override
    public int getCount() {
        return bluetoothRecords.size();
    }

    @Override
    public Object getItem(int position) {
        return bluetoothRecords.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder;
        // A new row is inflated only when the list has none to recycle; its ViewHolder is stored
        // in the tag so a reused row skips the findViewById lookups.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.raw_bluetooth, null);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        final BluetoothRecord bluetoothRecord = bluetoothRecords.get(position);
        holder.nameTextView.setText(bluetoothRecord.getName());
        holder.addressTextView.setText(bluetoothRecord.getAddress());
        return row;
    }

    public class ViewHolder {

        TextView nameTextView;
        TextView addressTextView;
        public final View root;

        public ViewHolder(View root) {
            nameTextView = (TextView) root.findViewById(R.id.nameTextView);
            addressTextView = (TextView) root.findViewById(R.id.addressTextView);
            this.root = root;
        }
    }

    public void add(BluetoothRecord bluetoothRecord) {
        boolean isExist = false;
        for (int i = 0; i < bluetoothRecords.size(); i++) {
            // Duplicates are detected by address alone, so a device found again under another name
            // keeps its first record.
            if (bluetoothRecords.get(i).getAddress().equalsIgnoreCase(bluetoothRecord.getAddress())) {
                isExist = true;
                break;
            }
        }
        if (!isExist) {
            bluetoothRecords.add(bluetoothRecord);
            // The view is refreshed only when the list actually changed.
            notifyDataSetChanged();
        }
    }
}
