/*
 * Integer codes for who can see this device.
 */
package com.garvivo.isharelite.constant;

public class DeviceVisibility {

    public static final int VISIBLE_TO_EVERYONE = 1;
    public static final int VISIBLE_TO_CONTACTS = 2;
}
