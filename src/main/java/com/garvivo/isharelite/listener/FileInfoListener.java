/*
 * Callback that receives a fetched list of FileInfo items in one call.
 */
package com.garvivo.isharelite.listener;

import com.garvivo.isharelite.model.FileInfo;

import java.util.List;

public interface FileInfoListener {
    void onFileInfoFetched(List<FileInfo> data);
}
