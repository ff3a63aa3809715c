// Stand-in for the host app's Ijk player (the real host can't run here): just the members the
// module's hooks look up. The position advances with the main looper's clock while playing.
package tv.danmaku.ijk.media.player;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class IjkMediaPlayer {
    private IjkMediaPlayerItem item;
    private boolean playing;
    private long basePositionMs;
    private long startedAt;
    public final List<Long> seeks = new ArrayList<>();

    public void setIjkMediaPlayerItem(IjkMediaPlayerItem item) { this.item = item; }

    public void start() {
        basePositionMs = getCurrentPosition();
        startedAt = SystemClock.uptimeMillis();
        playing = true;
    }

    public void seekTo(long ms) {
        seeks.add(ms);
        basePositionMs = ms;
        startedAt = SystemClock.uptimeMillis();
    }

    public long getCurrentPosition() {
        long pos = basePositionMs + (playing ? SystemClock.uptimeMillis() - startedAt : 0);
        return Math.min(pos, getDuration());
    }

    public long getDuration() { return item == null ? 0 : item.durationMs; }

    public boolean isPlaying() { return playing; }

    public void release() { playing = false; item = null; }
}
