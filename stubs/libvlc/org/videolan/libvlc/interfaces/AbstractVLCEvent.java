/*
 * Stand-in for LibVLC's event base (org.videolan.android:libvlc-all), whose player is native
 * Android code that cannot run on the JVM.
 */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    public AbstractVLCEvent(int type) {
        this.type = type;
    }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
