/*
 * Stand-in for LibVLC's interface of the same name (org.videolan.android:libvlc-all), whose player
 * is native Android code that cannot run on the JVM. Only the members that the app calls.
 */
package org.videolan.libvlc.interfaces;

import android.content.Context;

public interface ILibVLC {
    Context getAppContext();

    void release();
}
