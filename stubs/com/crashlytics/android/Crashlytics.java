/*
 * Stand-in for the Crashlytics kit the application hands to Fabric (not rebuilt): it reports
 * nothing, Fabric logs that it was given.
 */
package com.crashlytics.android;

public class Crashlytics {
}
