// Stand-in for the host app's player core service (the real host can't run here): just the
// members the module's hooks look up. State 4 is playing; the position advances with the main
// looper's clock while playing.
package tv.danmaku.host;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

public class PlayerCoreService {
    private MediaResource resource;
    private int state;
    private int basePositionMs;
    private long startedAt;
    public final List<Integer> seeks = new ArrayList<>();

    public void setMediaResource(MediaResource resource) { this.resource = resource; }

    public MediaResource getMediaResource() { return resource; }

    public void resume() {
        basePositionMs = getCurrentPosition();
        startedAt = SystemClock.uptimeMillis();
        state = 4;
    }

    public void seekTo(int ms) {
        seeks.add(ms);
        basePositionMs = ms;
        startedAt = SystemClock.uptimeMillis();
    }

    public int getCurrentPosition() {
        long pos = basePositionMs + (state == 4 ? SystemClock.uptimeMillis() - startedAt : 0);
        return (int) Math.min(pos, getDuration());
    }

    public int getDuration() { return resource == null ? 0 : (int) resource.toJsonObject().optLong("timelength"); }

    public int getState() { return state; }

    public void release() { state = 0; resource = null; }
}
