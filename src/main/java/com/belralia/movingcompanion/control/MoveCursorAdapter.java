/*
 * Fills each row of a list of moves from a cursor with columns _id, move_name and move_date. For
 * every bound row, bindView asks the shared MoveDatabaseOpenHelper for that move's box counts,
 * total volume and total value. It then writes a box-count summary and, in the second text view,
 * either the totals or the formatted move date. The selection methods keep a list of IDs and call
 * notifyDataSetChanged after each change so the list redraws.
 */
package com.belralia.movingcompanion.control;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.belralia.movingcompanion.lite.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MoveCursorAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    /**
     * Selection IDs changed by the methods below; setSelectionIDs stores the given list itself in
     * place of the current one.
     */
    private ArrayList<Long> mSelectionIDs;
    private HashMap<String, Bitmap> bitmapPool;

    public MoveCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSelectionIDs = new ArrayList<Long>();
        this.bitmapPool = new HashMap<String, Bitmap>();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //get the objects to modify
        TextView moveNameTs = (TextView) view.findViewById(R.id.moveListTitleTextView);
        TextView dateTs = (TextView) view.findViewById(R.id.moveListDateTextView);
        TextView infoTs = (TextView) view.findViewById(R.id.moveListInfoTextView);

        String moveName = cursor.getString(cursor.getColumnIndex("move_name"));
        moveNameTs.setText(moveName);

        //update the move information
        MoveDatabaseOpenHelper dbHelper = MoveDatabaseOpenHelper.getInstance(context);
        // Queried on every bind, so each shown row costs one metadata lookup for its _id.
        MoveDatabaseOpenHelper.MoveMetaData data = dbHelper.getMoveMetaData(cursor.getLong(cursor.getColumnIndex("_id")));
        int moveBoxesUnpacked = data.numUnpacked;
        int moveBoxesNumber = data.numBoxes;
        float totalVolume = data.totalVolume;
        float totalValue = data.totalValue;

        // Four cases: one box with one unpacked; one box otherwise; any other count with none
        // unpacked, 0 boxes included, showing only the count; and the rest showing both numbers,
        // e.g. 5 boxes with 2 unpacked.
        if (moveBoxesNumber == 1) {
            if (moveBoxesUnpacked == 1) {
                infoTs.setText(R.string.move_info_detail_label_1_box_1_unpk);
            } else {
                infoTs.setText(R.string.move_info_detail_label_1_box_0_unpk);
            }
        } else {
            if (moveBoxesUnpacked == 0) {
                infoTs.setText(context.getString(R.string.move_info_detail_label_short, moveBoxesNumber));
            } else {
                infoTs.setText(context.getString(R.string.move_info_detail_label, moveBoxesNumber, moveBoxesUnpacked));
            }
        }

        //write the volume and value, or the date when neither is set
        if (totalValue > 0 || totalVolume > 0) {
            // Symbols and the currency side come from default shared preferences, with string
            // resources as fallbacks; a true currency_symbol_position picks the templates that put
            // the currency after the number.
            String CURRENCY_SYMBOL = PreferenceManager.getDefaultSharedPreferences(context).getString("currency_symbol", context.getString(R.string.dollar));
            String VOLUME_SYMBOL = PreferenceManager.getDefaultSharedPreferences(context).getString("volume_symbol", context.getString(R.string.cubic_meter));
            boolean CURRENCY_SYMBOL_POSITION = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("currency_symbol_position", false);

            // With both totals positive, one message shows both: volume 2.0 shows as "2" and value
            // 150.5 as "150.50" through the Utils formatters.
            if (totalValue > 0 && totalVolume > 0)
                dateTs.setText(context.getString(CURRENCY_SYMBOL_POSITION ? R.string.volume_value_message_currency_on_right : R.string.volume_value_message, Utils.formatVolumeNumber(totalVolume), VOLUME_SYMBOL, CURRENCY_SYMBOL, Utils.formatValueNumber(totalValue)));
            else if (totalVolume > 0) {
                //only volume
                dateTs.setText(context.getString(R.string.volume_message, Utils.formatVolumeNumber(totalVolume), VOLUME_SYMBOL));
            } else {
                //only value
                dateTs.setText(context.getString(CURRENCY_SYMBOL_POSITION ? R.string.value_message_currency_on_right : R.string.value_message, CURRENCY_SYMBOL, Utils.formatValueNumber(totalValue)));
            }
        } else {
            String moveDate = cursor.getString(cursor.getColumnIndex("move_date"));

            if (moveDate == null || moveDate.isEmpty()) {
                dateTs.setText("");
            } else {
                // Characters 0-3 are the year, 5-6 the month and 8-9 the day, so the stored text
                // must follow a YYYY-MM-DD layout of at least ten characters.
                String year = moveDate.substring(0, 4);
                String month = moveDate.substring(5, 7);
                String day = moveDate.substring(8, 10);
                dateTs.setText(Utils.formatDate(context, Integer.parseInt(year), Integer.parseInt(month), Integer.parseInt(day)));
            }
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return mInflater.inflate(R.layout.move_list_item, parent, false);
    }

    public void addSelectionRecord(long position) {
        mSelectionIDs.add(position);
        this.notifyDataSetChanged();
    }

    public void removeSelectionRecord(long position) {
        // With a long argument this resolves to ArrayList.remove(Object) on the boxed value, so it
        // removes the first equal ID, not the element at an index.
        mSelectionIDs.remove(position);
        this.notifyDataSetChanged();
    }

    public void clearSelectionRecord() {
        mSelectionIDs.clear();
        this.notifyDataSetChanged();
    }

    public ArrayList<Long> getSelectionIDs() {
        return mSelectionIDs;
    }

    public void setSelectionIDs(ArrayList<Long> mSelectionIDs) {
        this.mSelectionIDs = mSelectionIDs;

    }

}
