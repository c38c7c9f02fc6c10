package com.minelio.host;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

/**
 * Stand-in for the phone's shared storage and its system folder picker, which Robolectric has not. Documents is the
 * storage provider under the external storage documents authority, over this machine's files (a document's id is its
 * absolute path): a folder's children (id, MIME type, display name), a document opened for reading. pick() is the
 * picker returning to the app's pending ACTION_OPEN_DOCUMENT_TREE with a folder's tree URI, or cancelled.
 */
public class Documents extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    static void register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(Documents.class).create(info);
    }

    /** The user picks folder in the system picker; null cancels it. */
    public static void pick(String folder) {
        Intent data = folder == null ? null : new Intent()
            .setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, new File(folder).getAbsolutePath()))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        Host.answer(Intent.ACTION_OPEN_DOCUMENT_TREE, () -> {}, folder == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        return rows(projection, new File(documentId));
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        File[] children = new File(parentDocumentId).listFiles();
        return rows(projection, children == null ? new File[0] : children);
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    private static Cursor rows(String[] projection, File... files) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection
            : new String[] {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME});
        for (File file : files) {
            String type = file.isDirectory() ? Document.MIME_TYPE_DIR : URLConnection.guessContentTypeFromName(file.getName());
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath())
                .add(Document.COLUMN_MIME_TYPE, type != null ? type : "application/octet-stream")
                .add(Document.COLUMN_DISPLAY_NAME, file.getName());
        }
        return cursor;
    }

    /** Android hands a ContentResolver query to a DocumentsProvider as its Bundle query; Robolectric calls the older one, which DocumentsProvider refuses. */
    @Implements(DocumentsProvider.class)
    public static class Transport {
        @RealObject private DocumentsProvider real;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return real.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}
