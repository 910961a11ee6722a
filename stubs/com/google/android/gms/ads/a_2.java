package com.google.android.gms.ads;

/**
 * Stand-in for the outside ad SDK's listener class (its obfuscated name a_2), which is not part of
 * this build: it never serves an ad, and its callbacks do nothing unless overridden.
 */
public class a_2 {
    public void a(int variable) {
    }

    public void a() {
    }
}
