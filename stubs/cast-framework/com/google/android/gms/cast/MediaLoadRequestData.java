// Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaLoadRequestData, written
// for running here without Google Play services: a load request (media and autoplay flag).
package com.google.android.gms.cast;

public class MediaLoadRequestData {
    private MediaInfo mediaInfo;
    private Boolean autoplay = Boolean.TRUE;

    MediaLoadRequestData() {}

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public Boolean getAutoplay() { return autoplay; }

    public static class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder() {}

        public Builder setMediaInfo(MediaInfo mediaInfo) { data.mediaInfo = mediaInfo; return this; }

        public Builder setAutoplay(Boolean autoplay) { data.autoplay = autoplay; return this; }

        public MediaLoadRequestData build() { return data; }
    }
}
