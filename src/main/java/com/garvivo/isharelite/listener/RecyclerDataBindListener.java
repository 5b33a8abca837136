/*
 * Callback pair: one method takes an updated FileInfo list, the other signals a filter reset.
 */
package com.garvivo.isharelite.listener;

import com.garvivo.isharelite.model.FileInfo;

import java.util.List;

public interface RecyclerDataBindListener {
    void onDataSetUpdated(List<FileInfo> data);
    void onFilterReset();
}
