package com.org.dmod.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class Constants {
    /** The short fade that a pressed button plays. */
    public static final Animation BUTTON_CLICK_ANIMATION = new AlphaAnimation(1F, 0.5F);

    static {
        // One Animation object shared by every button: a 100 ms fade to half opacity.
        BUTTON_CLICK_ANIMATION.setDuration(100);
    }
}
