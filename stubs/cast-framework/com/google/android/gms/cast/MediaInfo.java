// Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaInfo, written for
// running here without Google Play services: what to play (the content id is the URL the
// simulated receiver fetches), its stream type, duration, metadata and custom data.
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final long UNKNOWN_DURATION = -1L;

    private final String contentId;
    private String contentType;
    private int streamType;
    private long streamDuration = UNKNOWN_DURATION;
    private MediaMetadata metadata;
    private JSONObject customData;

    MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }

    public long getStreamDuration() { return streamDuration; }

    public JSONObject getCustomData() { return customData; }

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }

        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }

        public Builder setStreamType(int streamType) { info.streamType = streamType; return this; }

        public Builder setStreamDuration(long duration) {
            if (duration < 0 && duration != UNKNOWN_DURATION) throw new IllegalArgumentException("Invalid stream duration");
            info.streamDuration = duration;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }

        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }

        public MediaInfo build() { return info; }
    }
}
