// Stand-in for the host app's media resource (the real host can't run here): the play info as
// JSON (timelength in ms, dash.audio tracks, vod_index), as the module reads it.
package tv.danmaku.host;

import org.json.JSONObject;

public class MediaResource {
    private final JSONObject json;

    public MediaResource(JSONObject json) { this.json = json; }

    public JSONObject toJsonObject() { return json; }
}
