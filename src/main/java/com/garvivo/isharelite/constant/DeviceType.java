package com.garvivo.isharelite.constant;

/**
 * Simple class to represent device types
 */
public class DeviceType {

    /**
     * Numbering starts at 1, so a zero default matches no type.
     */
    public static final int MOBILE = 1;
    public static final int PC = 2;
}
