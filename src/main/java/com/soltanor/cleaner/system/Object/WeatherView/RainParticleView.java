package com.soltanor.cleaner.system.Object.WeatherView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

import xyz.matteobattilana.library.Common.Constants;

/**
 * Falling streaks shared by WeatherView (entering from the right edge) and WeatherViewTop
 * (entering from the top edge). The setters return the subclass so they can be chained.
 * setParticles particles are emitted every frame (setFPS frames a second), live setLifeTime ms
 * and fade out over the last setFadeOutTime ms; setAcceleration (px per ms squared) speeds them
 * up along their path.
 */
abstract class RainParticleView<T extends RainParticleView<T>> extends View {

    private static class Particle {
        float x, y, speed;
        long age;
    }

    private final boolean fromTop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<Particle> particles = new ArrayList<>();
    private final Random random = new Random();
    private final float streakLength;

    private int lifeTime = 2000;
    private int fadeOutTime = 1000;
    private int particlesPerFrame = 1;
    private int fps = 60;
    private int angle;
    private float acceleration;
    private boolean running;
    private long lastFrame;
    private float pendingParticles;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            step(now - lastFrame);
            lastFrame = now;
            invalidate();
            postDelayed(this, 1000 / Math.max(1, fps));
        }
    };

    RainParticleView(Context context, AttributeSet attrs, boolean fromTop) {
        super(context, attrs);
        this.fromTop = fromTop;
        float density = getResources().getDisplayMetrics().density;
        streakLength = 18 * density;
        paint.setStrokeWidth(2 * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.rgb(79, 195, 247));
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    /** Only RAIN is drawn. */
    public T setWeather(Constants.weatherStatus weather) {
        return self();
    }

    public T setLifeTime(int lifeTime) {
        this.lifeTime = lifeTime;
        return self();
    }

    public T setFadeOutTime(int fadeOutTime) {
        this.fadeOutTime = fadeOutTime;
        return self();
    }

    public T setParticles(int particlesPerFrame) {
        this.particlesPerFrame = particlesPerFrame;
        return self();
    }

    public T setFPS(int fps) {
        this.fps = fps;
        return self();
    }

    /** Degrees the path turns from straight down (top) or straight left (right); negative turns counter-clockwise. */
    public T setAngle(int angle) {
        this.angle = angle;
        return self();
    }

    public void setAcceleration(float acceleration) {
        this.acceleration = acceleration;
    }

    public void startAnimation() {
        if (running) {
            return;
        }
        running = true;
        lastFrame = SystemClock.uptimeMillis();
        post(frame);
    }

    /** Unit direction of travel: down (top) or left (right) turned by the angle. */
    private float[] direction() {
        double base = fromTop ? Math.PI / 2 : Math.PI;
        double a = base + Math.toRadians(angle);
        return new float[]{(float) Math.cos(a), (float) Math.sin(a)};
    }

    private void step(long elapsed) {
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        float[] dir = direction();
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle p = particles.get(i);
            p.speed += acceleration * elapsed;
            p.x += dir[0] * p.speed * elapsed;
            p.y += dir[1] * p.speed * elapsed;
            p.age += elapsed;
            // Particles may start outside the view, so only leaving on the far side ends them.
            if (p.age >= lifeTime || (dir[0] > 0 && p.x > width + streakLength)
                    || (dir[0] < 0 && p.x < -streakLength)
                    || (dir[1] > 0 && p.y > height + streakLength)
                    || (dir[1] < 0 && p.y < -streakLength)) {
                particles.remove(i);
            }
        }
        pendingParticles += particlesPerFrame * fps * elapsed / 1000F;
        while (pendingParticles >= 1) {
            pendingParticles--;
            particles.add(newParticle(width, height, dir));
        }
    }

    private Particle newParticle(int width, int height, float[] dir) {
        Particle p = new Particle();
        // Crosses the view in about the life time.
        p.speed = Math.max(width, height) / (float) Math.max(1, lifeTime) * (0.8F + 0.4F * random.nextFloat());
        if (fromTop) {
            // The entry span is widened by the sideways drift so the whole view is covered.
            float drift = dir[1] > 0 ? -dir[0] / dir[1] * height : 0;
            p.x = Math.min(0, drift) + random.nextFloat() * (width + Math.abs(drift));
            p.y = 0;
        } else {
            float drift = dir[0] < 0 ? dir[1] / dir[0] * width : 0;
            p.x = width;
            p.y = Math.min(0, drift) + random.nextFloat() * (height + Math.abs(drift));
        }
        return p;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float[] dir = direction();
        for (Particle p : particles) {
            long left = lifeTime - p.age;
            int alpha = left >= fadeOutTime ? 255 : (int) (255 * Math.max(0, left) / Math.max(1, fadeOutTime));
            paint.setAlpha(alpha);
            canvas.drawLine(p.x, p.y, p.x - dir[0] * streakLength, p.y - dir[1] * streakLength, paint);
        }
    }
}
