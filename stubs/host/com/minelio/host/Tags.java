/*
 * Answers metadata queries from jaudiotagger's parse of a temporary copy of the descriptor's
 * bytes.
 */
package com.minelio.host;

import android.media.MediaMetadataRetriever;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for Android's media metadata reader (MediaMetadataRetriever), which under Robolectric answers nothing for a
 * file descriptor: the audio-tag library jaudiotagger reads the real file (its format, MP3, M4A, FLAC, OGG or WAV,
 * told by its first bytes) for its tags, length, bitrate and embedded picture.
 */
@Implements(MediaMetadataRetriever.class)
public class Tags {
    static {
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
    }

    private AudioFile audio;

    /**
     * Offset and length are ignored and the whole rest of the descriptor is read, unlike Android,
     * which reads only length bytes starting at offset.
     */
    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            File copy = File.createTempFile("retriever", null);
            byte[] data = new FileInputStream(fd).readAllBytes();
            Files.write(copy.toPath(), data);
            String head = new String(data, 0, Math.min(12, data.length), StandardCharsets.ISO_8859_1);
            String format = head.startsWith("fLaC") ? "flac" : head.startsWith("OggS") ? "ogg"
                : head.startsWith("RIFF") && head.startsWith("WAVE", 8) ? "wav" : null;
            audio = format == null ? AudioFileIO.readMagic(copy) : AudioFileIO.readAs(copy, format);
            copy.delete();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Implementation
    protected String extractMetadata(int keyCode) {
        switch (keyCode) {
            case MediaMetadataRetriever.METADATA_KEY_TITLE: return tag(FieldKey.TITLE);
            case MediaMetadataRetriever.METADATA_KEY_ARTIST: return tag(FieldKey.ARTIST);
            case MediaMetadataRetriever.METADATA_KEY_ALBUM: return tag(FieldKey.ALBUM);
            case MediaMetadataRetriever.METADATA_KEY_GENRE: return tag(FieldKey.GENRE);
            case MediaMetadataRetriever.METADATA_KEY_YEAR: return tag(FieldKey.YEAR);
            case MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER:
                return tag(FieldKey.TRACK_TOTAL) == null ? tag(FieldKey.TRACK) : tag(FieldKey.TRACK) + "/" + tag(FieldKey.TRACK_TOTAL);
            case MediaMetadataRetriever.METADATA_KEY_DURATION:
                return String.valueOf(Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
            case MediaMetadataRetriever.METADATA_KEY_BITRATE: return String.valueOf(audio.getAudioHeader().getBitRateAsNumber() * 1000);
            // Any other key, such as METADATA_KEY_MIMETYPE, gives null in this stub, where Android
            // answers it for a readable file.
            default: return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        Artwork artwork = audio.getTag() == null ? null : audio.getTag().getFirstArtwork();
        return artwork == null ? null : artwork.getBinaryData();
    }

    private String tag(FieldKey key) {
        Tag tag = audio.getTag();
        String value = tag == null ? "" : tag.getFirst(key);
        return value.isEmpty() ? null : value;
    }
}
