// Stand-in for the ad SDK's AdError: the ad service is not rebuilt here.
package com.facebook.ads;

public class AdError {
}
