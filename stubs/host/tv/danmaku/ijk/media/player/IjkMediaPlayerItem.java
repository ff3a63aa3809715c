// Stand-in for the host app's player item and its DASH media asset (the real host can't run
// here): fields and getters as the module's extraction reads them.
package tv.danmaku.ijk.media.player;

import java.util.List;
import java.util.Map;

public class IjkMediaPlayerItem {
    public final long mCid;
    public final MediaAsset mMediaAsset;
    public final ConfigParams mConfigParams;
    final long durationMs;

    public IjkMediaPlayerItem(long cid, long durationMs, List<Stream> streams, ConfigParams config) {
        this.mCid = cid;
        this.durationMs = durationMs;
        this.mMediaAsset = new MediaAsset(streams);
        this.mConfigParams = config;
    }

    public static class MediaAsset {
        private final List<Stream> streamList;

        MediaAsset(List<Stream> streams) { this.streamList = streams; }

        public List<Stream> getStreamList() { return streamList; }
    }

    public static class Stream {
        private final String type;
        private final int id;
        private final int bandwidth;
        private final int drmType;
        private final List<Segment> segmentList;

        public Stream(String type, int id, int bandwidth, int drmType, List<Segment> segments) {
            this.type = type;
            this.id = id;
            this.bandwidth = bandwidth;
            this.drmType = drmType;
            this.segmentList = segments;
        }

        public String getStreamType() { return type; }
        public int getId() { return id; }
        public int getBandwidth() { return bandwidth; }
        public int getDrmType() { return drmType; }
        public List<Segment> getSegmentList() { return segmentList; }
    }

    public static class Segment {
        private final String url;
        private final List<String> backupUrls;
        private final long duration;

        public Segment(String url, List<String> backupUrls, long durationMs) {
            this.url = url;
            this.backupUrls = backupUrls;
            this.duration = durationMs;
        }

        public String getUrl() { return url; }
        public List<String> getBackupUrls() { return backupUrls; }
        public long getDuration() { return duration; }
    }

    public static class ConfigParams {
        public final String mUserAgent;
        public final Map<String, String> mHeaders;

        public ConfigParams(String userAgent, Map<String, String> headers) {
            this.mUserAgent = userAgent;
            this.mHeaders = headers;
        }
    }
}
