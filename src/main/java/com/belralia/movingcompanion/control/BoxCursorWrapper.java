/*
 * Wraps a cursor and hands position and count straight to it, so it behaves exactly like the
 * cursor it wraps.
 */
package com.belralia.movingcompanion.control;

import android.database.Cursor;
import android.database.CursorWrapper;

public class BoxCursorWrapper extends CursorWrapper {

    public BoxCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getPosition() {
        return super.getPosition();
    }

    @Override
    public int getCount() {
        return super.getCount();
    }
}
