package com.google.android.gms.internal.ads_identifier;

/**
 * Library stand-in (play-services ads identifier internals): the default policy holder of zzi.
 */
final class zzg implements zzh {
}
