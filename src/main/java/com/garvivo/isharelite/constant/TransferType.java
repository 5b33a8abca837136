/*
 * Integer codes telling whether a transfer came in or went out.
 */
package com.garvivo.isharelite.constant;

public class TransferType {

    public static final int INCOMING = 1;
    public static final int OUTGOING = 2;
}
