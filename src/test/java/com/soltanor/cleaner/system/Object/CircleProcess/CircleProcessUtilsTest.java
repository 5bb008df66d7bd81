/*
 * Checks the gauge mapping between percent and hand angle. 0% maps to -126.5°, 100% to +126.5°,
 * and an upright 0° hand to 50%. A round trip through angle must return the same percent, shown
 * here with 37.
 */
package com.soltanor.cleaner.system.Object.CircleProcess;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CircleProcessUtilsTest {
    /** MainFragment's ANGLE_RIGHT, where the hand rests at 0 %. */
    private static final float ANGLE_RIGHT = -126.5F;

    @Test
    public void gaugeMapsPercentToHandAngleAndBack() {
        assertEquals(ANGLE_RIGHT, CircleProcessUtils.toDegreePercent(0), 0.001f);
        assertEquals(-ANGLE_RIGHT, CircleProcessUtils.toDegreePercent(100), 0.001f);
        // an upright hand is half way
        assertEquals(50f, CircleProcessUtils.toPercentFromDegres(0f), 0.001f);
        // Converting 37% to an angle and back must give 37 again, within 0.001.
        assertEquals(37f, CircleProcessUtils.toPercentFromDegres(CircleProcessUtils.toDegreePercent(37)), 0.001f);
    }
}
