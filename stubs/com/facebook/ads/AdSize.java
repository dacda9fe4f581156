// Stand-in for the ad SDK's AdSize (an ad service is not rebuilt here): a banner's height in dp.
package com.facebook.ads;

/**
 * Holds only a height, without the SDK's getHeight and getWidth.
 */
public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int height;

    private AdSize(int height) {
        this.height = height;
    }
}
