// Stand-in for Google Maps for Android v1, which no registry here serves: only what the app calls.
package com.google.android.maps;

import android.app.Activity;

/**
 * Stand-in: an Activity that shows a MapView.
 */
public abstract class MapActivity extends Activity {

    protected abstract boolean isRouteDisplayed();
}
