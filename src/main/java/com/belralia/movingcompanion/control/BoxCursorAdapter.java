package com.belralia.movingcompanion.control;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belralia.movingcompanion.activity.BoxDetailsActivity;
import com.belralia.movingcompanion.lite.R;
import com.belralia.movingcompanion.model.Box;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binds box rows from a cursor with columns box_photo, box_name, box_contents, box_custom_type,
 * box_location and box_unpacked. Decoded photos are kept in bitmapPool, keyed by the row's photo
 * view, so a recycled row can decode into the bitmap it showed before, which no other row shows.
 */
public class BoxCursorAdapter extends CursorAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Long> mSelectionIDs;
    private HashMap<View, Bitmap> bitmapPool;

    public BoxCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mSelectionIDs = new ArrayList<Long>();
        this.bitmapPool = new HashMap<View, Bitmap>();
    }

    /**
     * Rows are recycled, so every branch below sets image, visibility and background, so nothing
     * stays from the previous box.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        //get the objects to modify
        ImageView thumbnail = (ImageView) view.findViewById(R.id.boxListPhotoImageView);
        TextView titleText = (TextView) view.findViewById(R.id.boxListTitleTextView);
        TextView contentsText = (TextView) view.findViewById(R.id.boxListContentsTextView);
        TextView boxTypeText = (TextView) view.findViewById(R.id.boxListBoxTypeTextView);
        TextView locationText = (TextView) view.findViewById(R.id.boxListLocationTextView);

        //get the values from the cursor
        byte[] boxPhoto = cursor.getBlob(cursor.getColumnIndex("box_photo"));
        String boxTitle = cursor.getString(cursor.getColumnIndex("box_name"));

        //set the photo
        if (boxPhoto != null) {
            try {
                //the recycled row's photo view is the key of its previous bitmap
                Bitmap reuseBitmap;
                if (bitmapPool.containsKey(thumbnail)) {
                    // The entry is removed before decoding, so a failed decode leaves nothing
                    // pooled for this row.
                    reuseBitmap = bitmapPool.remove(thumbnail);
                } else {
                    reuseBitmap = null;
                }
                // Returns null when the bytes cannot be decoded into reuseBitmap, for example when
                // its size does not fit. The next branch then decodes into a new bitmap.
                Bitmap image = Utils.getBitMap(boxPhoto, reuseBitmap);
                if (image != null) {
                    //put image in the pool to reuse latter
                    bitmapPool.put(thumbnail, image);
                    thumbnail.setImageBitmap(image);
                } else {
                    //decode again without reusing a bitmap
                    image = Utils.getBitMap(boxPhoto);
                    if (image != null) {
                        //put image in the pool to reuse latter
                        bitmapPool.put(thumbnail, image);
                        thumbnail.setImageBitmap(image);
                    } else {
                        thumbnail.setImageResource(R.drawable.box_error);
                    }
                }
            } catch (Exception e) {
                thumbnail.setImageResource(R.drawable.box_error);
            }
        } else {
            //show and icon based on the custom type value
            switch (BoxDetailsActivity.findPackageType(cursor.getString(cursor.getColumnIndex("box_custom_type")), context)) {
                // Type codes from findPackageType. Any other code falls to the standard icon.
                case Box.TYPE_WARDROBE:
                    thumbnail.setImageResource(R.drawable.wardrobe_box);
                    break;
                case Box.TYPE_PRODUCT:
                    thumbnail.setImageResource(R.drawable.product_box);
                    break;
                case Box.TYPE_IRREGULAR:
                    thumbnail.setImageResource(R.drawable.irregular_box);
                    break;
                case Box.TYPE_NOT_PACKAGED:
                    thumbnail.setImageResource(R.drawable.not_packaged);
                    break;
                case Box.TYPE_SUITCASE:
                    thumbnail.setImageResource(R.drawable.suitcase);
                    break;
                default:
                    //use the default icon
                    thumbnail.setImageResource(R.drawable.standard_box);
                    break;
            }
        }
        //the image must be invalidated to show the change immediately
        thumbnail.invalidateDrawable(thumbnail.getDrawable());

        //put data on text views
        titleText.setText(boxTitle);

        //modify content text view
        String boxContents = cursor.getString(cursor.getColumnIndex("box_contents"));
        // Expects a non-null column value; null throws here. A blank or whitespace-only value
        // hides the view.
        if (boxContents.trim().equals("")) {
            contentsText.setVisibility(View.GONE);
        } else {
            contentsText.setVisibility(View.VISIBLE);
            contentsText.setText(boxContents);
        }

        //set the box type text view
        String boxCustomType = cursor.getString(cursor.getColumnIndex("box_custom_type"));
        if (boxCustomType.trim().equals("")) {
            boxTypeText.setVisibility(View.GONE);
        } else {
            boxTypeText.setVisibility(View.VISIBLE);
            boxTypeText.setText(context.getResources().getString(R.string.box_list_box_type_text, boxCustomType));
        }

        //modify location text view
        String boxLocation = cursor.getString(cursor.getColumnIndex("box_location"));
        if (boxLocation.trim().equals("")) {
            locationText.setVisibility(View.GONE);
        } else {
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(context.getResources().getString(R.string.box_list_location_text, boxLocation));
        }

        //paint the row green if unpacked
        if (cursor.getInt(cursor.getColumnIndex("box_unpacked")) == 1) {
            view.setBackgroundResource(R.drawable.list_item_selector_green);
        } else {
            view.setBackgroundResource(R.drawable.list_item_selector);
        }

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // attachToRoot is false because the list attaches the row itself; parent only supplies
        // layout params.
        return mInflater.inflate(R.layout.box_list_item, parent, false);
    }

    /**
     * Duplicates are allowed; the same id can be added twice.
     */
    public void addSelectionRecord(long position) {
        mSelectionIDs.add(position);
        this.notifyDataSetChanged();
    }

    public void removeSelectionRecord(long position) {
        // The long is boxed to Long, so this calls remove(Object) and drops the first equal id,
        // not the element at that index.
        mSelectionIDs.remove(position);
        this.notifyDataSetChanged();
    }

    public void clearSelectionRecord() {
        mSelectionIDs.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Returns the live list, so callers' changes affect the adapter without a refresh.
     */
    public ArrayList<Long> getSelectionIDs() {
        return mSelectionIDs;
    }

    /**
     * Replaces the list without calling notifyDataSetChanged.
     */
    public void setSelectionIDs(ArrayList<Long> mSelectionIDs) {
        this.mSelectionIDs = mSelectionIDs;

    }

}
