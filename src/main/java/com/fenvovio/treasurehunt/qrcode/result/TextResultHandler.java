/*
 * Shows a parsed scan as plain text. Only a TextParsedResult yields its text; every other parsed
 * type gives an empty string.
 */
package com.fenvovio.treasurehunt.qrcode.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.TextParsedResult;

public final class TextResultHandler extends ResultHandler {

  public TextResultHandler(Activity activity, ParsedResult result, Result rawResult) {
    super(activity, result, rawResult);
  }
  @Override
  public int getDisplayTitle() {
    // Returns 0 instead of a resource id for the title.
    return 0;
  }

  @Override
  public CharSequence getDisplayContents() {
    ParsedResult result = getResult();
    if (result instanceof TextParsedResult) {
      TextParsedResult textResult = (TextParsedResult) result;
      StringBuilder contents = new StringBuilder(100);
      // maybeAppend adds nothing for a null or empty text, and the builder starts empty, so no
      // separator is added and the contents can come back empty.
      ParsedResult.maybeAppend(textResult.getText(), contents);
      // Drops the unused part of the initial capacity of 100.
      contents.trimToSize();
      return contents.toString();
    } else {
      return "";
    }
  }

  
}
