/*
 * Stand-in for LibVLC's MediaPlayer (org.videolan.android:libvlc-all), whose decoder and renderer
 * are native Android code that cannot run on the JVM. Only the members that the app calls, named
 * and typed as LibVLC's own. It opens the media's address with the media's ":http-user-agent="
 * option; an HTTP failure is an error event; a good answer is a small JSON description
 * ({"length": ms, 0 for live, "audio": [names], "subtitles": [names]}). Playing time runs on
 * SystemClock times the rate and reaches an end event at the length. Events come on the main
 * looper, as LibVLC delivers them.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Opening = 0x102;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int LengthChanged = 0x111;
        public static final int ESAdded = 0x114;

        protected Event(int type) {
            super(type);
        }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> {
    }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable end = this::reachEnd;
    private EventListener listener;
    private IMedia media;
    private int generation;
    private boolean opened;
    private boolean wanted;
    private long length;
    private long base;
    private long startedAt = -1;
    private float rate = 1f;
    private TrackDescription[] audio = new TrackDescription[0];
    private TrackDescription[] spu = new TrackDescription[0];
    private int audioTrack = -1;
    private int spuTrack = -1;

    public MediaPlayer(ILibVLC libVLC) {
    }

    /**
     * Nothing is drawn in this stub, unlike LibVLC, which renders the video into the given layout.
     */
    public void attachViews(VLCVideoLayout layout, DisplayManager display, boolean subtitles, boolean textureView) {
    }

    public void detachViews() {
    }

    public synchronized void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(IMedia media) {
        stop();
        this.media = media;
    }

    public void play() {
        if (media == null) return;
        wanted = true;
        if (opened) {
            start();
            return;
        }
        int version = ++generation;
        IMedia current = media;
        emit(Event.Opening);
        // Instead of decoding the media as LibVLC does, this stub fetches the address over HTTP on
        // a plain thread.
        new Thread(() -> open(current, version), "libvlc-stand-in").start();
    }

    private void open(IMedia current, int version) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(current.getUri().toString()).openConnection();
            String agent = current instanceof Media ? ((Media) current).option(":http-user-agent=", "LibVLC") : "LibVLC";
            connection.setRequestProperty("User-Agent", agent);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            if (connection.getResponseCode() >= 400) throw new IllegalStateException("HTTP " + connection.getResponseCode());
            String text;
            try (InputStream input = connection.getInputStream()) {
                text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
            JSONObject description = new JSONObject(text);
            handler.post(() -> opened(version, description));
        } catch (Exception error) {
            handler.post(() -> {
                if (version == generation) emit(Event.EncounteredError);
            });
        }
    }

    private void opened(int version, JSONObject description) {
        if (version != generation) return;
        opened = true;
        length = Math.max(0L, description.optLong("length"));
        audio = tracks(description.optJSONArray("audio"));
        spu = tracks(description.optJSONArray("subtitles"));
        audioTrack = audio.length > 0 ? 0 : -1;
        spuTrack = -1;
        emit(Event.LengthChanged);
        emit(Event.ESAdded);
        if (wanted) start();
    }

    private static TrackDescription[] tracks(JSONArray names) {
        int count = names == null ? 0 : names.length();
        TrackDescription[] result = new TrackDescription[count];
        for (int index = 0; index < count; index++) result[index] = new TrackDescription(index, names.optString(index));
        return result;
    }

    private void start() {
        if (startedAt >= 0) return;
        if (length > 0 && base >= length) base = 0;
        startedAt = SystemClock.uptimeMillis();
        schedule();
        emit(Event.Playing);
    }

    public void pause() {
        wanted = false;
        if (startedAt < 0) return;
        base = getTime();
        startedAt = -1;
        handler.removeCallbacks(end);
        emit(Event.Paused);
    }

    public void stop() {
        generation++;
        boolean wasOpen = opened;
        opened = false;
        wanted = false;
        startedAt = -1;
        base = 0;
        length = 0;
        handler.removeCallbacks(end);
        if (wasOpen) emit(Event.Stopped);
    }

    public void release() {
        stop();
        listener = null;
    }

    public boolean isPlaying() {
        return startedAt >= 0;
    }

    /**
     * Here seekability comes only from a positive length, whereas LibVLC reports what the stream
     * allows.
     */
    public boolean isSeekable() {
        return length > 0;
    }

    public long getLength() {
        return length;
    }

    public long getTime() {
        if (startedAt < 0) return base;
        long time = base + (long) ((SystemClock.uptimeMillis() - startedAt) * rate);
        return length > 0 ? Math.min(time, length) : time;
    }

    public long setTime(long time) {
        if (!isSeekable()) return -1;
        base = Math.max(0L, Math.min(time, length));
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
        schedule();
        return base;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float value) {
        base = getTime();
        if (startedAt >= 0) startedAt = SystemClock.uptimeMillis();
        rate = value;
        schedule();
    }

    public TrackDescription[] getAudioTracks() {
        return audio;
    }

    public TrackDescription[] getSpuTracks() {
        return spu;
    }

    public int getAudioTrack() {
        return audioTrack;
    }

    public int getSpuTrack() {
        return spuTrack;
    }

    public boolean setAudioTrack(int id) {
        if (id < 0 || id >= audio.length) return false;
        audioTrack = id;
        return true;
    }

    public boolean setSpuTrack(int id) {
        if (id < -1 || id >= spu.length) return false;
        spuTrack = id;
        return true;
    }

    private void schedule() {
        handler.removeCallbacks(end);
        if (startedAt < 0 || length <= 0) return;
        handler.postDelayed(end, (long) Math.ceil((length - getTime()) / rate));
    }

    private void reachEnd() {
        base = length;
        startedAt = -1;
        wanted = false;
        emit(Event.EndReached);
    }

    private void emit(int type) {
        EventListener current = listener;
        if (current != null) current.onEvent(new Event(type));
    }
}
