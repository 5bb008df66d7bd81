/*
 * Hosts the 2048 game view and keeps the game across pauses and recreation by saving it to the
 * default SharedPreferences. The MainView is added to the layout in onCreate. D-pad keys are
 * mapped to numeric move directions on mainView.game. saveState writes both grids, the scores, the
 * undo flag and the game states on pause and on instance save, and restoreState reads them back on
 * resume and, when the bundle is marked, on create. An ad is shown when the game calls showAds;
 * after it closes, the lose screen appears and a new AdManager replaces the used one.
 */
package com.soltanor.cleaner.system.Activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import com.soltanor.cleaner.system.Base.BaseToolbarActivity;
import com.soltanor.cleaner.system.alarm.AdManager;
import com.soltanor.cleaner.system.game2048.GameListener;
import com.soltanor.cleaner.system.game2048.MainView;
import com.soltanor.cleaner.system.game2048.Tile;
import com.soltanor.cleaner.system.optimizer.lite.R;

public class Game2048Activity extends BaseToolbarActivity implements AdManager.AdListener, GameListener {

    AdManager adManager;

    private MainView mainView;

    private void initAds() {
        adManager = new AdManager(this, this);
    }

    /**
     * Creates the manager on first use, so callbacks never see a null adManager.
     */
    private AdManager getAdManager() {
        if (adManager == null)
            initAds();
        return adManager;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final MainView view = new MainView(this);

        mainView = view;

        LinearLayout layout = (LinearLayout) findViewById(R.id.rootLL);

        initAds();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Copies the "save_state" preference into the view's flag; it defaults to false.
        mainView.saveStateEnabled = prefs.getBoolean("save_state", false);


        // Restores only when onSaveInstanceState marked the bundle, although onResume restores
        // again in any case.
        if ((savedInstanceState != null && savedInstanceState.getBoolean("hasState"))) {
            restoreState();
        }

        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        layout.addView(view);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_game2048;
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveState();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On a first launch no keys exist yet, so restoreState leaves every tile and value as the
        // new game set it.
        restoreState();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putBoolean("hasState", true);
        saveState();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Directions as mapped here: 0 is up, 1 right, 2 down and 3 left. MENU is consumed with no
        // action.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                mainView.game.move(2);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                mainView.game.move(0);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                mainView.game.move(3);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                mainView.game.move(1);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void showAds() {
        // Marking the manager completed lets ADLoaded show the ad once it has loaded.
        getAdManager().completed();
    }

    @Override
    public String getToolbarText() {
        return getString(R.string.header);
    }

    @Override
    public void ADIsClosed() {
        if (getAdManager().isCompleted) {
            mainView.game.loseScreen();
        }
        // A fresh AdManager replaces the used one after every close, so the next showAds starts
        // uncompleted.
        initAds();
    }

    @Override
    public void ADLoaded() {
        if (getAdManager().isCompleted) {
            getAdManager().showAdd();
        }
    }

    private void saveState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

        Tile[][] field = mainView.game.grid.field;
        Tile[][] undoField = mainView.game.grid.undoField;
        editor.putInt("width", field.length);
        editor.putInt("height", field.length);
        // Each cell is stored under "x y", for example "1 3", with 0 for an empty cell; the undo
        // grid uses the same keys prefixed with "undo", such as "undo1 3".
        for (int xx = 0; xx < field.length; xx++) {
            for (int yy = 0; yy < field[0].length; yy++) {
                if (field[xx][yy] != null) {
                    editor.putInt(xx + " " + yy, field[xx][yy].getValue());
                } else {
                    editor.putInt(xx + " " + yy, 0);
                }

                if (undoField[xx][yy] != null) {
                    editor.putInt("undo" + xx + " " + yy, undoField[xx][yy].getValue());
                } else {
                    editor.putInt("undo" + xx + " " + yy, 0);
                }
            }
        }
        editor.putLong("score", mainView.game.score);
        editor.putLong("high score temp", mainView.game.highScore);
        editor.putLong("undo score", mainView.game.undoScore);
        editor.putBoolean("can undo", mainView.game.canUndo);
        editor.putInt("game state", mainView.game.gameState);
        editor.putInt("undo game state", mainView.game.undoGameState);
        // commit writes synchronously, so the values are on disk before onPause returns.
        editor.commit();
    }

    private void restoreState() {
        // Running animations are cancelled before tiles are replaced.
        mainView.game.animationGrid.cancelAnimations();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        Tile[][] field = mainView.game.grid.field;
        Tile[][] undoField = mainView.game.grid.undoField;
        for (int xx = 0; xx < field.length; xx++) {
            for (int yy = 0; yy < field[0].length; yy++) {
                // A default of -1 means the key is missing and the cell is left as it is; 0
                // empties the cell and a positive value becomes a new Tile.
                int value = settings.getInt(xx + " " + yy, -1);
                if (value > 0) {
                    field[xx][yy] = new Tile(xx, yy, value);
                } else if (value == 0) {
                    field[xx][yy] = null;
                }

                int undoValue = settings.getInt("undo" + xx + " " + yy, -1);
                if (undoValue > 0) {
                    undoField[xx][yy] = new Tile(xx, yy, undoValue);
                } else if (undoValue == 0) {
                    undoField[xx][yy] = null;
                }
            }
        }

        // Each read defaults to the current value, so a missing key keeps the in-memory state.
        mainView.game.score = settings.getLong("score", mainView.game.score);
        mainView.game.highScore = settings.getLong("high score temp", mainView.game.highScore);
        mainView.game.undoScore = settings.getLong("undo score", mainView.game.undoScore);
        mainView.game.canUndo = settings.getBoolean("can undo", mainView.game.canUndo);
        mainView.game.gameState = settings.getInt("game state", mainView.game.gameState);
        mainView.game.undoGameState = settings.getInt("undo game state", mainView.game.undoGameState);
    }

}
