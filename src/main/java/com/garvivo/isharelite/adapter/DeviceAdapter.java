/*
 * Displays devices as rows that only show state. Each row has the device name, an avatar or a
 * computer icon chosen by device type, and a status icon shown only when the item's own
 * isConnected is true. Unlike ActionableDeviceAdapter, it attaches no click handling, and it reads
 * connection state from DeviceInfo rather than from DeviceManager.
 */
package com.garvivo.isharelite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.util.DeviceUtils;

import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {

    /**
     * Held by reference, not copied; getItemCount and each bind read it directly, so it must
     * change only in step with adapter notifications.
     */
    private List<DeviceInfo> deviceInfoList;
    private Context context;

    public DeviceAdapter(List<DeviceInfo> deviceInfoList, Context context) {
        this.deviceInfoList = deviceInfoList;
        this.context = context;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with the parent for layout params but not attached; RecyclerView adds the row
        // itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.device_list_layout, viewGroup, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        DeviceInfo deviceInfo = deviceInfoList.get(position);
        holder.deviceName.setText(deviceInfo.getDeviceName());
        // MOBILE devices show their own avatar, others a computer icon
        if (deviceInfo.getDeviceType() == DeviceType.MOBILE) {
            DeviceUtils.loadAvatar(deviceInfo, holder.deviceImage, context);
        } else {
            Glide.with(context).load(R.drawable.computer).into(holder.deviceImage);
        }
        // The else branch hides the icon again because a recycled holder may still show one from a
        // connected device.
        if (deviceInfo.isConnected()) {
            holder.connectionStatusView.setVisibility(View.VISIBLE);
            // Busy outranks connected: a connected, busy device gets the caution icon, and a
            // connected idle one gets the connected icon.
            if (deviceInfo.isBusy()) {
                holder.connectionStatusView.setImageResource(R.drawable.caution);
            } else {
                holder.connectionStatusView.setImageResource(R.drawable.connected);

            }
        } else {
            holder.connectionStatusView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return deviceInfoList.size();
    }

    /**
     * Static holder that caches the three views looked up once per inflated row.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        TextView deviceName;
        ImageView deviceImage;
        ImageView connectionStatusView;

        DeviceViewHolder(View itemView) {
            super(itemView);
            deviceName = itemView.findViewById(R.id.deviceName);
            deviceImage = itemView.findViewById(R.id.deviceImage);
            connectionStatusView = itemView.findViewById(R.id.connectionStatus);
        }
    }
}
