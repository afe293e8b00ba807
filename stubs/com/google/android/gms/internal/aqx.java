package com.google.android.gms.internal;

/**
 * Stand-in for the ad SDK's marker annotation that the unused mediation class carries.
 * It holds nothing: the ad SDK is not part of this build.
 */
public @interface aqx {
}
