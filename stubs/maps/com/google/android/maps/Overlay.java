// Stand-in for Google Maps for Android v1, which no registry here serves: only what the app calls.
package com.google.android.maps;

/**
 * Stand-in: something laid over a map. This stand-in draws no overlays.
 */
public abstract class Overlay {
}
