// Stand-in for vtm-android's org.oscim.android.MapView (not served here; the real one is a GL
// surface whose map core loads a JNI library): a plain View that owns the stand-in map and draws
// nothing.
package org.oscim.android;

import android.content.Context;
import android.view.View;

public class MapView extends View {

    private final AndroidMap map = new AndroidMap();

    public MapView(Context context) {
        super(context);
    }

    public AndroidMap map() {
        return map;
    }

    public void onResume() {
        // Nothing renders, so there is no render thread to resume.
    }

    public void onPause() {
        // Nothing renders, so there is no render thread to pause.
    }

    public void onDestroy() {
        map.destroy();
    }
}
