/*
 * A text span that sets a custom typeface whenever text is measured and drawn. The constructor
 * resolves the family name once and caches the result, using a static table of lowercase aliases
 * for bare names or treating the name as a file. Both the draw and measure callbacks go through
 * apply, which sets that typeface on the paint and imitates bold or italic that the old typeface
 * had but the new one lacks. Start and end positions are only stored for callers, and parceling
 * writes just the family name.
 */
package com.fenvovio.treasurehunt.ui;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.fenvovio.treasurehunt.utils.UiUtils;

import java.util.HashMap;
import java.util.Map;

public class CustomTypefaceSpan extends MetricAffectingSpan implements
        ParcelableSpan {

    private Typeface tf;
    private Context context;

    /**
     * Maps a lowercase alias to a font file name. It is filled once in the static block and only
     * read afterwards, and several aliases share one file.
     */
    private static Map<String, String> customFonts;

    static {
        customFonts = new HashMap<String, String>();
        customFonts.put("bankgothic", "BankGothic_Bold.ttf");
        customFonts.put("bankgothicbold", "BankGothic_Bold.ttf");
        customFonts.put("avenir", "AvenirLTStd_Medium.otf");
        customFonts.put("avenir-medium", "AvenirLTStd_Medium.otf");
        customFonts.put("avenir-roman", "AvenirLTStd_Roman.otf");
        customFonts.put("eccentricstd", "EccentricStd.otf");
        customFonts.put("myriad", "Myriad_Bold.ttf");
        customFonts.put("myriad-roman", "Myriad_Roman.ttf");
        customFonts.put("myriad-bold", "Myriad_Bold.ttf");
        customFonts.put("comfortaa", "Comfortaa_Regular.ttf");
        customFonts.put("comfortaa-bold", "Comfortaa_Bold.ttf");
        customFonts.put("comfortaa-light", "Comfortaa_Light.ttf");
        customFonts.put("richardmurray", "RichardMurray.ttf");
        customFonts.put("cocon-bold", "Cocon_Bold.otf");
        customFonts.put("cocon-light", "Cocon_Light.ttf");
        customFonts.put("rochester-regular", "Rochester_Regular.ttf");
        customFonts.put("auldmagick", "AuldMagick.ttf");
        customFonts.put("coalition", "Coalition_v2.ttf");
        customFonts.put("hobostd", "HoboStd.otf");
        customFonts.put("bebasneue", "BebasNeue.otf");
        customFonts.put("aachenstd-bold", "AachenStd-Bold.otf");
        customFonts.put("antonio-regular", "Antonio-Regular.ttf");
        customFonts.put("biffomtstd", "BiffoMTStd.otf");
        customFonts.put("blackchancery", "BLKCHCRY.ttf");
        customFonts.put("bodonistd", "BodoniStd.otf");
        customFonts.put("brushscriptmt", "Brush Script.ttf");
        customFonts.put("edosz", "edosz.ttf");
        customFonts.put("gotham-medium", "Gotham-Medium.otf");
        customFonts.put("gothamblack", "GothamBlack.otf");
        customFonts.put("gothamrounded-book", "GothamRnd-Book.otf");
        customFonts.put("helloscript", "HelloScript TRIAL.ttf");
        customFonts.put("herculanum", "Herculanum.ttf");
        customFonts.put("lobster1.4", "Lobster 1.4.otf");
        customFonts.put("moonflower", "Moon Flower.ttf");
        customFonts.put("myriadpro-bold", "MyriadPro-Bold.otf");
        customFonts.put("myriadpro-regular", "MyriadPro-Regular.otf");
        customFonts.put("nouvellevague-black", "nouvelle_vague_final.ttf");
        customFonts.put("olivier", "olivier_demo.ttf");
        customFonts.put("open24displayst", "Open 24 Display St.ttf");
        customFonts.put("perpetua", "Perpetua.ttf");
        customFonts.put("skirmisher", "skirmisher.ttf");
        customFonts.put("snellroundhand", "snellroundhand.otf");
        customFonts.put("trajanpro-regular", "TrajanPro-Regular.otf");
        customFonts.put("eurostileltstd", "EurostileLTStd.otf");
        customFonts.put("maturamtscriptcapitals", "matura-mt.ttf");
        customFonts.put("playbill", "playbill.ttf");
        customFonts.put("trebuchetms", "Trebuchet MS.ttf");

    }

    /**
     * Lowercases the input before lookup, so "Avenir" and "AVENIR" both give
     * AvenirLTStd_Medium.otf. Unknown names give null, and a null argument throws.
     */
    public static String getFont(String font) {
        return customFonts.get(font.toLowerCase());
    }

    private final String mFamily;

    private int mStart;
    private int mEnd;

    /**
     * The typeface is resolved here, so the context and family must be ready up front; a null
     * family throws at the contains call.
     */
    public CustomTypefaceSpan(String family, int start, int end, Context context) {
        this.mFamily = family;
        this.mStart = start;
        this.mEnd = end;
        this.context = context;

        // names without a file extension (and "lobster1.4") are looked up in the font table
        if (!family.contains(".") || family.toLowerCase().equalsIgnoreCase("lobster1.4"))
        {
            // An alias missing from the table falls back to Typeface.DEFAULT instead of failing.
            // "lobster1.4" is sent here because its dot would otherwise route it down the
            // file-name branch.
            String fontFile = customFonts.get(family.toLowerCase());
            if (fontFile == null)
                tf = Typeface.DEFAULT;
            else
                tf = UiUtils.getFont(context, fontFile);
        } else {
            // Any other name containing a dot is passed straight to the font utility as a file
            // name.
            tf = UiUtils.getFont(context, family);
        }
    }

    public int getEnd() {
        return mEnd;
    }

    public void setEnd(int end) {
        mEnd = end;
    }


    public int getStart() {
        return mStart;
    }

    public void setStart(int start) {
        mStart = start;
    }

    @Override
    public int getSpanTypeId() {
        // The framework sees this fixed type id, and the internal variant below returns the same
        // value.
        return 13;
    }

    @Override
    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the family name is written; start, end and the resolved typeface are not.
        dest.writeString(mFamily);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Drawing and measuring make the same change, so measured glyph widths match what is
        // drawn.
        apply(ds, mFamily);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint, mFamily);
    }

    private void apply(Paint paint, String family) {
        int oldStyle;

        Typeface old = paint.getTypeface();
        // A paint with no typeface counts as normal style, so nothing is faked.
        if (old == null) {
            oldStyle = 0;
        } else {
            oldStyle = old.getStyle();
        }

        // Keeps the style bits the previous typeface had that the new one lacks. For example, old
        // BOLD_ITALIC (3) over a plain tf (0) gives 3, so both fake bold and skew are set, while a
        // bold tf over bold text gives 0.
        int fake = oldStyle & ~tf.getStyle();

        if ((fake & Typeface.BOLD) != 0) {
            paint.setFakeBoldText(true);
        }

        if ((fake & Typeface.ITALIC) != 0) {
            paint.setTextSkewX(-0.25f);
        }

        paint.setTypeface(tf);
    }
}
