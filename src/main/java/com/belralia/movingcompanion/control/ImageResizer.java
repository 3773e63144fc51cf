package com.belralia.movingcompanion.control;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

/**
 * Turns box photos upright and scales them down so they stay small in the database.
 */
public class ImageResizer {

    /**
     * The longest side a stored photo may have, in pixels.
     */
    public static final int MAX_IMAGE_DIMENSION = 1024;

    /**
     * Returns the bitmap turned upright by the EXIF orientation of the photo file at path (none is
     * read when path is null), and scaled down, proportions kept, when its longer side exceeds
     * MAX_IMAGE_DIMENSION. A null bitmap gives null.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) {
        if (bitmap == null)
            return null;

        Matrix matrix = new Matrix();
        if (path != null) {
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException e) {
                // An unreadable file keeps the bitmap as it is.
            }
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.postScale(1, -1);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.postRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.postRotate(270);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    break;
            }
        }

        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide > MAX_IMAGE_DIMENSION) {
            float scale = (float) MAX_IMAGE_DIMENSION / longerSide;
            matrix.postScale(scale, scale);
        }

        if (matrix.isIdentity())
            return bitmap;
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
