package com.soltanor.cleaner.system.game2048;

/** A numbered tile on cell (x, y); an empty cell is null. */
public class Tile {

    final int x;
    final int y;
    private final int value;

    public Tile(int x, int y, int value) {
        this.x = x;
        this.y = y;
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
