/*
 * Stand-in for the crash-report kit the application hands to KitManager (not rebuilt; the code
 * knows it only by this name): it reports nothing, KitManager logs that it was given.
 */
package com.crash.report;

public class CrashReportKit {
}
