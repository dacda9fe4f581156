// Stand-in for the ad SDK's Ad type (an ad service is not rebuilt here): what listeners are told about.
package com.facebook.ads;

/**
 * Empty here, unlike the SDK's Ad, which declares loadAd and destroy.
 */
public interface Ad {
}
