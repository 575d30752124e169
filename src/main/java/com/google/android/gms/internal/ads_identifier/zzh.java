package com.google.android.gms.internal.ads_identifier;

/**
 * Library stand-in (play-services ads identifier internals): the type of the policy holder that
 * zzi keeps. zzi calls nothing on it.
 */
interface zzh {
}
