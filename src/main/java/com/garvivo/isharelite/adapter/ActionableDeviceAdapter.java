/*
 * Lists devices in a RecyclerView and lets the user disconnect any row that DeviceManager reports
 * as connected. Each bind reads a DeviceInfo by position from the list given to the constructor.
 * It picks the row image from the device type, then shows either a connection hint or a status
 * icon with an options area, depending on DeviceManager.isConnected. For connected rows, the
 * disconnect button opens a confirmation dialog whose wording depends on isBusy. Confirming it
 * calls DeviceManager.disconnectDevice with the device's endpoint id.
 */
package com.garvivo.isharelite.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.fragment.DeviceManagerFragment;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.util.DeviceUtils;

import java.util.List;

public class ActionableDeviceAdapter extends RecyclerView.Adapter<ActionableDeviceAdapter.DeviceViewHolder> {

    /**
     * Held by reference, not copied, and read by position on every bind, so its size and order
     * must match what RecyclerView was last told about it.
     */
    private List<DeviceInfo> deviceInfoList;
    private DeviceManagerFragment deviceManagerFragment;
    /**
     * Used for resources, Glide, toasts and the disconnect dialog; since an AlertDialog is built
     * from it, it must be a context that can host one.
     */
    private Context context;

    public ActionableDeviceAdapter(List<DeviceInfo> deviceInfoList, DeviceManagerFragment deviceManagerFragment, Context context) {
        this.deviceInfoList = deviceInfoList;
        this.deviceManagerFragment = deviceManagerFragment;
        this.context = context;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView adds the row itself while the parent's layout
        // params are still applied.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list_layout_actionable, parent, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        DeviceInfo deviceInfo = deviceInfoList.get(position);
        holder.deviceName.setText(deviceInfo.getDeviceName());
        // MOBILE devices show their own avatar, others a computer icon
        if (deviceInfo.getDeviceType() == DeviceType.MOBILE) {
            DeviceUtils.loadAvatar(deviceInfo, holder.deviceImage, context);
        } else {
            Glide.with(context).load(R.drawable.computer).into(holder.deviceImage);
        }
        // Every view's visibility is set in both branches because holders are recycled; without
        // this, a row that last showed a connected device would keep its status icon and options
        // when rebound to a disconnected one.
        if (DeviceManager.isConnected(deviceInfo)) {
            holder.connectionHint.setVisibility(View.GONE);
            holder.connectionStatusView.setVisibility(View.VISIBLE);
            holder.deviceOptionsLayout.setVisibility(View.VISIBLE);
            // Busy outranks connected: a connected, busy device shows the caution icon, and a
            // connected idle one shows the connected icon.
            if (deviceInfo.isBusy()) {
                holder.connectionStatusView.setImageResource(R.drawable.caution);
            } else {
                holder.connectionStatusView.setImageResource(R.drawable.connected);
            }
            // A new listener is built on each bind and captures this deviceInfo, so the button
            // acts on the device the holder is currently bound to.
            holder.disconnectButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getResources().getString(R.string.warning));
                    // Not cancelable, so back or an outside touch does not dismiss it; it closes
                    // only through its cancel or confirm button.
                    builder.setCancelable(false);
                    builder.setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Toast.makeText(context, "Operation cancelled", Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Busy state is read again at click time rather than bind time, so the warning
                    // matches the device's state when the dialog opens.
                    if (deviceInfo.isBusy()) {
                        builder.setMessage(context.getResources().getString(R.string.ongoing_transfer_warning));
                        builder.setPositiveButton(context.getResources().getString(R.string.disconnect_anyway), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                DeviceManager.disconnectDevice(deviceInfo.getEndpointId(), context);
                            }
                        });
                    } else {
                        // Both confirm paths make the same disconnect call; only the message and
                        // the positive button label change with the busy state.
                        builder.setMessage(context.getResources().getString(R.string.confirm_disconnect));
                        builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                DeviceManager.disconnectDevice(deviceInfo.getEndpointId(), context);
                            }
                        });
                    }
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        } else {
            holder.connectionHint.setVisibility(View.VISIBLE);
            holder.connectionStatusView.setVisibility(View.GONE);
            holder.deviceOptionsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return deviceInfoList.size();
    }

    /**
     * Looks up the row's six views once per inflated layout, so binding does no findViewById
     * calls.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {

        ImageView deviceImage;
        ImageView connectionStatusView;
        TextView deviceName;
        TextView connectionHint;
        LinearLayout deviceOptionsLayout;
        RelativeLayout disconnectButtonLayout;

        DeviceViewHolder(@NonNull View itemView) {
            super(itemView);
            deviceImage = itemView.findViewById(R.id.deviceImage);
            connectionStatusView = itemView.findViewById(R.id.connectionStatus);
            deviceName = itemView.findViewById(R.id.deviceName);
            connectionHint = itemView.findViewById(R.id.connectionHint);
            deviceOptionsLayout = itemView.findViewById(R.id.deviceOptionsLayout);
            disconnectButtonLayout = itemView.findViewById(R.id.disconnectButtonLayout);
        }

    }

}
