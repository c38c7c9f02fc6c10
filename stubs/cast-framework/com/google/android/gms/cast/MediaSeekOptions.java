// Stand-in for the Google Cast SDK class com.google.android.gms.cast.MediaSeekOptions, written for
// running here without Google Play services: the position (ms) a seek goes to.
package com.google.android.gms.cast;

public class MediaSeekOptions {
    private long position;

    MediaSeekOptions() {}

    public long getPosition() { return position; }

    public static class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder() {}

        public Builder setPosition(long position) { options.position = position; return this; }

        public MediaSeekOptions build() { return options; }
    }
}
