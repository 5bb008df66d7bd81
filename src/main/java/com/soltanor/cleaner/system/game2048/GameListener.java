package com.soltanor.cleaner.system.game2048;

/** Implemented by the host (the view's Context); told when no move is left. */
public interface GameListener {
    void showAds();
}
