package com.garvivo.isharelite.constant;

/**
 * Each value must stay distinct, because two commands sharing a string could not be told apart
 * when compared.
 */
public class Command {

    /**
     * Possible responses received from a receiving device
     */
    public static final String DEVICE_AVAILABLE = "device_available";
    public static final String FILE_TRANSFER_REQUEST = "file_transfer_request";
    public static final String FILE_TRANSFER_ACCEPTED = "file_transfer_accepted";
    public static final String FILE_TRANSFER_REJECTED = "file_transfer_rejected";
    public static final String DEVICE_BUSY = "device_busy";
    public static final String INSUFFICIENT_STORAGE = "insufficient_storage";
    public static final String FILE_NOT_FOUND = "file_not_found";
    public static final String NEGOTIATE_PAYLOAD = "negotiate_payload";
    public static final String TEXT_PAYLOAD = "text_payload";

    /**
     * Commands to send to a server socket
     */
    public static final String CONNECTION_CHECK = "connection_check";

    /**
     * Requests sent from an Android device to a receiving device
     */
    public static final String REQUEST_TYPE_FILE = "application_file";

    /**
     * Nearby connections specific messages
     */
    public static final String DISCONNECT = "disconnect";
    public static final String ESTABLISH_CONNECTION = "establish_connection";

    /**
     * File sending specific commands
     */
    public static final String NEXT_FILE = "next";
    /**
     * These are short tokens, so check that they don't collide with any other value here.
     */
    public static final String SKIP_FILE = "skip";

    /**
     * DDP packets
     */
    public static final String DDP_PACKET = "ddp_packet";

    /**
     * Socket commands
     */
    public static final String CONNECTION_ESTABLISHED = "connection_established";
}
