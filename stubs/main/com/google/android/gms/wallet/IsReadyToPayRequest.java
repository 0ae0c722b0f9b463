/*
 * Stand-in for Google Pay's client library (com.google.android.gms:play-services-wallet), which
 * cannot be had here. Only the members the app calls exist; the request's content is not kept.
 */
package com.google.android.gms.wallet;

public class IsReadyToPayRequest {

    private IsReadyToPayRequest() {
    }

    public static IsReadyToPayRequest fromJson(String isReadyToPayRequestJson) {
        return new IsReadyToPayRequest();
    }
}
