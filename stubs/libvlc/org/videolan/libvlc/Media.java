/*
 * Stand-in for LibVLC's media (org.videolan.android:libvlc-all): an address and its options, of
 * which the player reads ":http-user-agent=".
 */
package org.videolan.libvlc;

import android.net.Uri;
import java.util.ArrayList;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;
    final List<String> options = new ArrayList<>();

    /**
     * libVLC is ignored here, whereas LibVLC's own Media builds its native media from it.
     */
    public Media(ILibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    @Override
    public void addOption(String option) {
        options.add(option);
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    String option(String prefix, String fallback) {
        for (String option : options) {
            if (option.startsWith(prefix)) return option.substring(prefix.length());
        }
        return fallback;
    }

    @Override
    public void release() {
    }
}
