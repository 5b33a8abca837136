/*
 * Renders PreferenceItem rows, each with an icon, a title and a summary, and enables or disables
 * each row's root layout from its item. Titles and summaries come either from a literal string or
 * from a string resource id, resolved through the stored context at bind time. The item list is
 * held by reference and read by position.
 */
package com.garvivo.isharelite.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garvivo.isharelite.R;
import com.garvivo.isharelite.model.PreferenceItem;

import java.util.List;

public class CommonPreferenceAdapter extends RecyclerView.Adapter<CommonPreferenceAdapter.PreferenceViewHolder> {

    private List<PreferenceItem> preferenceItems;
    private Context context;

    public CommonPreferenceAdapter(List<PreferenceItem> preferenceItems, Context context) {
        this.preferenceItems = preferenceItems;
        this.context = context;
    }

    @NonNull
    @Override
    public PreferenceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.preference_item_layout, parent, false);
        return new PreferenceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder, int position) {
        PreferenceItem preferenceItem = preferenceItems.get(position);
        // The id must name an existing drawable; setImageResource loads it synchronously on the UI
        // thread.
        holder.preferenceIcon.setImageResource(preferenceItem.getIconResource());
        // Literal strings take precedence over string resources
        if (preferenceItem.getTitleString() != null) {
            holder.preferenceTitle.setText(preferenceItem.getTitleString());
        } else {
            // Reached only when no literal title is set, so getTitleResource must then return a
            // valid string id, or getString throws Resources.NotFoundException; the same holds for
            // the summary below.
            holder.preferenceTitle.setText(context.getResources().getString(preferenceItem.getTitleResource()));
        }
        if (preferenceItem.getSummaryString() != null) {
            holder.preferenceSummary.setText(preferenceItem.getSummaryString());
        } else {
            holder.preferenceSummary.setText(context.getResources().getString(preferenceItem.getSummaryResource()));
        }
        // Set on every bind so a recycled row never keeps an earlier item's enabled state; only
        // the root layout is changed, not its child views.
        holder.rootPreferenceLayout.setEnabled(preferenceItem.isEnabled());
    }

    @Override
    public int getItemCount() {
        return preferenceItems.size();
    }

    /**
     * Caches the root layout, icon, title and summary views once per inflated row.
     */
    static class PreferenceViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rootPreferenceLayout;
        ImageView preferenceIcon;
        TextView preferenceTitle;
        TextView preferenceSummary;

        PreferenceViewHolder(@NonNull View v) {
            super(v);
            rootPreferenceLayout = v.findViewById(R.id.rootPreferenceLayout);
            preferenceIcon = v.findViewById(R.id.preferenceIcon);
            preferenceTitle = v.findViewById(R.id.preferenceTitle);
            preferenceSummary = v.findViewById(R.id.preferenceSummary);
        }

    }

}
