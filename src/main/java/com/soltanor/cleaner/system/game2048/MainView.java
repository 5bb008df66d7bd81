/*
 * A custom View that owns a MainGame and turns touches into calls on it. onSizeChanged lays out
 * four header boxes and the board from the width alone. onDraw paints the header, cells and tiles
 * with one shared Paint, scales tiles by animationGrid and redraws itself until no animation is
 * left. onTouchEvent tells swipes from taps by distance. All game state lives in game; the view
 * keeps only layout rects and the touch-down point.
 */
package com.soltanor.cleaner.system.game2048;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.soltanor.cleaner.system.optimizer.lite.R;

/**
 * The 2048 board built in code: score, best score, New game and Undo on top, the board below.
 * Swipes move the tiles, taps on New game and Undo act. Everything is drawn from the public
 * fields of game on every draw, so a host that overwrites them sees them on the next frame.
 */
public class MainView extends View {

    private static final int BACKGROUND = Color.rgb(250, 248, 239);
    private static final int BOARD = Color.rgb(187, 173, 160);
    private static final int EMPTY_CELL = Color.rgb(205, 193, 180);
    private static final int BUTTON = Color.rgb(143, 122, 102);
    private static final int DARK_TEXT = Color.rgb(119, 110, 101);
    private static final int LIGHT_TEXT = Color.rgb(249, 246, 242);
    private static final int[] TILE_COLORS = {
            Color.rgb(238, 228, 218), Color.rgb(237, 224, 200), Color.rgb(242, 177, 121),
            Color.rgb(245, 149, 99), Color.rgb(246, 124, 95), Color.rgb(246, 94, 59),
            Color.rgb(237, 207, 114), Color.rgb(237, 204, 97), Color.rgb(237, 200, 80),
            Color.rgb(237, 197, 63), Color.rgb(237, 194, 46)};
    private static final int HIGH_TILE = Color.rgb(60, 58, 50);

    /** Set by the host from its settings; the host itself saves and restores the game. */
    public boolean saveStateEnabled;
    public MainGame game;

    /**
     * Shared by every draw helper; each sets colour and text size before it draws.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF scoreRect = new RectF();
    private final RectF bestRect = new RectF();
    private final RectF newGameRect = new RectF();
    private final RectF undoRect = new RectF();
    private final RectF boardRect = new RectF();
    /**
     * Reused for every cell, so a draw creates no rects; it is set and inset once per cell.
     */
    private final RectF cellRect = new RectF();
    private final int swipeDistance;
    private float downX;
    private float downY;

    public MainView(Context context) {
        super(context);
        paint.setTextAlign(Paint.Align.CENTER);
        // Twice the system touch slop; shorter movements count as taps.
        swipeDistance = ViewConfiguration.get(context).getScaledTouchSlop() * 2;
        game = new MainGame(this);
        // A new game starts at once; a host that restores state overwrites the fields afterwards.
        game.newGame();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Always square, whatever height is offered; the header plus the board fill 0.975 of the
        // width.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Example, w 1000 (so h 1000): pad 25, the header ends at 160, each box is (1000 - 125) /
        // 4 = 218.75 wide with lefts at 25, 268.75, 512.5 and 756.25; the board side is 1000 - 160
        // - 50 = 790, centred at left 105 and top 185.
        float pad = w * 0.025F;
        float headerBottom = w * 0.16F;
        float boxWidth = (w - 5 * pad) / 4;
        RectF[] boxes = {scoreRect, bestRect, newGameRect, undoRect};
        for (int i = 0; i < boxes.length; i++) {
            float left = pad + i * (boxWidth + pad);
            boxes[i].set(left, pad, left + boxWidth, headerBottom);
        }
        // Taking the smaller side keeps the board inside a view that is laid out shorter than it
        // is wide.
        float side = Math.min(w, h) - headerBottom - 2 * pad;
        float left = (w - side) / 2;
        boardRect.set(left, headerBottom + pad, left + side, headerBottom + pad + side);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The host restores the game in onResume without asking for a redraw.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        // Asked before drawing, which also drops finished pops from animationGrid.
        boolean animating = game.animationGrid.isAnimating(now);
        canvas.drawColor(BACKGROUND);

        float radius = getWidth() * 0.015F;
        drawBox(canvas, scoreRect, BOARD, getContext().getString(R.string.game2048_score), String.valueOf(game.score), radius);
        drawBox(canvas, bestRect, BOARD, getContext().getString(R.string.game2048_best), String.valueOf(game.highScore), radius);
        drawButton(canvas, newGameRect, BUTTON, getContext().getString(R.string.game2048_new_game), radius);
        // Undo takes the empty-cell colour while there is nothing to undo.
        drawButton(canvas, undoRect, game.canUndo ? BUTTON : EMPTY_CELL, getContext().getString(R.string.game2048_undo), radius);

        paint.setColor(BOARD);
        canvas.drawRoundRect(boardRect, radius, radius, paint);
        Tile[][] field = game.grid.field;
        int size = field.length;
        // With the 790 board: gap 23.7, cell (790 - 5 * 23.7) / 4 = 167.875.
        float gap = boardRect.width() * 0.03F;
        float cell = (boardRect.width() - gap * (size + 1)) / size;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                float left = boardRect.left + gap + x * (cell + gap);
                float top = boardRect.top + gap + y * (cell + gap);
                cellRect.set(left, top, left + cell, top + cell);
                paint.setColor(EMPTY_CELL);
                canvas.drawRoundRect(cellRect, radius, radius, paint);
                if (field[x][y] != null) {
                    // A scale below 1 shrinks the tile inside its cell; a merged tile's 1.08 gives
                    // a negative inset, growing it 4 percent of the cell past each edge.
                    float inset = cell * (1 - game.animationGrid.scale(x, y, now)) / 2;
                    cellRect.inset(inset, inset);
                    drawTile(canvas, cellRect, field[x][y].getValue(), radius);
                }
            }
        }

        // The endless state draws no overlay.
        if (game.gameState == MainGame.GAME_LOST) {
            drawOverlay(canvas, Color.argb(190, 238, 228, 218), DARK_TEXT, getContext().getString(R.string.game2048_game_over), radius);
        } else if (game.gameState == MainGame.GAME_WIN) {
            drawOverlay(canvas, Color.argb(110, 237, 194, 46), DARK_TEXT, getContext().getString(R.string.game2048_you_win), radius);
        }

        // Each frame asks for the next until every pop has finished.
        if (animating) {
            invalidate();
        }
    }

    private void drawBox(Canvas canvas, RectF rect, int color, String label, String value, float radius) {
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(LIGHT_TEXT);
        paint.setTextSize(rect.height() * 0.22F);
        canvas.drawText(label, rect.centerX(), rect.top + rect.height() * 0.35F, paint);
        paint.setTextSize(fitText(value, rect.width() * 0.9F, rect.height() * 0.38F));
        canvas.drawText(value, rect.centerX(), rect.top + rect.height() * 0.82F, paint);
    }

    private void drawButton(Canvas canvas, RectF rect, int color, String text, float radius) {
        paint.setColor(color);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setColor(LIGHT_TEXT);
        paint.setTextSize(fitText(text, rect.width() * 0.9F, rect.height() * 0.28F));
        drawCentered(canvas, text, rect);
    }

    private void drawTile(Canvas canvas, RectF rect, int value, float radius) {
        // 2 gives index 0 and 2048 gives 10, the last colour; larger powers, whose index runs past
        // the table, use HIGH_TILE.
        int index = Integer.numberOfTrailingZeros(value) - 1;
        paint.setColor(index >= 0 && index < TILE_COLORS.length ? TILE_COLORS[index] : HIGH_TILE);
        canvas.drawRoundRect(rect, radius, radius, paint);
        // 2 and 4 sit on the two lightest colours, so they get dark text.
        paint.setColor(value <= 4 ? DARK_TEXT : LIGHT_TEXT);
        String text = String.valueOf(value);
        paint.setTextSize(fitText(text, rect.width() * 0.85F, rect.height() * 0.5F));
        drawCentered(canvas, text, rect);
    }

    private void drawOverlay(Canvas canvas, int color, int textColor, String text, float radius) {
        paint.setColor(color);
        canvas.drawRoundRect(boardRect, radius, radius, paint);
        paint.setColor(textColor);
        paint.setTextSize(fitText(text, boardRect.width() * 0.8F, boardRect.height() * 0.12F));
        drawCentered(canvas, text, boardRect);
    }

    /** The given text size, made smaller when the text would be wider than maxWidth. */
    private float fitText(String text, float maxWidth, float textSize) {
        paint.setTextSize(textSize);
        float width = paint.measureText(text);
        // Scales the size by the width ratio: text 200 px wide at size 40 with a 100 px limit gets
        // 20. The paint is left at textSize; callers apply the returned size.
        return width > maxWidth ? textSize * maxWidth / width : textSize;
    }

    private void drawCentered(Canvas canvas, String text, RectF rect) {
        // Ascent is negative and descent positive, so shifting the baseline by minus half their
        // sum puts the middle of the text's height on the rect's centre.
        canvas.drawText(text, rect.centerX(), rect.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // The larger axis wins, and equal movement counts as vertical; positive x is right
                // and positive y is down, matching direction codes 1 and 2.
                if (Math.max(Math.abs(dx), Math.abs(dy)) >= swipeDistance) {
                    if (Math.abs(dx) > Math.abs(dy)) {
                        game.move(dx > 0 ? 1 : 3);
                    } else {
                        game.move(dy > 0 ? 2 : 0);
                    }
                } else if (newGameRect.contains(event.getX(), event.getY())) {
                    game.newGame();
                } else if (undoRect.contains(event.getX(), event.getY())) {
                    game.revertUndoState();
                }
                return true;
        }
        // Returning true for every action keeps the remaining events of the gesture coming to this
        // view.
        return true;
    }
}
