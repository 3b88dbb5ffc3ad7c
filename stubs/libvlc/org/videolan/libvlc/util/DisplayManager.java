/* Stand-in for LibVLC's external display helper (org.videolan.android:libvlc-all): a type only. */
package org.videolan.libvlc.util;

public class DisplayManager {
}
