/*
 * Builds QR code bitmaps with ZXing. One method encodes text as UTF-8, cuts the white border from
 * the module matrix and paints set modules opaque black and the rest opaque white. The other
 * encodes at 310×310 with high error correction and no margin, then paints the logo's pixels over
 * a centred square the size of the logo.
 */
package com.jalvovel.quickcheckcicada.handset.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public class QrCodeUtils {

    public static Bitmap encodeQrCode(String url, int w, int h) {
        Bitmap bitmap = null;
        try {
            // Null or empty text yields null with no encoding attempted.
            if (url == null || "".equals(url) || url.length() < 1) {
                return null;
            }
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            QRCodeWriter writer = new QRCodeWriter();
            // The writer scales the code to at least w×h, quiet zone included; trimming afterwards
            // means the bitmap can be smaller than requested.
            BitMatrix oldMatrix = writer.encode(url, BarcodeFormat.QR_CODE, w, h, hints);
            BitMatrix matrix = trimMatrix(oldMatrix);

            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            // Pixels are stored row-major, so module (x, y) lands at index y*width + x.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return bitmap;

    }

    /**
     * The logo's size sets the overlay area; encoding errors propagate to the caller.
     */
    public static Bitmap encodeQrCodeWithLogo(String url, Bitmap logo) throws WriterException {
        int width = logo.getWidth();
        int height = logo.getHeight();
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level H lets roughly 30% of the modules be lost and still decode, which the logo overlay
        // relies on.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

        hints.put(EncodeHintType.MAX_SIZE, 62);
        hints.put(EncodeHintType.MIN_SIZE, 31);

        // With margin 0 the matrix has no quiet zone around the code.
        hints.put(EncodeHintType.MARGIN, 0);
        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        BitMatrix matrix = multiFormatWriter.encode(url, BarcodeFormat.QR_CODE, 310, 310, hints);

        int newWidth = matrix.getWidth();
        int newHeight = matrix.getHeight();


        int halfW = newWidth / 2;
        int halfH = newHeight / 2;

        int[] pixels = new int[newWidth * newHeight];

        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // Bounds are strict: for a 310 matrix (half 155) and a 60-wide logo, x runs 126 to
                // 184 and the logo is sampled at columns 1 to 59.
                if (x > halfW - width / 2 && x < halfW + width / 2 && y > halfH - height / 2 && y < halfH + height / 2) {
                    pixels[y * newWidth + x] = logo.getPixel(x - halfW + width / 2, y - halfH + height / 2);
                } else {
                    pixels[y * newWidth + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, newWidth, 0, 0, newWidth, newHeight);
        return bitmap;
    }

    /**
     * 删除白边
     */
    private static BitMatrix trimMatrix(BitMatrix srcMatrix) {
        // rect holds the left, top, width and height of the set modules; the loops copy that
        // region to the origin of a new matrix.
        final int[] rect = srcMatrix.getEnclosingRectangle();
        final int resWidth = rect[2] + 1;
        final int resHeight = rect[3] + 1;
        BitMatrix resMatrix = new BitMatrix(resWidth, resHeight);
        resMatrix.clear();
        for (int i = 0; i < resWidth; i++) {
            for (int j = 0; j < resHeight; j++) {
                if (srcMatrix.get(i + rect[0], j + rect[1]))
                    resMatrix.set(i, j);
            }
        }
        return resMatrix;
    }


}
