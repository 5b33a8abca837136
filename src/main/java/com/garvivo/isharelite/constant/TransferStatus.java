/*
 * Status codes for finished transfers. getStatusText maps any code other than COMPLETED to
 * "Failed".
 */
package com.garvivo.isharelite.constant;

public class TransferStatus {

    public static final int COMPLETED = 1;
    public static final int FAILED = 2;

    public static String getStatusText(int status) {

        return status == COMPLETED ? "Completed" : "Failed";
    }
}
