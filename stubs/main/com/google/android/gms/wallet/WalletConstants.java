/*
 * Stand-in for Google Pay's client library (com.google.android.gms:play-services-wallet), which
 * cannot be had here. Only the members the app uses exist.
 */
package com.google.android.gms.wallet;

public final class WalletConstants {

    public static final int ENVIRONMENT_TEST = 3;

    private WalletConstants() {
    }
}
