/*
 * Callback that receives a list of TransferLog entries in one call.
 */
package com.garvivo.isharelite.listener;

import com.garvivo.isharelite.model.TransferLog;

import java.util.List;

public interface TransferLogListener {
    void onLogsFetched(List<TransferLog> transferLogs);
}
