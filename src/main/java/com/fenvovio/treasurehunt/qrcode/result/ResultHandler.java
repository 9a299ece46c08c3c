package com.fenvovio.treasurehunt.qrcode.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Base of the handlers ResultHandlerFactory makes for a scanned code: holds the parsed result and
 * gives the text and title to show for it.
 */
public abstract class ResultHandler {

    private final ParsedResult result;

    /**
     * @param activity  the scanning screen
     * @param result    the code's content as parsed by zxing
     * @param rawResult the raw scan result
     */
    protected ResultHandler(Activity activity, ParsedResult result, Result rawResult) {
        this.result = result;
    }

    /**
     * The code's content as parsed by zxing.
     */
    public ParsedResult getResult() {
        return result;
    }

    /**
     * Text of the scanned code to show to (and compare for) the player.
     */
    public abstract CharSequence getDisplayContents();

    /**
     * String resource id of the title for this kind of result (0 for none).
     */
    public abstract int getDisplayTitle();
}
