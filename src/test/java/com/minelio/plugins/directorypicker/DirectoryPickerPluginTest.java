/*
 * Tests the DirectoryPicker plugin under Robolectric, using `Documents.pick` to stand in for the
 * user's choice in the system folder picker. A pick yields a tree URI. The tests then check that
 * the permission check and the recursive audio listing accept only a tree that was picked, and
 * that a cancelled pick is refused.
 */
package com.minelio.plugins.directorypicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.provider.DocumentsContract;

import com.minelio.host.Documents;
import com.minelio.host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DirectoryPickerPluginTest {
    /**
     * JUnit deletes this folder after each test, so every test picks from an empty `music` folder.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File music;

    @Before
    public void start() throws Exception {
        Host.start(null);
        music = tmp.newFolder("music");
    }

    @After
    public void finish() {
        Host.finish();
    }

    private static JSONObject pick(File folder) throws Exception {
        // The reply count is taken before the call, so `Host.await` only considers replies that
        // arrive after it.
        int from = Host.replies.size();
        String id = Host.call("DirectoryPicker", "pickDirectory", new JSONObject());
        // The pump lets the picker request start before `Documents.pick` answers it.
        Host.pump(100);
        // A null path stands for a cancelled pick.
        Documents.pick(folder == null ? null : folder.getPath());
        return Host.await(id, from, 10000);
    }

    private static JSONObject call(String method, String path) throws Exception {
        return Host.invoke("DirectoryPicker", method, new JSONObject().put("path", path));
    }

    private static String tree(File folder) {
        // The expected tree URI uses the folder's file path as the tree document id.
        return DocumentsContract.buildTreeDocumentUri(Documents.AUTHORITY, folder.getPath()).toString();
    }

    @Test
    public void pickDirectoryGivesTheFolderTreeUri() throws Exception {
        assertEquals(tree(music), pick(music).getJSONObject("data").getString("path"));
    }

    @Test
    public void checkDirectoryPermissionIsTrueForThePickedTreeOnly() throws Exception {
        String path = pick(music).getJSONObject("data").getString("path");
        assertTrue(call("checkDirectoryPermission", path).getJSONObject("data").getBoolean("granted"));
        // A folder that was never picked must report no grant, even under the same temporary root.
        assertFalse(call("checkDirectoryPermission", tree(tmp.newFolder("other"))).getJSONObject("data").getBoolean("granted"));
    }

    @Test
    public void getFilesInDirectoryWalksNestedFoldersAndKeepsAudioNames() throws Exception {
        Set<String> expected = new HashSet<>();
        // Mixes audio and non-audio names at three depths, so both the recursive walk and the
        // filter are tested.
        for (String name : new String[] {"a.mp3", "cover.jpg", "b.aac", "sub/c.FLAC", "sub/notes.txt", "sub/deep/d.ogg", "sub/deep/e.wav", "f.m4a"}) {
            File file = new File(music, name);
            file.getParentFile().mkdirs();
            file.createNewFile();
            // Only names ending in mp3, FLAC, ogg, wav or m4a are expected back, so `b.aac`,
            // `cover.jpg` and `notes.txt` must be left out.
            if (name.matches(".*\\.(mp3|FLAC|ogg|wav|m4a)")) {
                // Each expected entry is a document URI under the picked tree, with the file's
                // path as document id.
                expected.add(DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree(music)), file.getPath()).toString());
            }
        }
        JSONArray files = call("getFilesInDirectory", pick(music).getJSONObject("data").getString("path")).getJSONObject("data").getJSONArray("files");
        Set<String> found = new HashSet<>();
        for (int i = 0; i < files.length(); i++) found.add(files.getString(i));
        assertEquals(expected, found);
    }

    @Test
    public void aCancelledPickAndATreeWithoutGrantAreRefused() throws Exception {
        assertEquals("No directory selected.", pick(null).getJSONObject("error").getString("message"));
        // `music` was never picked in this test, so listing its tree is expected to fail with the
        // lost-permission message.
        assertEquals("Permission for this directory was lost. Please re-add the source folder.",
            call("getFilesInDirectory", tree(music)).getJSONObject("error").getString("message"));
    }
}
