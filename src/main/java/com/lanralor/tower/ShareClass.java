/*
 * Shares text, links and screenshots through the system chooser, using the activity stored by
 * Init, which must be called first. Image bytes are decoded, scaled to a fixed height and
 * re-encoded as JPEG. They are then written to one cache file whose URI goes into the share
 * intent. Every share uses ShareRequestId as its request code, and onActivityResult does nothing
 * with the result.
 */
package com.lanralor.tower;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareClass {
    static final int ShareRequestId = 12221;
    static Activity activity = null;

    public static void Init(Activity _activity) {
        activity = _activity;
    }

    /**
     * Scales the image to 300 pixels high while keeping its aspect ratio, then encodes it as JPEG
     * at quality 85. For example, 600x1200 gives a factor of 0.25 and a 150x300 result. It returns
     * null if compression throws.
     */
    static byte[] getThumbImageData(byte[] imageData) {
        Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        Matrix matrix = new Matrix();
        float scaleFactor = 300f / image.getHeight();
        matrix.postScale(scaleFactor, scaleFactor);

        Bitmap result = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        byte[] thumbImageData = null;
        try {
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 85, outstr);

            thumbImageData = outstr.toByteArray();
            outstr.close();
        } catch (Exception e) {
        }
        return thumbImageData;
    }

    /**
     * Scales to a height of 1136 and JPEG quality 90. Smaller images are enlarged too: a
     * 568-pixel-high image gets a factor of 2, and 640x2272 becomes 320x1136.
     */
    static byte[] getCompressImageData(byte[] imageData) {
        Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        Matrix matrix = new Matrix();
        float scaleFactor = 1136f / image.getHeight();
        matrix.postScale(scaleFactor, scaleFactor);

        Bitmap result = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);

        byte[] compressedImageData = null;
        try {
            ByteArrayOutputStream outstr = new ByteArrayOutputStream();
            result.compress(Bitmap.CompressFormat.JPEG, 90, outstr);

            compressedImageData = outstr.toByteArray();
            outstr.close();
        } catch (Exception e) {
        }
        return compressedImageData;
    }

    /**
     * The app name is the subject and the activity title heads the chooser.
     */
    public static void SendTextToShareClass(String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                .putExtra(Intent.EXTRA_TEXT, text)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(Intent.createChooser(share, activity.getTitle()), ShareRequestId);
    }

    public static void SendImageToShareClass(byte[] imagedata, int dataLength) {
        byte[] compressedImageData = getCompressImageData(imagedata);
        // The same cache file is overwritten on each share. If the write fails, nothing is shared,
        // so that the old or missing file is not sent.
        try (FileOutputStream fs = new FileOutputStream(activity.getExternalCacheDir().getPath() + "/flickbirdscreenshot.png")) {
            fs.write(compressedImageData, 0, compressedImageData.length);
            fs.flush();
        } catch (IOException e) {
            return;
        }

        // The URI points at the file just written, so the share always carries the latest
        // screenshot.
        Uri imageUri = Uri.fromFile(new File(activity.getExternalCacheDir().getPath() + "/flickbirdscreenshot.png"));

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("image/*")
                .putExtra(Intent.EXTRA_STREAM, imageUri)
                .putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name))
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(Intent.createChooser(i, activity.getTitle()), ShareRequestId);
    }

    /**
     * Body and url are joined with no separator, so any space must already be at the end of body.
     */
    public static void SendURLToShareClass(String url, String title, String body, byte[] imagedata, int dataLength) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, body + url)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivityForResult(Intent.createChooser(share, activity.getTitle()), ShareRequestId);
    }


    /**
     * Share results are not handled, whatever requestCode arrives.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
