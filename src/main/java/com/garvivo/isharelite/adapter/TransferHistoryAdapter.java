/*
 * Shows transfer history as one RecyclerView that mixes date header rows with transfer cards.
 * getItemViewType picks a row kind from TransferLog.isTimestampHeader, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder casts the holder and calls its bind. A card puts this
 * device on the left, labelled with the "you" string, and the other device on the right. It also
 * shows a direction arrow, a status icon, status text with time, and the data size. This device's
 * info is read once when the adapter is built.
 */
package com.garvivo.isharelite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.constant.DeviceType;
import com.garvivo.isharelite.constant.TransferStatus;
import com.garvivo.isharelite.constant.TransferType;
import com.garvivo.isharelite.manager.DeviceManager;
import com.garvivo.isharelite.model.DeviceInfo;
import com.garvivo.isharelite.model.TransferLog;
import com.garvivo.isharelite.util.DeviceUtils;
import com.garvivo.isharelite.util.FileUtils;

import java.util.List;

/**
 * Declared with the raw Adapter type because it serves two holder classes, so onBindViewHolder has
 * to cast by view type.
 */
public class TransferHistoryAdapter extends RecyclerView.Adapter {
    private Context context;

    private List<TransferLog> transferLogs;

    /**
     * Fetched once in the constructor and reused for every card's left avatar.
     */
    private DeviceInfo myDeviceInfo;

    private static final int VIEW_TIMESTAMP = 1;
    private static final int VIEW_TRANSFER_HISTORY = 2;

    public TransferHistoryAdapter(List<TransferLog> transferLogs, Context context) {
        this.transferLogs = transferLogs;
        this.context = context;
        myDeviceInfo = DeviceUtils.getOwnDeviceInfo(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than VIEW_TIMESTAMP gets the card layout.
        if (viewType == VIEW_TIMESTAMP) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transfer_history_timestamp_layout, parent, false);
            return new TimestampViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.transfer_history_card_layout, parent, false);
            return new TransferHistoryViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        TransferLog transferLog = transferLogs.get(position);
        // The holder's type is the value getItemViewType returned when it was created, so each
        // cast matches the class onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {
            case VIEW_TIMESTAMP:
                TimestampViewHolder timestampViewHolder = (TimestampViewHolder) holder;
                timestampViewHolder.bind(transferLog);
                break;
            case VIEW_TRANSFER_HISTORY:
                TransferHistoryViewHolder transferHistoryViewHolder = (TransferHistoryViewHolder) holder;
                transferHistoryViewHolder.bind(transferLog);
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // For example, a log flagged as a header becomes VIEW_TIMESTAMP and binds only its date;
        // every other log becomes a full card.
        if (transferLogs.get(position).isTimestampHeader()) {
            return VIEW_TIMESTAMP;
        } else {
            return VIEW_TRANSFER_HISTORY;
        }
    }

    @Override
    public int getItemCount() {
        return transferLogs.size();
    }

    static class TimestampViewHolder extends RecyclerView.ViewHolder {
        TextView timestamp;

        TimestampViewHolder(@NonNull View itemView) {
            super(itemView);
            this.timestamp = itemView.findViewById(R.id.timestamp);
        }

        void bind(TransferLog transferLog) {
            timestamp.setText(transferLog.getDate());
        }
    }

    class TransferHistoryViewHolder extends RecyclerView.ViewHolder {
        TextView transferStatusText;
        TextView dataSize;
        ImageView device1;
        ImageView device2;
        ImageView transferType;
        ImageView transferStatusIcon;
        TextView deviceName1;
        TextView deviceName2;

        TransferHistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            this.transferStatusText = itemView.findViewById(R.id.transferStatusText);
            this.device1 = itemView.findViewById(R.id.device1);
            this.device2 = itemView.findViewById(R.id.device2);
            this.transferType = itemView.findViewById(R.id.transferType);
            this.transferStatusIcon = itemView.findViewById(R.id.transferStatusIcon);
            this.deviceName1 = itemView.findViewById(R.id.deviceName1);
            this.deviceName2 = itemView.findViewById(R.id.deviceName2);
            this.dataSize = itemView.findViewById(R.id.dataSize);
        }

        void bind(TransferLog transferLog) {

            DeviceManager.getConnectedDevice(transferLog.getEndpointId());

            // An incoming transfer shows the back arrow; any other value shows the next arrow.
            if (transferLog.getTransferType() == TransferType.INCOMING) {
                transferType.setImageResource(R.drawable.back);
            } else {
                transferType.setImageResource(R.drawable.next);
            }

            // COMPLETED shows the checked icon and every other status shows the close icon. The
            // text below comes from TransferStatus for the same value.
            if (transferLog.getStatus() == TransferStatus.COMPLETED) {
                transferStatusIcon.setImageResource(R.drawable.checked);
            } else {
                transferStatusIcon.setImageResource(R.drawable.close);
            }

            dataSize.setText(FileUtils.getPrettyFileSize(transferLog.getTotalBytes()));
            // The left avatar is always this device, whatever the direction; only the arrow shows
            // which way the data went.
            DeviceUtils.loadAvatar(myDeviceInfo, device1, context);
            // A MOBILE device gets an avatar built from the stored name and colour; any other type
            // shows the computer icon.
            if (transferLog.getDeviceType() == DeviceType.MOBILE) {
                // The avatar is built from the name and colour stored in the log, so it works
                // whether or not that device is still connected.
                DeviceUtils.loadAvatar(transferLog.getDeviceName(), transferLog.getAvatarColor(), device2, context);
            } else {
                Glide.with(context).load(R.drawable.computer).into(device2);
            }

            // Produces "<status text> (<time>)", with the status text looked up from the same
            // status value that chose the icon above.
            String statusString = TransferStatus.getStatusText(transferLog.getStatus()) + " (" + transferLog.getTime() + ")";
            transferStatusText.setText(statusString);
            // The left label is always the "you" string resource, matching the own-device avatar.
            deviceName1.setText(context.getResources().getString(R.string.you));
            deviceName2.setText(transferLog.getDeviceName());
        }
    }
}
