package com.soltanor.cleaner.system.Object.WeatherView;

import android.content.Context;
import android.util.AttributeSet;

/** Cooling rain whose particles enter from the top edge. */
public class WeatherViewTop extends RainParticleView<WeatherViewTop> {

    public WeatherViewTop(Context context, AttributeSet attrs) {
        super(context, attrs, true);
    }
}
