package com.fenvovio.treasurehunt.constants;

/**
 * Image scale types given as the suffix of an image attribute; the names are parsed with valueOf.
 */
public enum ImageScaleType {
    None,
    Left,
    Right,
    Centered,
    Stretched,
    fitXY,
    CenterCrop,
    CenterInside
}
