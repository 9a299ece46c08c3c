package com.fenvovio.treasurehunt.utils.ninepatch;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stretch divisions and padding of a nine-patch, serialised in the chunk layout Android's
 * NinePatch expects (Res_png_9patch): wasDeserialized, numXDivs, numYDivs, numColors (1 byte
 * each), two offsets (placeholders), paddingLeft/Right/Top/Bottom, a colours offset
 * (placeholder), then the x divs, y divs and region colours, all 32-bit in native byte order.
 */
public class NinePatchChunk {

    /** Region colour hint "not a solid colour". */
    private static final int NO_COLOR = 0x00000001;

    /** Start/end pairs of the horizontal stretch regions. */
    public final int[] xDivs;
    /** Start/end pairs of the vertical stretch regions. */
    public final int[] yDivs;
    /** Content padding. */
    public final Rect padding;

    public NinePatchChunk(int[] xDivs, int[] yDivs, Rect padding) {
        this.xDivs = xDivs;
        this.yDivs = yDivs;
        this.padding = padding;
    }

    /**
     * True when the bitmap still has the one-pixel nine-patch marker border: at least 3x3, every
     * border pixel transparent or opaque black, the corners transparent, and at least one black
     * marker on the top row and on the left column.
     */
    public static boolean isRawNinePatchBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() < 3 || bitmap.getHeight() < 3) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (!isTransparent(bitmap.getPixel(0, 0)) || !isTransparent(bitmap.getPixel(width - 1, 0))
                || !isTransparent(bitmap.getPixel(0, height - 1))
                || !isTransparent(bitmap.getPixel(width - 1, height - 1))) {
            return false;
        }
        int[] top = row(bitmap, 0);
        int[] left = column(bitmap, 0);
        return isMarkerLine(top) && isMarkerLine(row(bitmap, height - 1))
                && isMarkerLine(left) && isMarkerLine(column(bitmap, width - 1))
                && divs(top).length > 0 && divs(left).length > 0;
    }

    /**
     * Reads the chunk of a raw nine-patch bitmap (see {@link #isRawNinePatchBitmap(Bitmap)}), in
     * the coordinates of the bitmap without its border. Without padding markers the padding is
     * the area outside the stretch regions, as aapt does.
     */
    public static NinePatchChunk createFromRawBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] xDivs = divs(row(bitmap, 0));
        int[] yDivs = divs(column(bitmap, 0));
        int[] xPadding = divs(row(bitmap, height - 1));
        int[] yPadding = divs(column(bitmap, width - 1));
        if (xPadding.length == 0) {
            xPadding = xDivs;
        }
        if (yPadding.length == 0) {
            yPadding = yDivs;
        }
        Rect padding = new Rect(xPadding[0], yPadding[0], width - 2 - xPadding[xPadding.length - 1],
                height - 2 - yPadding[yPadding.length - 1]);
        return new NinePatchChunk(xDivs, yDivs, padding);
    }

    /**
     * The chunk bytes for a bitmap of the given size.
     */
    public byte[] toBytes(int width, int height) {
        int colors = regions(xDivs, width) * regions(yDivs, height);
        ByteBuffer buffer = ByteBuffer.allocate(32 + 4 * (xDivs.length + yDivs.length + colors))
                .order(ByteOrder.nativeOrder());
        buffer.put((byte) 1);
        buffer.put((byte) xDivs.length);
        buffer.put((byte) yDivs.length);
        buffer.put((byte) colors);
        buffer.putInt(0);
        buffer.putInt(0);
        buffer.putInt(padding.left);
        buffer.putInt(padding.right);
        buffer.putInt(padding.top);
        buffer.putInt(padding.bottom);
        buffer.putInt(0);
        for (int div : xDivs) {
            buffer.putInt(div);
        }
        for (int div : yDivs) {
            buffer.putInt(div);
        }
        for (int i = 0; i < colors; i++) {
            buffer.putInt(NO_COLOR);
        }
        return buffer.array();
    }

    /** Number of regions the divs cut a length into. */
    private static int regions(int[] divs, int length) {
        int count = divs.length + 1;
        if (divs[0] == 0) {
            count--;
        }
        if (divs[divs.length - 1] == length) {
            count--;
        }
        return count;
    }

    /** Start/end pairs of the black runs of a marker line (border corners excluded). */
    private static int[] divs(int[] line) {
        int[] result = new int[line.length + 1];
        int count = 0;
        boolean inside = false;
        for (int i = 0; i < line.length; i++) {
            boolean black = line[i] == Color.BLACK;
            if (black != inside) {
                result[count++] = i;
                inside = black;
            }
        }
        if (inside) {
            result[count++] = line.length;
        }
        int[] divs = new int[count];
        System.arraycopy(result, 0, divs, 0, count);
        return divs;
    }

    private static boolean isMarkerLine(int[] line) {
        for (int pixel : line) {
            if (pixel != Color.BLACK && !isTransparent(pixel)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isTransparent(int pixel) {
        return Color.alpha(pixel) == 0;
    }

    /** Pixels of row y without the two corner pixels. */
    private static int[] row(Bitmap bitmap, int y) {
        int[] pixels = new int[bitmap.getWidth() - 2];
        bitmap.getPixels(pixels, 0, pixels.length, 1, y, pixels.length, 1);
        return pixels;
    }

    /** Pixels of column x without the two corner pixels. */
    private static int[] column(Bitmap bitmap, int x) {
        int[] pixels = new int[bitmap.getHeight() - 2];
        bitmap.getPixels(pixels, 0, 1, x, 1, 1, pixels.length);
        return pixels;
    }
}
