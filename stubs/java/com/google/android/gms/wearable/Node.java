package com.google.android.gms.wearable;

/*
 * Outside-code stand-in: Google Play services Wearable (not served by the registry). Plain: no
 * watch is paired here, so no node is connected and nothing is delivered unless a caller does it.
 */
public interface Node {
    String getId();

    String getDisplayName();
}
