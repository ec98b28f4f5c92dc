// Stand-in for the hidden Android platform interface com.android.internal.util.Predicate, which
// android-all 15 lacks; APConnectFragment and the setup stand-in filter scan results with it.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
