package com.soltanor.cleaner.system.Object.WeatherView;

import android.content.Context;
import android.util.AttributeSet;

/** Cooling rain whose particles enter from the right edge. */
public class WeatherView extends RainParticleView<WeatherView> {

    public WeatherView(Context context, AttributeSet attrs) {
        super(context, attrs, false);
    }
}
