package com.soltanor.cleaner.system.game2048;

import java.util.ArrayList;

/** Short scale animations of tiles that just appeared or merged, by cell. */
public class AnimationGrid {

    static final long DURATION = 120;

    private static class Pop {
        final int x, y;
        final boolean merged;
        final long start;

        Pop(int x, int y, boolean merged, long start) {
            this.x = x;
            this.y = y;
            this.merged = merged;
            this.start = start;
        }
    }

    private final ArrayList<Pop> pops = new ArrayList<>();

    void add(int x, int y, boolean merged, long now) {
        pops.add(new Pop(x, y, merged, now));
    }

    public void cancelAnimations() {
        pops.clear();
    }

    /** Drops finished animations; true while one is still running. */
    boolean isAnimating(long now) {
        for (int i = pops.size() - 1; i >= 0; i--) {
            if (now - pops.get(i).start >= DURATION) {
                pops.remove(i);
            }
        }
        return !pops.isEmpty();
    }

    /** Scale of the tile on (x, y): a new tile grows from half size, a merged one shrinks back from 1.08. */
    float scale(int x, int y, long now) {
        for (Pop pop : pops) {
            if (pop.x == x && pop.y == y) {
                float t = Math.min(1F, Math.max(0F, (now - pop.start) / (float) DURATION));
                return pop.merged ? 1.08F - 0.08F * t : 0.5F + 0.5F * t;
            }
        }
        return 1F;
    }
}
