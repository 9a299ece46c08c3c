/*
 * Holds five fixed boolean constants, two false and three true, in a class whose private
 * constructor blocks any instance.
 */
package com.fenvovio.treasurehunt.qrcode.data;

public class Preferences {

  public static final boolean KEY_REVERSE_IMAGE = false;
  public static final boolean KEY_FRONT_LIGHT = false;
  public static final boolean KEY_DECODE_1D = true;
  public static final boolean KEY_DECODE_QR = true;
  public static final boolean KEY_DECODE_DATA_MATRIX = true;

  // Hides constructor
  private Preferences() {
  }

}
