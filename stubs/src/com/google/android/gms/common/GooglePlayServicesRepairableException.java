/*
 * Stand-in for play-services-base's GooglePlayServicesRepairableException (its real superclass,
 * UserRecoverableException, is left out: nothing here uses it).
 */
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
