package com.fenvovio.treasurehunt.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.fenvovio.treasurehunt.dto.ImageAttributesDto;
import com.fenvovio.treasurehunt.utils.ninepatch.NinePatchChunk;

/**
 * Builds stretchable backgrounds from game images.
 */
public class NinePatchUtils {

    /**
     * A NinePatchDrawable of the bitmap. A raw nine-patch bitmap (one-pixel marker border) is
     * cropped and stretched as its markers say; any other bitmap is stretched between the
     * attributes' stretch insets (pixels from each edge) with the attributes' content padding.
     */
    public static Drawable create9PatchDrawable(Context context, Bitmap bitmap, String srcName,
                                                ImageAttributesDto attributes) {
        NinePatchChunk chunk;
        if (NinePatchChunk.isRawNinePatchBitmap(bitmap)) {
            chunk = NinePatchChunk.createFromRawBitmap(bitmap);
            bitmap = Bitmap.createBitmap(bitmap, 1, 1, bitmap.getWidth() - 2, bitmap.getHeight() - 2);
        } else {
            chunk = new NinePatchChunk(
                    stretchDivs(attributes.getStretchLeft(), attributes.getStretchRight(), bitmap.getWidth()),
                    stretchDivs(attributes.getStretchTop(), attributes.getStretchBottom(), bitmap.getHeight()),
                    new Rect(attributes.getContentPaddingLeft(), attributes.getContentPaddingTop(),
                            attributes.getContentPaddingRight(), attributes.getContentPaddingBottom()));
        }
        return new NinePatchDrawable(context.getResources(), bitmap,
                chunk.toBytes(bitmap.getWidth(), bitmap.getHeight()), chunk.padding, srcName);
    }

    /** One stretch region from startInset to length - endInset, at least one pixel wide. */
    private static int[] stretchDivs(int startInset, int endInset, int length) {
        int start = Math.max(0, Math.min(startInset, length - 1));
        int end = Math.max(start + 1, Math.min(length, length - endInset));
        return new int[]{start, end};
    }
}
