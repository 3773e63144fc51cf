/*
 * Stand-in for the SQLiteCursorLoader of the CWAC LoaderEx library, which no registry here serves:
 * a small working replacement with only the members the app calls. It loads the result of one SQL
 * query from a SQLiteOpenHelper's database off the main thread, and its insert, update and delete
 * write through that database and then load again, so the list that holds the loader refreshes.
 */
package com.commonsware.cwac.loaderex;

import android.content.AsyncTaskLoader;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

    private final SQLiteOpenHelper helper;
    private final String sql;
    private final String[] args;
    private Cursor lastCursor;

    public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String sql, String[] args) {
        super(context);
        this.helper = helper;
        this.sql = sql;
        this.args = args;
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = helper.getWritableDatabase().rawQuery(sql, args);
        // Fills the cursor window here, off the main thread.
        cursor.getCount();
        return cursor;
    }

    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            if (cursor != null)
                cursor.close();
            return;
        }
        Cursor old = lastCursor;
        lastCursor = cursor;
        if (isStarted())
            super.deliverResult(cursor);
        if (old != null && old != cursor && !old.isClosed())
            old.close();
    }

    @Override
    protected void onStartLoading() {
        if (lastCursor != null)
            deliverResult(lastCursor);
        if (takeContentChanged() || lastCursor == null)
            forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        if (lastCursor != null && !lastCursor.isClosed())
            lastCursor.close();
        lastCursor = null;
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        long id = helper.getWritableDatabase().insert(table, nullColumnHack, values);
        onContentChanged();
        return id;
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        int rows = helper.getWritableDatabase().update(table, values, whereClause, whereArgs);
        onContentChanged();
        return rows;
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        int rows = helper.getWritableDatabase().delete(table, whereClause, whereArgs);
        onContentChanged();
        return rows;
    }
}
