/*
 * Runs the game rules over a Grid. newGame seeds two tiles; move slides and merges, saves the
 * prior board for undo and adds a tile; revertUndoState restores that one saved step. Each of
 * these cancels running pops, queues new ones in animationGrid and invalidates the view, which
 * reads the fields back on its next draw. Losing takes two steps: move only detects that no move
 * is left, and the lost state is set later by loseScreen.
 */
package com.soltanor.cleaner.system.game2048;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Random;

/**
 * Classic 2048 on a 4 by 4 board. The host saves and restores the public fields; the view
 * draws them. When a move leaves no move, the host (the view's Context, a GameListener) is told
 * through showAds() and later calls loseScreen().
 */
public class MainGame {

    public static final int GAME_LOST = -1;
    public static final int GAME_NORMAL = 0;
    public static final int GAME_WIN = 1;
    /** Won and playing on. */
    public static final int GAME_ENDLESS = 2;

    static final int SIZE = 4;
    static final int WINNING_VALUE = 2048;

    // Direction codes of move(): 0 up, 1 right, 2 down, 3 left.
    private static final int[] DX = {0, 1, 0, -1};
    /**
     * Negative dy is up because y counts rows downward, as the view draws them.
     */
    private static final int[] DY = {-1, 0, 1, 0};

    public Grid grid = new Grid(SIZE);
    public AnimationGrid animationGrid = new AnimationGrid();
    public long score;
    public long highScore;
    public long undoScore;
    public boolean canUndo;
    public int gameState = GAME_NORMAL;
    public int undoGameState = GAME_NORMAL;

    private final MainView view;
    private final Random random = new Random();

    MainGame(MainView view) {
        this.view = view;
    }

    /** Clears the board and score and places two tiles; the best score is kept. */
    public void newGame() {
        animationGrid.cancelAnimations();
        Grid.clear(grid.field);
        Grid.clear(grid.undoField);
        score = 0;
        undoScore = 0;
        canUndo = false;
        gameState = GAME_NORMAL;
        undoGameState = GAME_NORMAL;
        addRandomTile();
        addRandomTile();
        view.invalidate();
    }

    /** Slides every tile towards the direction (0 up, 1 right, 2 down, 3 left); each tile merges at most once. */
    public void move(int direction) {
        // Moves are refused only once lost; a won game keeps playing and turns endless on its next
        // move.
        if (gameState == GAME_LOST) {
            return;
        }
        animationGrid.cancelAnimations();
        Tile[][] field = grid.field;
        // A fresh snapshot, so the undo copy is overwritten only if the move changes something.
        Tile[][] before = new Tile[SIZE][SIZE];
        Grid.copy(field, before);
        long scoreBefore = score;
        int dx = DX[direction];
        int dy = DY[direction];
        boolean[][] merged = new boolean[SIZE][SIZE];
        boolean moved = false;
        boolean won = false;
        long now = SystemClock.uptimeMillis();

        // Cells nearest the target edge go first.
        for (int i = 0; i < SIZE; i++) {
            // For a swipe right (dx 1), x runs 3, 2, 1, 0; for up or left it runs 0 to 3.
            int x = dx == 1 ? SIZE - 1 - i : i;
            for (int j = 0; j < SIZE; j++) {
                int y = dy == 1 ? SIZE - 1 - j : j;
                Tile tile = field[x][y];
                if (tile == null) {
                    continue;
                }
                int cx = x;
                int cy = y;
                // Slides through empty cells; cx, cy end on the last free cell, or stay on the
                // tile's own cell.
                while (inside(cx + dx, cy + dy) && field[cx + dx][cy + dy] == null) {
                    cx += dx;
                    cy += dy;
                }
                int nx = cx + dx;
                int ny = cy + dy;
                // The cell past the slide always holds a tile when it is inside the board.
                // Example, a row 4, 2, 2, empty swiped right: the first 2 slides to the end, the
                // second merges into it as 4 (score +4), and the old 4 slides next to it but stays
                // apart because that cell is marked merged, giving empty, empty, 4, 4.
                if (inside(nx, ny) && !merged[nx][ny] && field[nx][ny].getValue() == tile.getValue()) {
                    int value = tile.getValue() * 2;
                    field[nx][ny] = new Tile(nx, ny, value);
                    field[x][y] = null;
                    merged[nx][ny] = true;
                    score += value;
                    // Only a tile of exactly WINNING_VALUE counts as a win.
                    won |= value == WINNING_VALUE;
                    animationGrid.add(nx, ny, true, now);
                    moved = true;
                } else if (cx != x || cy != y) {
                    field[cx][cy] = new Tile(cx, cy, tile.getValue());
                    field[x][y] = null;
                    moved = true;
                }
            }
        }

        if (!moved) {
            return;
        }
        // Undo data is saved only after a real change, so a blocked swipe keeps the earlier undo
        // step.
        Grid.copy(before, grid.undoField);
        undoScore = scoreBefore;
        undoGameState = gameState;
        canUndo = true;
        // WIN lasts one move, so the win overlay shows until the player moves again.
        if (gameState == GAME_WIN) {
            gameState = GAME_ENDLESS;
        } else if (won && gameState == GAME_NORMAL) {
            gameState = GAME_WIN;
        }
        if (score > highScore) {
            highScore = score;
        }
        addRandomTile();
        view.invalidate();
        // Checked after the new tile lands; the game stays playable until the host calls
        // loseScreen.
        if (!movesAvailable()) {
            Context context = view.getContext();
            if (context instanceof GameListener) {
                ((GameListener) context).showAds();
            }
        }
    }

    /** Puts back the board, score and state from before the last move. */
    public void revertUndoState() {
        if (!canUndo) {
            return;
        }
        animationGrid.cancelAnimations();
        Grid.copy(grid.undoField, grid.field);
        score = undoScore;
        gameState = undoGameState;
        // Only one step is kept, so a second undo does nothing until another move.
        canUndo = false;
        view.invalidate();
    }

    /** Enters the lost state; the view shows the game-over screen. */
    public void loseScreen() {
        gameState = GAME_LOST;
        view.invalidate();
    }

    private boolean inside(int x, int y) {
        return x >= 0 && x < SIZE && y >= 0 && y < SIZE;
    }

    private void addRandomTile() {
        ArrayList<int[]> empty = new ArrayList<>();
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (grid.field[x][y] == null) {
                    empty.add(new int[]{x, y});
                }
            }
        }
        if (empty.isEmpty()) {
            return;
        }
        int[] cell = empty.get(random.nextInt(empty.size()));
        // Nine times in ten the new tile is a 2, otherwise a 4.
        grid.field[cell[0]][cell[1]] = new Tile(cell[0], cell[1], random.nextInt(10) < 9 ? 2 : 4);
        animationGrid.add(cell[0], cell[1], false, SystemClock.uptimeMillis());
    }

    private boolean movesAvailable() {
        Tile[][] field = grid.field;
        for (int x = 0; x < SIZE; x++) {
            for (int y = 0; y < SIZE; y++) {
                if (field[x][y] == null) {
                    return true;
                }
                int value = field[x][y].getValue();
                // Checking only the right and lower neighbours still covers every adjacent pair,
                // since each pair is seen from its left or upper cell.
                if ((x + 1 < SIZE && field[x + 1][y] != null && field[x + 1][y].getValue() == value)
                        || (y + 1 < SIZE && field[x][y + 1] != null && field[x][y + 1].getValue() == value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
