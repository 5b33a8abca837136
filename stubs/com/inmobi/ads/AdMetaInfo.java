/*
 * Stand-in for the InMobi ads SDK (not served by Maven): details of a filled ad. This stand-in
 * never fills an ad, so no instance is ever handed to a listener.
 */
package com.inmobi.ads;

public class AdMetaInfo {
}
