// Stand-in for the ad SDK's AdError (an ad service is not rebuilt here); this stand-in never fails.
package com.facebook.ads;

/**
 * No code or message here, unlike the SDK's AdError.
 */
public class AdError {
}
