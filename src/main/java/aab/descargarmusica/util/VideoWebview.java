/*
 * Adds only the VideoSurface type to PlainVideoWebview, so VideoChromeClient can give it focus
 * back.
 */
package aab.descargarmusica.util;

import android.content.Context;

/** The video web view whose page can go full screen through a VideoChromeClient. */
public class VideoWebview extends PlainVideoWebview implements VideoSurface {

    public VideoWebview(Context context) {
        super(context);
    }
}
