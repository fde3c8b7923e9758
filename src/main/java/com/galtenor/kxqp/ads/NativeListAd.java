package com.galtenor.kxqp.ads;

/**
 * Several native ads delivered by one request (the type the list callbacks carry).
 */
public abstract class NativeListAd extends NativeAd {
}
