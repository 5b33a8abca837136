/*
 * Stand-in for the InMobi ads SDK (not served by Maven): why an ad request ended.
 */
package com.inmobi.ads;

public class InMobiAdRequestStatus {

    private final String message;

    public InMobiAdRequestStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    static InMobiAdRequestStatus noFill() {
        return new InMobiAdRequestStatus("No fill: ads are not served in this build");
    }
}
