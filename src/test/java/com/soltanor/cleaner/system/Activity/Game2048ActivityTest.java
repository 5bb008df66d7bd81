/*
 * Tests the 2048 screen under Robolectric by seeding a saved game in the default shared
 * preferences, opening the activity so it restores that game, then playing with D-pad keys and
 * touches on MainView. The board, score, best score and state are read straight from MainGame.
 * saved must run before the activity is built, since the game is restored during setup. rows turns
 * the game's column-major field into row arrays so boards can be written as they look on screen.
 */
package com.soltanor.cleaner.system.Activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.soltanor.cleaner.system.game2048.MainGame;
import com.soltanor.cleaner.system.game2048.MainView;
import com.soltanor.cleaner.system.game2048.Tile;
import com.soltanor.cleaner.system.optimizer.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Game2048ActivityTest {

    /** Saves a game as the activity does, rows[y][x] (0 for an empty cell), for it to restore. */
    private static void saved(int[][] rows, long score, long best) {
        // Uses the same default preferences the activity reads from, so the values here become the
        // restored game.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 4; x++) {
                // A cell's key is "x y", so the third cell of the top row is stored as "2 0". Each
                // undo cell is set to 0 and "can undo" to false, so no earlier move can be undone.
                editor.putInt(x + " " + y, rows[y][x]).putInt("undo" + x + " " + y, 0);
            }
        }
        editor.putLong("score", score).putLong("high score temp", best).putBoolean("can undo", false).commit();
    }

    private static MainView open(ActivityController<Game2048Activity> controller) {
        ViewGroup root = controller.setup().get().findViewById(R.id.rootLL);
        // The game view is expected to be the last child added to rootLL.
        return (MainView) root.getChildAt(root.getChildCount() - 1);
    }

    private static int[][] rows(MainGame game) {
        int[][] rows = new int[4][4];
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // field is indexed [x][y], so it is transposed into rows[y][x]; an empty cell is
                // null and becomes 0.
                Tile tile = game.grid.field[x][y];
                rows[y][x] = tile == null ? 0 : tile.getValue();
            }
        }
        return rows;
    }

    private static int tiles(MainGame game) {
        int count = 0;
        for (int[] row : rows(game)) {
            for (int value : row) {
                count += value == 0 ? 0 : 1;
            }
        }
        return count;
    }

    /** A finger from (x0, y0) to (x1, y1) on the view, as fractions of its width. */
    private static void touch(MainView view, float x0, float y0, float x1, float y1) {
        // Both coordinates are scaled by the view's width, so y is measured in widths, not in
        // heights.
        float w = view.getWidth();
        long now = SystemClock.uptimeMillis();
        // A down followed 50 ms later by an up, with no move events in between; equal start and
        // end points act as a tap, different ones as a swipe.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x0 * w, y0 * w, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x1 * w, y1 * w, 0));
    }

    @Test
    public void playsMergesUndoesKeepsStateAndStartsOver() {
        // Top row 2, 2, 4, empty, with score 0 and best 10.
        saved(new int[][]{{2, 2, 4, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, 0, 10);
        ActivityController<Game2048Activity> controller = Robolectric.buildActivity(Game2048Activity.class);
        MainView view = open(controller);
        MainGame game = view.game;
        assertArrayEquals(new int[]{2, 2, 4, 0}, rows(game)[0]);

        // D-pad left: 2+2 merge, the 4 slides next to it, a new tile comes.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(4, rows(game)[0][0]);
        assertEquals(4, rows(game)[0][1]);
        assertEquals(3, tiles(game));
        assertEquals(4, game.score);

        // Undo (top right box) puts the board and the score back.
        touch(view, 0.86F, 0.09F, 0.86F, 0.09F);
        assertArrayEquals(new int[][]{{2, 2, 4, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}}, rows(game));
        assertEquals(0, game.score);

        // Swipe right.
        touch(view, 0.2F, 0.6F, 0.8F, 0.6F);
        assertEquals(4, rows(game)[0][2]);
        assertEquals(4, rows(game)[0][3]);
        assertEquals(4, game.score);

        // Leaving and coming back (a new activity) shows the same game.
        int[][] board = rows(game);
        controller.pause().stop().destroy();
        ActivityController<Game2048Activity> again = Robolectric.buildActivity(Game2048Activity.class);
        view = open(again);
        game = view.game;
        assertArrayEquals(board, rows(game));
        assertEquals(4, game.score);

        // New game (third box): a fresh board of two tiles; the best score stays.
        touch(view, 0.62F, 0.09F, 0.62F, 0.09F);
        assertEquals(2, tiles(game));
        assertEquals(0, game.score);
        assertEquals(10, game.highScore);
    }

    @Test
    public void noMoveLeftGoesThroughAdStepToLoseScreen() {
        // Left moves 8, 16 and 32 one cell; the new 2 or 4 in the corner then leaves no move.
        saved(new int[][]{{0, 8, 16, 32}, {64, 128, 256, 512}, {128, 256, 512, 64}, {64, 128, 256, 512}}, 0, 0);
        ActivityController<Game2048Activity> controller = Robolectric.buildActivity(Game2048Activity.class);
        MainGame game = open(controller).game;

        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(MainGame.GAME_LOST, game.gameState);
        int[][] board = rows(game);
        // Once the game is lost, a further move must leave the board as it is.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertArrayEquals(board, rows(game));
    }
}
