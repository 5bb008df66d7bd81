/*
 * Checks the 2048 game's move rules on boards set up by hand. Each tile merges at most once per
 * move, and the score rises by each merged value. A move that changes nothing adds no tile and
 * leaves the score and the undo flag alone. The game is taken from a MainView built on the test
 * application.
 */
package com.soltanor.cleaner.system.game2048;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainGameTest {
    private final MainGame game = new MainView(RuntimeEnvironment.getApplication()).game;

    /** Puts the top row (x = 0..3) on an otherwise empty board. */
    private void topRow(int... values) {
        Grid.clear(game.grid.field);
        for (int x = 0; x < 4; x++) {
            // The field is indexed [x][y], and 0 here stands for an empty cell.
            game.grid.field[x][0] = values[x] == 0 ? null : new Tile(x, 0, values[x]);
        }
    }

    private int[] topRow() {
        int[] row = new int[4];
        for (int x = 0; x < 4; x++) {
            row[x] = game.grid.field[x][0] == null ? 0 : game.grid.field[x][0].getValue();
        }
        return row;
    }

    /** Tiles on the board, the one a move adds included. */
    private int tileCount() {
        int count = 0;
        for (Tile[] column : game.grid.field) {
            for (Tile tile : column) {
                count += tile == null ? 0 : 1;
            }
        }
        return count;
    }

    @Test
    public void eachTileMergesOncePerMoveAndScoresTheMergedValue() {
        topRow(2, 2, 2, 2);
        game.score = 0;
        // Direction 3 slides the row toward x = 0. [2,2,2,2] becomes [4,4,_,_] with score 4+4 = 8;
        // the two tiles plus the one the move adds make 3.
        game.move(3);
        assertEquals(4, topRow()[0]);
        assertEquals(4, topRow()[1]);
        assertEquals(8, game.score);
        assertEquals(3, tileCount());

        // [2,2,4,0] becomes [4,4,..], and the new 4 does not merge again in the same move, so the
        // score is only 4.
        topRow(2, 2, 4, 0);
        game.score = 0;
        game.move(3);
        assertEquals(4, topRow()[0]);
        assertEquals(4, topRow()[1]);
        assertEquals(4, game.score);
        assertEquals(3, tileCount());
    }

    @Test
    public void moveThatChangesNothingAddsNoTileAndKeepsUndo() {
        topRow(2, 4, 0, 0);
        game.score = 6;
        game.canUndo = false;
        game.move(3);
        // Neither direction 3 nor direction 0 moves [2,4,0,0], so the board, the score of 6 and
        // the false undo flag all stay as they were.
        game.move(0);
        assertArrayEquals(new int[]{2, 4, 0, 0}, topRow());
        assertEquals(2, tileCount());
        assertEquals(6, game.score);
        assertFalse(game.canUndo);
    }
}
