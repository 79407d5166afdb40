/*
 * Renders a string as a square black-and-white QR bitmap of a given pixel size with zxing, and
 * returns null instead of throwing when encoding fails.
 */
package com.pririto.noiseremover.cast;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.Map;

/** Minimal QR rendering via zxing core. */
public final class Qr {
    private Qr() { }

    /**
     * Any exception from zxing or from bitmap creation yields null, and CastDialog then leaves out
     * the QR.
     */
    public static Bitmap encode(String text, int sizePx) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            // Keeps a one-module quiet zone around the symbol.
            hints.put(EncodeHintType.MARGIN, 1);
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE,
                sizePx, sizePx, hints);
            // Filled pixel by pixel, so a 420 px side means 176,400 setPixel calls; RGB_565 has no
            // alpha, which is enough for pure black and white.
            Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.RGB_565);
            for (int y = 0; y < sizePx; y++)
                for (int x = 0; x < sizePx; x++)
                    bmp.setPixel(x, y, m.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            return bmp;
        } catch (Exception e) { return null; }
    }
}
