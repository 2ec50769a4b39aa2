/*
 * Decodes images from content or file URIs at a reduced sample size and renders strings as QR code
 * bitmaps. decodeSampledBitmap reads only the bounds through readBounds, picks a sample size, then
 * decodes pixels through decodeUri. Both helpers open the URI through the content resolver and
 * handle no other schemes. createQrCode encodes with ZXing and turns the bit matrix into black and
 * white pixels.
 */
package com.ixdario.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ixdario.utils.CommonUtils;
import com.ixdario.utils.Log;

import java.io.InputStream;
import java.util.Hashtable;

public class ImageUtils {

    /**
     * Scale grows by 1 until neither dimension divided by it exceeds 1.4 times the request. For
     * 4000x3000 and 1000x1000, scale 2 gives 2000x1500, still above 1400, so scale 3 gives
     * 1333x1000 and stops. A failed or throwing decode, out-of-memory errors included, returns
     * null.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        readBounds(context, uri, options);

        // If the bounds could not be read, outWidth and outHeight stay 0, so scale stays 1 for
        // non-negative requests.
        int scale = 1;
        for (int index = 0; index < Integer.MAX_VALUE; index++) {
            if ((options.outWidth / scale > reqWidth && options.outWidth / scale > reqWidth * 1.4)
                    || (options.outHeight / scale > reqHeight && options.outHeight / scale > reqHeight * 1.4)) {
                scale++;
            } else {
                break;
            }
        }

        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        // Two bytes per pixel and no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = null;
        try {
            bitmap = decodeUri(context, uri, options);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return bitmap;
    }

    /**
     * With inJustDecodeBounds set, only outWidth and outHeight are filled; a null URI, open
     * failure or other scheme leaves them unset.
     */
    private static void readBounds(Context context, Uri uri, BitmapFactory.Options options) {
        if (uri == null) {
            return;
        }

        InputStream stream = null;
        String scheme = uri.getScheme();
        if ("content".equals(scheme) || "file".equals(scheme)) {
            try {
                stream = context.getContentResolver().openInputStream(uri);
                BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception ex) {
                Log.debug("readBitmapScale", "Unable to open content: " + uri);
            } finally {
                CommonUtils.closeQuietly(stream);
            }
        } else {
            if ("android.resource".equals(scheme)) {
                Log.error("readBitmapScale", "Unable to close content: " + uri);
            } else {
                Log.error("readBitmapScale", "Unable to close content: " + uri);
            }
        }
    }

    /**
     * Returns null for a null URI, a scheme other than content or file, or an open failure;
     * decodeStream can also return null for undecodable data.
     */
    private static Bitmap decodeUri(Context context, Uri uri, BitmapFactory.Options options) {
        if (uri == null) {
            return null;
        }

        InputStream stream = null;
        Bitmap result = null;
        String scheme = uri.getScheme();
        if ("content".equals(scheme) || "file".equals(scheme)) {
            try {
                stream = context.getContentResolver().openInputStream(uri);
                result = BitmapFactory.decodeStream(stream, null, options);
            } catch (Exception ex) {
                Log.error("readBitmapData", "Unable to open content: " +
                        uri, ex);
            } finally {
                CommonUtils.closeQuietly(stream);
            }
        } else {
            if ("android.resource".equals(scheme)) {
                Log.error("readBitmapData", "Unable to close content: " + uri);
            } else {
                Log.error("readBitmapData", "Unable to close content: " + uri);
            }
        }

        return result;
    }

    /**
     * Returns null for empty text, a zero width or height, or an encoding failure.
     */
    public static Bitmap createQrCode(String qrStr, int w, int h) {
        if (TextUtils.isEmpty(qrStr)) {
            return null;
        }

        if (w == 0 || h == 0) {
            return null;
        }

        Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();

        // Encodes the text as UTF-8 so characters outside Latin-1 survive.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix bitMatrix = null;
        try {
            bitMatrix = new QRCodeWriter().encode(
                    qrStr, BarcodeFormat.QR_CODE, w, h, hints);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        if (bitMatrix == null) {
            return null;
        }

        // Row-major layout: pixel (x, y) sits at y*w+x; set modules become opaque black and the
        // rest opaque white.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * w + x] = 0xff000000;
                } else {
                    pixels[y * w + x] = 0xffffffff;
                }
            }
        }

        // ARGB_8888 matches the packed colour ints written above.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
