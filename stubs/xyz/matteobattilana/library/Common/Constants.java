/*
 * Stand-in for the WeatherView library's weather enum (not served): CPUCoolerActivity passes
 * Constants.weatherStatus.RAIN to the project's own WeatherView classes.
 */
package xyz.matteobattilana.library.Common;

public class Constants {
    public enum weatherStatus {
        RAIN
    }
}
