/*
 * Same image-match level, opened by the base onCreate for wide question images.
 */
package com.fenvovio.treasurehunt;

public class MatchImageLandScapeActivity extends  MatchImageActivity {

}
