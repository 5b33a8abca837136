/*
 * Shows installed apps as rows with name, package name and icon, and lets the user tick rows while
 * multi-select mode is on. Whether that mode is on comes from the static flag
 * AppListFragment.isLongClick, which is read on every bind. The ticked state is kept on each
 * AppInfo: the checkbox listener writes it and binding reads it back. The item list is held by
 * reference, so anyone holding the same list sees the selections.
 */
package com.garvivo.isharelite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.garvivo.isharelite.R;
import com.garvivo.isharelite.fragment.AppListFragment;
import com.garvivo.isharelite.model.AppInfo;

import java.util.List;

public class AppInfoAdapter extends RecyclerView.Adapter<AppInfoAdapter.AppInfoViewHolder> {

    private List<AppInfo> appInfoList;
    private Context context;

    public AppInfoAdapter(List<AppInfo> appInfoList, Context context) {
        this.appInfoList = appInfoList;
        this.context = context;
    }

    @Override
    public AppInfoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Reuses the file row layout; its fileName and description views carry the app name and
        // the package name.
        View v = LayoutInflater.from(context).inflate(R.layout.file_list_layout, viewGroup, false);
        return new AppInfoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(AppInfoViewHolder holder, int position) {
        AppInfo appInfo = appInfoList.get(position);
        holder.fileName.setText(appInfo.getAppName());
        holder.description.setText(appInfo.getPackageName());
        // Passes the ApplicationInfo object to Glide as the model, and into() replaces any earlier
        // request on this thumbnail when a recycled holder is rebound.
        Glide.with(context)
                .load(appInfo.getApplicationInfo())
                .centerCrop()
                .into(holder.thumbnail);
        // Selection boxes are only shown while in multi-select mode
        if(AppListFragment.isLongClick) {
            holder.selectionBox.setVisibility(View.VISIBLE);
            // The checked state is set in both branches because holders are recycled and would
            // otherwise keep the previous item's tick.
            if (appInfo.isSelected()) {
                holder.selectionBox.setChecked(true);
            } else {
                holder.selectionBox.setChecked(false);
            }
        }else{
            // INVISIBLE rather than GONE keeps the box's space, so the row text does not shift
            // when the mode changes.
            holder.selectionBox.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return appInfoList.size();
    }

    /**
     * Not static, so the listener can reach the adapter's appInfoList.
     */
    class AppInfoViewHolder extends RecyclerView.ViewHolder{
        private ImageView thumbnail;
        private TextView fileName;
        private TextView description;
        private CheckBox selectionBox;

        AppInfoViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            fileName = itemView.findViewById(R.id.fileName);
            description = itemView.findViewById(R.id.description);
            selectionBox = itemView.findViewById(R.id.selectionBox);
            // Starts hidden; each bind then decides visibility from the multi-select flag.
            selectionBox.setVisibility(View.INVISIBLE);
            selectionBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // getAdapterPosition maps the holder to the item it currently shows, so after
                    // recycling the tick still lands on the right AppInfo.
                    int position = getAdapterPosition();
                    if(isChecked) {
                        appInfoList.get(position).setSelected(true);
                    }else{
                        appInfoList.get(position).setSelected(false);
                    }
                }
            });
        }
    }

}
