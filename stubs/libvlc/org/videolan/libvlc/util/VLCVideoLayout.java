/*
 * Stand-in for LibVLC's video surface (org.videolan.android:libvlc-all). No renderer runs on the
 * JVM, so it stays an empty frame.
 */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) {
        super(context);
    }
}
