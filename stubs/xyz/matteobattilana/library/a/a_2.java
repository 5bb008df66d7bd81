/*
 * Stand-in for the WeatherView library's weather enum (not served), under the obfuscated name
 * the code uses: CPUCoolerActivity passes a_2.a_3.RAIN to the project's own WeatherView classes.
 */
package xyz.matteobattilana.library.a;

public class a_2 {
    public enum a_3 {
        RAIN
    }
}
