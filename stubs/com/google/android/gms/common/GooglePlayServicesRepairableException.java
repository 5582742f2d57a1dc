package com.google.android.gms.common;

/**
 * Stand-in for Play services' error: Play services are on the device but need the user's repair.
 */
public class GooglePlayServicesRepairableException extends Exception {
}
