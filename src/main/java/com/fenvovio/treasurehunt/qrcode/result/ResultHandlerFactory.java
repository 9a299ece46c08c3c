/*
 * Turns a raw ZXing scan result into a display handler by parsing it with ResultParser and
 * wrapping it in a TextResultHandler, whatever type of parsed result comes back.
 */
package com.fenvovio.treasurehunt.qrcode.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

  public final class ResultHandlerFactory {

  private ResultHandlerFactory() {
  }

  public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
    ParsedResult result = parseResult(rawResult);
   
      // No type check is made here, so a parsed URI or contact result also goes to the text
      // handler.
      return new TextResultHandler(activity, result, rawResult);
    
  }

  private static ParsedResult parseResult(Result rawResult) {
    return ResultParser.parseResult(rawResult);
  }

}
