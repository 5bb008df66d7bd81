package com.soltanor.cleaner.system.Object.CircleProcess;

/**
 * Maps a percentage to the meter hand's angle and back. 0 % is -126.5 degrees (MainFragment's
 * ANGLE_RIGHT) and 100 % is +126.5 degrees.
 */
public class CircleProcessUtils {
    private static final float ANGLE_START = -126.5F;
    private static final float DEGREES_PER_PERCENT = 2.53F;

    public static float toDegreePercent(int percent) {
        return ANGLE_START + percent * DEGREES_PER_PERCENT;
    }

    public static float toPercentFromDegres(float degree) {
        return (degree - ANGLE_START) / DEGREES_PER_PERCENT;
    }
}
