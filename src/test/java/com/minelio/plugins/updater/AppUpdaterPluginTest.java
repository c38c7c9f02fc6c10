/*
 * Tests the AppUpdater plugin through Host: its version report, tag reading from audio files
 * reached by document URIs, and the download-and-install flow. Host starts before each test and
 * finishes after, together with the APK server if the test started one. Audio fixtures are written
 * to a temporary folder, tagged with jaudiotagger or produced by javax.sound, then passed as
 * tree-based document URIs. The install tests build three signed APKs with keytool, aapt and
 * jarsigner, serve them over HTTP, and await each call's reply by its id while answering the
 * install-permission prompt through Updates.
 */
package com.minelio.plugins.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.DocumentsContract;
import android.util.Base64;

import com.minelio.host.Documents;
import com.minelio.host.Host;
import com.minelio.host.MusicServer;
import com.minelio.host.Updates;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterPluginTest {
    /**
     * Expected for both a foreign package and a foreign signing key, so the message does not say
     * which check failed.
     */
    private static final String MISMATCH = "Downloaded file does not match this app's package name or signing certificate.";
    /**
     * Static so the APKs are built once per test JVM and reused by later tests; serve() fills it
     * on first use.
     */
    private static File apks;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by serve(), hence the null check in finish().
     */
    private MusicServer server;

    @Before
    public void start() throws Exception {
        Host.start(null);
    }

    @After
    public void finish() {
        Host.finish();
        if (server != null) server.stop();
    }

    @Test
    public void getAppVersionGivesTheManifestVersion() throws Exception {
        JSONObject data = Host.invoke("AppUpdater", "getAppVersion", new JSONObject()).getJSONObject("data");
        // The expected values are those of the manifest the test build runs with.
        assertEquals("1.0", data.getString("versionName"));
        assertEquals(1, data.getInt("versionCode"));
    }

    @Test
    public void parseMusicMetadataGivesTheFileTags() throws Exception {
        byte[] art = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        // Year "2001" and track "3" go into the tags, so the expected values below come from the
        // tags and not from the file name.
        JSONObject data = parse(mp3("song.mp3", "2001", "3", art)).getJSONObject("data");
        assertEquals("Song|Band|Record|Rock|2001|3|128000", String.join("|", data.getString("title"), data.getString("artist"),
            data.getString("album"), data.getString("genre"), data.getString("year"), data.getString("trackNumber"), data.getString("bitrate")));
        // At 128 kbps a 417-byte frame holds about 26 ms of audio, so 200 frames last about 5.2 s;
        // the tolerance allows for rounding.
        assertEquals(5.2, data.getDouble("duration"), 0.1);
        // The cover art is expected back as exactly the stored bytes, base64 without line breaks.
        assertEquals(Base64.encodeToString(art, Base64.NO_WRAP), data.getString("coverArt"));
    }

    @Test
    public void trackNumberComesFromTheNameWhenUntaggedAndAYearNotANumberIsLeftOut() throws Exception {
        // No track tag is set here, so 1 has to come from the leading "01" of the name; "unknown"
        // is not a number and the year key is expected to be absent.
        JSONObject first = parse(mp3("01 - x.mp3", "unknown", null, null)).getJSONObject("data");
        assertEquals(1, first.getInt("trackNumber"));
        assertFalse(first.has("year"));
        JSONObject untagged = parse(wav("Track 7.wav")).getJSONObject("data");
        assertEquals(7, untagged.getInt("trackNumber"));
        // 8000 one-byte samples at 8000 Hz, 8-bit mono, make exactly 1.0 s.
        assertEquals(1.0, untagged.getDouble("duration"), 0.01);
    }

    @Test
    public void downloadAndInstallStartsTheInstallerOnlyForAMatchingUpdate() throws Exception {
        serve();
        // Points Updates.installedAs at the matching APK before the first download.
        Updates.installedAs(new File(apks, "update.apk").getPath());
        int from = Host.replies.size();
        String id = update("update.apk");
        // Lets queued work run before the permission answer is given.
        Host.pump(100);
        Updates.installPermission(true);
        assertTrue(Host.await(id, from, 20000).getBoolean("success"));
        int installers = Host.started.size();
        // The installer is expected to be the last activity started when the call succeeds.
        Intent install = Host.started.get(installers - 1).intent;
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The download is expected to be saved under a fixed name and handed over through the
        // app's file provider.
        assertEquals("content://com.minelio.app.fileprovider/downloads/minelio-update.apk", install.getDataString());
        for (String apk : new String[] {"package.apk", "signer.apk"}) {
            from = Host.replies.size();
            assertEquals(apk, MISMATCH, error(Host.await(update(apk), from, 20000)));
        }
        // Only activities started after the successful install are checked, so neither rejected
        // APK may have started an installer.
        assertFalse(Host.started.stream().skip(installers).anyMatch(s -> Intent.ACTION_VIEW.equals(s.intent.getAction())));
    }

    @Test
    public void refusedPermissionSecondUpdateAndFailedDownloadReject() throws Exception {
        serve();
        int from = Host.replies.size();
        String id = update("update.apk");
        Host.pump(100);
        Updates.installPermission(false);
        assertEquals("Permission to install unknown apps was denied. Please enable it in settings to install updates.", error(Host.await(id, from, 20000)));
        // Lets the next downloads go ahead without another permission prompt.
        shadowOf(Host.activity().getPackageManager()).setCanRequestPackageInstalls(true);
        from = Host.replies.size();
        // missing.apk is not served, so this download is expected to end with the 404 error below.
        String first = update("missing.apk");
        // The second call is made while missing.apk is still downloading, so it is rejected at
        // once and its reply is awaited before the first's.
        assertEquals("An update download is already in progress.", error(Host.await(update("update.apk"), from, 20000)));
        assertEquals("Download failed: Unknown reason code: 404", error(Host.await(first, from, 20000)));
    }

    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    private String update(String apk) throws Exception {
        // Points at the APK server on whatever port it actually bound.
        return Host.call("AppUpdater", "downloadAndInstall", new JSONObject().put("url", "http://127.0.0.1:" + server.getListeningPort() + "/" + apk));
    }

    private static JSONObject parse(String uri) throws Exception {
        return Host.invoke("AppUpdater", "parseMusicMetadata", new JSONObject().put("path", uri));
    }

    /** A 5.2 s MP3 (200 silent 128 kbps frames) with tags; its document URI in the storage provider. */
    private String mp3(String name, String year, String track, byte[] art) throws Exception {
        // Named by the caller so that track numbers can be read from the file name.
        File file = new File(tmp.getRoot(), name);
        // Each frame is a 4-byte header followed by silence, 417 bytes in all.
        byte[] frame = new byte[417];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) 0x90;
        frame[3] = 0x64;
        try (OutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 200; i++) out.write(frame);
        }
        // Tags are added after the audio is written, and commit() stores them in the file.
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, "Song");
        tag.setField(FieldKey.ARTIST, "Band");
        tag.setField(FieldKey.ALBUM, "Record");
        tag.setField(FieldKey.GENRE, "Rock");
        tag.setField(FieldKey.YEAR, year);
        if (track != null) tag.setField(FieldKey.TRACK, track);
        // The total is written only with a track number, so untagged files have neither.
        if (track != null) tag.setField(FieldKey.TRACK_TOTAL, "12");
        if (art != null) {
            Artwork artwork = ArtworkFactory.getNew();
            artwork.setBinaryData(art);
            artwork.setMimeType("image/png");
            tag.setField(artwork);
        }
        audio.commit();
        return document(file);
    }

    /** An untagged WAV (1 s of 8 kHz 8-bit mono); its document URI. */
    private String wav(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), format, 8000), AudioFileFormat.Type.WAVE, file);
        return document(file);
    }

    private String document(File file) {
        // A tree URI for the temporary folder, then a document URI inside it whose document id is
        // the file's path, under the Documents authority.
        return DocumentsContract.buildDocumentUriUsingTree(DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, tmp.getRoot().getPath()), file.getPath()).toString();
    }

    /** Serves the test APKs (made once): update.apk (this app, key "app"), package.apk (another package), signer.apk (key "other"). */
    private void serve() throws Exception {
        // Building the APKs needs keytool, aapt and jarsigner on the PATH and framework-res.apk at
        // the fixed path.
        if (apks == null) {
            File dir = Files.createTempDirectory("apks").toFile();
            for (String key : new String[] {"app", "other"}) {
                // Two EC keys under alias "k", one per key name, used below to sign as this app or
                // as another signer.
                run(dir, "keytool", "-genkeypair", "-keystore", key + ".p12", "-storepass", "secret", "-alias", "k", "-keyalg", "EC", "-dname", "CN=" + key);
            }
            // Each row gives file name, manifest package and signing key: update.apk matches on
            // both, package.apk differs in package, signer.apk in key.
            String[][] made = {{"update.apk", "com.minelio.app", "app"}, {"package.apk", "com.minelio.other", "app"}, {"signer.apk", "com.minelio.app", "other"}};
            for (String[] apk : made) {
                // The manifest is rewritten for each APK before aapt packages it.
                Files.writeString(new File(dir, "AndroidManifest.xml").toPath(), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + apk[1] + "\"/>");
                run(dir, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk[0]);
                run(dir, "jarsigner", "-keystore", apk[2] + ".p12", "-storepass", "secret", apk[0], "k");
            }
            apks = dir;
        }
        // Port 0 lets a free port be chosen; update() reads it back with getListeningPort().
        server = new MusicServer(apks, null, 0);
    }

    /**
     * Runs one command in dir with the test's console and fails the test unless it ends within 60
     * s with exit code 0.
     */
    private static void run(File dir, String... command) throws Exception {
        Process process = new ProcessBuilder(command).directory(dir).inheritIO().start();
        // The && keeps exitValue() from being called on a process still running, where it would
        // throw.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0);
    }
}
