/*
 * Static helpers: turning bitmaps into JPEG bytes and back, showing or hiding the soft keyboard,
 * converting between boxed lists and arrays, joining arrays, dismissing dialogs, formatting dates
 * and numbers for display, and locking screen rotation. None of them keeps state between calls.
 */
package com.belralia.movingcompanion.control;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

public class Utils {

    public static byte[] getByteArray(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Compresses to JPEG at quality 60, so a round trip through getBitMap loses detail and any
        // transparency.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream);
        byte[] data = outputStream.toByteArray();
        return data;
    }

    public static Bitmap getBitMap(byte[] byteArray, Bitmap reuseBitmap) {
        // Null or empty input returns null, the same result as data that fails to decode.
        if (byteArray == null || byteArray.length == 0) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding into reuseBitmap needs inMutable; when that bitmap cannot hold the new image
        // the decoder throws, the catch returns null, and BoxCursorAdapter then decodes again
        // without reuse.
        options.inBitmap = reuseBitmap;
        options.inSampleSize = 1;
        options.inMutable = true;
        Bitmap thumbnail = null;
        try {
            thumbnail = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, options);
        } catch (Exception e) {
            //bitmap cannot be reused
        }
        return thumbnail;
    }

    public static Bitmap getBitMap(byte[] byteArray) {
        return getBitMap(byteArray, null);
    }

    public static void setKeyboardVisibility(boolean show, Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Does nothing when no view has focus, since both calls act on the focused view or its
        // window token.
        if (imm != null && view != null) {
            if (show) {
                imm.showSoftInput(view, 0);
            } else {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static long[] toLongArray(ArrayList<Long> list) {
        long[] ret = new long[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);
        return ret;
    }

    public static ArrayList<Long> toLongArrayList(long[] array) {
        ArrayList<Long> arrayList = new ArrayList<Long>();
        for (long l : array) {
            arrayList.add(l);
        }
        return arrayList;
    }

    public static String[] toStringArray(ArrayList<String> list) {
        String[] ret = new String[list.size()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = list.get(i);
        return ret;
    }

    public static ArrayList<String> toStringArrayList(String[] array) {
        ArrayList<String> list = new ArrayList<String>();
        Collections.addAll(list, array);
        return list;
    }

    public static <T> T[] concat(T[] first, T[] second) {
        int aLen = first.length;
        int bLen = second.length;
        @SuppressWarnings("unchecked")
        T[] c = (T[]) Array.newInstance(first.getClass().getComponentType(), aLen + bLen);
        if (aLen == 0) {
            return second;
        } else if (bLen == 0) {
            return first;
        }
        System.arraycopy(first, 0, c, 0, aLen);
        System.arraycopy(second, 0, c, aLen, bLen);
        return c;
    }

    public static void dismissDialog(Dialog dialog) {
        try {
            //the dialog is dismissed only if it is showing
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Log.e("Moving_Organizer", "", e);
        }
    }

    public static String formatDate(Context context, int year, int month, int day) {
        //obtain the date
        GregorianCalendar calendarDate = new GregorianCalendar(year, month - 1, day);
        Date date = calendarDate.getTime();

        //show the date including the year
        String format = DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR);

        return format;
    }

    public static String formatVolumeNumber(float volume) {
        // String.valueOf gives 3.0f as "3.0", trimmed here to "3"; 2.5f stays "2.5"; zero gives an
        // empty string.
        String result = String.valueOf(volume);
        if (volume == 0)
            result = "";
        else if (result.endsWith(".0") || result.endsWith(",0"))
            result = result.substring(0, result.length() - 2);
        return result;
    }

    public static String formatValueNumber(float value) {
        String result = String.valueOf(value);
        if (value == 0)
            result = "";
        else if (result.endsWith(".0") || result.endsWith(",0"))
            result = result.substring(0, result.length() - 2);
        else if (result.charAt(result.length() - 2) == '.' || result.charAt(result.length() - 2) == ',')
            result = result + "0";
        return result;
    }

    public static void setOrientationLocked(Activity activity, boolean locked) {

        if (locked) {
            //setting orientation to portrait or landscape locks the view and they will not rotate to inverse orientation
            int currentOrientation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

            // Portrait stays when the rotation matches no case.
            int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            switch (currentOrientation) {
                // ROTATION_270 and ROTATION_180 map to the reverse orientations, ROTATION_90 to
                // landscape and ROTATION_0 to portrait.
                case Surface.ROTATION_270:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
            activity.setRequestedOrientation(orientation);
        } else {
            // UNSPECIFIED hands rotation back to the system.
            activity.setRequestedOrientation(
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

}
