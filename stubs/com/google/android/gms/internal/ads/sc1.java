// Plain local stand-in for a minified null-check helper of the Google Mobile Ads SDK
// (com.google.android.gms.internal.ads.sc1), as random/ calls it.
package com.google.android.gms.internal.ads;

public final class sc1 {
    /** Null check of a parameter named {@code name}. */
    public static void f(Object value, String name) {
        if (value == null) throw new NullPointerException("Parameter specified as non-null is null: " + name);
    }

    /** Null check of the value of the expression {@code name}. */
    public static void e(Object value, String name) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }
}
