/*
 * Lets the web layer pick a folder through the system document-tree picker, keep read access to it
 * across restarts, and later list audio files beneath it. pickDirectory launches the picker, and
 * pickDirectoryResult persists the read grant and returns the tree's content URI.
 * getFilesInDirectory and checkDirectoryPermission both take that URI back and look it up among
 * persisted grants. The listing then walks the tree recursively through traverseDirectory and
 * isAudioFile.
 */
package com.minelio.plugins.directorypicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

@CapacitorPlugin(name = "DirectoryPicker")
public class DirectoryPickerPlugin extends Plugin {
    private static final String TAG = "DirectoryPickerPlugin";

    @PluginMethod
    public void pickDirectory(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        // The result comes back through pickDirectoryResult, matched by the name given here.
        startActivityForResult(call, intent, "pickDirectoryResult");
    }

    @ActivityCallback
    private void pickDirectoryResult(PluginCall call, ActivityResult result) {
        // The saved call can be null in the callback, in which case there is nothing to resolve.
        if (call == null) return;

        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            Uri uri = result.getData().getData();
            if (uri != null) {
                // Only read access is persisted; this grant is what getFilesInDirectory and
                // checkDirectoryPermission later look for.
                getContext().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                JSObject ret = new JSObject();
                ret.put("path", uri.toString()); // Path is the content URI
                call.resolve(ret);
            } else {
                call.reject("Could not resolve directory URI.");
            }
        } else {
            call.reject("No directory selected.");
        }
    }

    @PluginMethod
    public void getFilesInDirectory(PluginCall call) {
        String pathStr = call.getString("path");
        if (pathStr == null) {
            call.reject("Directory path (URI) is required.");
            return;
        }
        Log.d(TAG, "Starting to get files in directory: " + pathStr);

        Uri directoryUri = Uri.parse(pathStr);
        ContentResolver contentResolver = getContext().getContentResolver();

        // Access is confirmed by exact equality with a persisted read grant, so the path must be
        // the same tree URI string that pickDirectory returned.
        boolean hasPermission = false;
        List<UriPermission> permissions = contentResolver.getPersistedUriPermissions();
        for (UriPermission p : permissions) {
            if (p.isReadPermission() && p.getUri().equals(directoryUri)) {
                hasPermission = true;
                break;
            }
        }

        if (!hasPermission) {
            Log.e(TAG, "No persisted URI permission found for: " + directoryUri.toString());
            call.reject("Permission for this directory was lost. Please re-add the source folder.");
            return;
        }

        List<String> audioFileUris = new ArrayList<>();
        try {
            // The tree's root document ID starts the walk; a URI that isn't a tree URI throws here
            // and is reported through the catch below.
            String rootDocId = DocumentsContract.getTreeDocumentId(directoryUri);
            traverseDirectory(directoryUri, rootDocId, audioFileUris);

            Log.d(TAG, "Found " + audioFileUris.size() + " audio files.");

            JSObject ret = new JSObject();
            ret.put("files", new JSArray(audioFileUris));
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Failed to list files in directory.", e);
            call.reject("Failed to list files in directory.", e);
        }
    }

    /**
     * Depth-first walk that appends the document URI of each matching file to fileList, recursing
     * into each child directory in cursor order.
     */
    private void traverseDirectory(Uri treeUri, String parentDocId, List<String> fileList) {
        ContentResolver resolver = getContext().getContentResolver();
        final String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE, DocumentsContract.Document.COLUMN_DISPLAY_NAME};
        final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, parentDocId);
        
        // Each level keeps its cursor open while its subdirectories are walked, and
        // try-with-resources closes it on exit.
        try (Cursor cursor = resolver.query(childrenUri, columns, null, null, null)) {
            if (cursor == null) {
                Log.w(TAG, "Query returned null cursor for: " + childrenUri);
                return;
            }
            while (cursor.moveToNext()) {
                // Indexes 0 to 2 follow the order of the columns array, so reordering one requires
                // reordering the other.
                final String docId = cursor.getString(0);
                final String mimeType = cursor.getString(1);
                final String displayName = cursor.getString(2);

                if (DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType)) {
                    traverseDirectory(treeUri, docId, fileList);
                } else if (isAudioFile(displayName, mimeType)) {
                    // The file's URI is built under the same tree URI, so it stays tied to the
                    // granted tree.
                    final Uri docUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, docId);
                    fileList.add(docUri.toString());
                }
            }
        } catch (Exception e) {
            // Errors in one subtree are logged and swallowed, so the caller still resolves with
            // whatever files were collected elsewhere.
            Log.e(TAG, "Error while traversing directory with parent ID: " + parentDocId, e);
        }
    }

    private boolean isAudioFile(String displayName, String mimeType) {
        if (displayName == null) return false; // Defensively handle null displayName
        // Only the file extension is checked; the MIME type is not used.
        final String lowerCaseName = displayName.toLowerCase();
        // The comparison uses the lowercased name, so "Track.FLAC" matches while "track.aac" does
        // not.
        return lowerCaseName.endsWith(".mp3") || lowerCaseName.endsWith(".m4a") || lowerCaseName.endsWith(".flac") || lowerCaseName.endsWith(".wav") || lowerCaseName.endsWith(".ogg");
    }

    @PluginMethod
    public void checkDirectoryPermission(PluginCall call) {
        String pathStr = call.getString("path");
        if (pathStr == null) {
            call.reject("Directory path (URI) is required.");
            return;
        }

        Uri directoryUri = Uri.parse(pathStr);
        ContentResolver contentResolver = getContext().getContentResolver();
        boolean hasPermission = false;
        JSObject ret = new JSObject();

        try {
            List<UriPermission> permissions = contentResolver.getPersistedUriPermissions();
            for (UriPermission p : permissions) {
                if (p.isReadPermission() && p.getUri().equals(directoryUri)) {
                    hasPermission = true;
                    break;
                }
            }
            ret.put("granted", hasPermission);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Permission check failed for URI: " + pathStr, e);
            ret.put("granted", false);
            call.resolve(ret);
        }
    }
}
