package com.belralia.movingcompanion.lite;

import com.belralia.movingcompanion.activity.MoveViewActivity;

/** Lets the other packages' tests reach a move through the moves tests' own steps. */
public final class MovesTestAccess {

    private MovesTestAccess() {
    }

    public static MainActivity startMain() {
        return MovesTest.startMain();
    }

    public static void createMove(MainActivity main, String name, String description, String from) {
        MovesTest.createMove(main, name, description, from);
    }

    public static MoveViewActivity openMove(MainActivity main) {
        return MovesTest.openMove(main);
    }
}
