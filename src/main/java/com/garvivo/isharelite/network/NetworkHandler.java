/*
 * Runs SocketManager calls off the UI thread. Each public method first stores its SocketManager
 * and any payload in fields. It then calls execute with a command string, and doInBackground
 * dispatches on that string. AsyncTask allows execute only once per instance, so each
 * NetworkHandler serves one call.
 */
package com.garvivo.isharelite.network;

import android.os.AsyncTask;

import com.garvivo.isharelite.manager.SocketManager;
import com.garvivo.isharelite.model.TransferLog;

import java.io.File;
import java.util.Queue;

/**
 * This class is responsible for network operations that are not performed immediately and may take some time.
 * They are not performed on the UI Thread.
 *
 * @see com.garvivo.isharelite.manager.SocketManager
 */
public class NetworkHandler extends AsyncTask<String, Void, Void> {
    private TransferLog transferLog;
    private Queue<File> files;
    private SocketManager manager;
    private String sharedText;

    /**
     * Handles various network operations inside a worker thread.
     */
    @Override
    protected Void doInBackground(String... params) {
        // Commands are matched without regard to case; a string matching no branch does nothing.
        if (params[0].equalsIgnoreCase("disconnect")) {
            this.manager.disconnect();
        } else if (params[0].equalsIgnoreCase("file_transfer_request")) {
            this.manager.initFileTransfer(files);
        } else if (params[0].equalsIgnoreCase("file_transfer_accepted") || params[0].equalsIgnoreCase("file_transfer_rejected")) {
            // The accepted or rejected command is sent to the peer as is.
            this.manager.sendCommand(params[0]);
        } else if (params[0].equalsIgnoreCase("text_payload")) {
            // The shared text itself goes out as the command, not a fixed keyword.
            this.manager.sendCommand(sharedText);
        } else if (params[0].equalsIgnoreCase("device_available") || params[0].equalsIgnoreCase("device_busy")) {
            this.manager.sendCommand(params[0]);
        }
        return null;
    }

    public void disconnect(SocketManager socketManager) {
        // Fields are set before execute, so doInBackground sees them on the worker thread.
        this.manager = socketManager;
        this.execute("disconnect");
    }

    public void respondToFileTransferRequest(SocketManager socketManager, String request) {
        this.manager = socketManager;
        // The request string is dispatched as given; only the accepted and rejected values lead to
        // a send.
        this.execute(request);
    }

    public void initFileTransfer(SocketManager socketManager, Queue<File> files) {
        this.manager = socketManager;
        this.files = files;
        this.execute("file_transfer_request");
    }

    public void sendTextPayload(SocketManager socketManager, String sharedText) {
        this.manager = socketManager;
        this.sharedText = sharedText;
        this.execute("text_payload");
    }

    /**
     * The busy flag picks one of two fixed commands, which doInBackground sends as is.
     */
    public void changeDeviceAvailability(SocketManager socketManager, boolean isDeviceBusy) {
        this.manager = socketManager;
        if (isDeviceBusy)
            this.execute("device_busy");
        else
            this.execute("device_available");
    }
}
