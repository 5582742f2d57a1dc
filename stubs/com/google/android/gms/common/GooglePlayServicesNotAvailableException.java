package com.google.android.gms.common;

/**
 * Stand-in for Play services' error: Play services are not on the device.
 */
public class GooglePlayServicesNotAvailableException extends Exception {
}
