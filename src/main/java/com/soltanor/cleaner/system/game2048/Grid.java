/*
 * Two square Tile arrays of the same size that MainGame fills and MainView reads; the static
 * helpers work in place on either one.
 */
package com.soltanor.cleaner.system.game2048;

import java.util.Arrays;

/** The board, field[x][y], and the board before the last move, for one-step undo. */
public class Grid {

    public final Tile[][] field;
    public final Tile[][] undoField;

    Grid(int size) {
        field = new Tile[size][size];
        undoField = new Tile[size][size];
    }

    int size() {
        return field.length;
    }

    /**
     * Copies tile references column by column, so to must be at least as large as from in both
     * directions.
     */
    static void copy(Tile[][] from, Tile[][] to) {
        for (int x = 0; x < from.length; x++) {
            System.arraycopy(from[x], 0, to[x], 0, from[x].length);
        }
    }

    static void clear(Tile[][] cells) {
        for (Tile[] column : cells) {
            Arrays.fill(column, null);
        }
    }
}
