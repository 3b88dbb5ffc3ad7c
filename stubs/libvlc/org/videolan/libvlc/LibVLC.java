/*
 * Stand-in for LibVLC's entry class (org.videolan.android:libvlc-all), whose player is native
 * Android code that cannot run on the JVM. It keeps the options it was given and nothing else.
 */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    private final Context context;
    final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    @Override
    public Context getAppContext() {
        return context;
    }

    @Override
    public void release() {
    }
}
