/*
 * Holds shared UI timing values; BUTTON_ANIMATION_MILLIS sets the clear button's press-scale
 * animation length.
 */
package com.valrotia.creditnfc;

public class Constants {
    public static final Integer BUTTON_ANIMATION_MILLIS = 80;
}
