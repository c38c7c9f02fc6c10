/*
 * Exposes three calls to the web layer: reading the installed app's version, downloading an update
 * APK and handing it to the system installer, and reading tags from an audio file. The update flow
 * is downloadAndInstall, which may detour through the install-unknown-apps settings screen and its
 * activity callback, then executeDownload, which registers downloadReceiver and enqueues the
 * download. When the download completes, the receiver checks its status and calls installApk,
 * which checks the package name and signatures before launching the installer. The updateCall and
 * downloadId fields are shared across these steps, and cleanupAfterDownload resets both.
 * parseMusicMetadata shares no state with the update flow.
 */
package com.minelio.plugins.updater;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the plugin under the name "AppUpdater", which the web layer uses to reach its methods.
 */
@CapacitorPlugin(name = "AppUpdater", permissions = {
    @Permission(strings = { Manifest.permission.READ_EXTERNAL_STORAGE }, alias = "storage")
})
public class AppUpdaterPlugin extends Plugin {

    private static final String TAG = "AppUpdaterPlugin";

    // The pending call of the update flow, kept so the receiver, which runs after
    // downloadAndInstall has returned, can resolve or reject it; it is null when no update is
    // pending.
    private PluginCall updateCall;
    // The ID returned by DownloadManager.enqueue, or -1 when none is active; the receiver compares
    // it with each completion broadcast so other apps' downloads are ignored, and
    // downloadAndInstall refuses a new request while it is set.
    private long downloadId = -1;

    @Override
    protected void handleOnDestroy() {
        // The parent's teardown runs first, then the receiver is unregistered so the context holds
        // no registration for a destroyed plugin.
        super.handleOnDestroy();
        cleanupReceiver();
    }
    
    // Called on every cleanup path, including ones where the receiver was never registered, so an
    // IllegalArgumentException is expected here and only logged; other exceptions are logged and
    // swallowed too, so cleanup never throws.
    private void cleanupReceiver() {
        try {
            Context context = getContext();
            if (context != null) {
                context.unregisterReceiver(downloadReceiver);
                Log.d(TAG, "Successfully unregistered download receiver");
            }
        } catch (IllegalArgumentException e) {
            // Receiver was not registered or has already been unregistered
            Log.w(TAG, "Receiver not registered, could not unregister.", e);
        } catch (Exception e) {
            Log.e(TAG, "Error unregistering receiver", e);
        }
    }
    
    /**
     * Cleanup operations after download completion or failure
     */
    private void cleanupAfterDownload(Context context) {
        // Unregister receiver
        cleanupReceiver();
        
        // Clear call reference
        updateCall = null;
        
        // Reset download ID
        downloadId = -1;
        
        // With downloadId back at -1 and updateCall cleared, downloadAndInstall accepts a new
        // request, and the unregistered receiver gets no further broadcasts.
        Log.d(TAG, "Cleanup completed");
    }

    // Kept as one final instance so the object passed to registerReceiver is the same one later
    // passed to unregisterReceiver; it settles updateCall from the DownloadManager row of the
    // finished download.
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver received action: " + action);

            // We only care about the download complete event
            if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                Log.d(TAG, "Ignoring non-download action: " + action);
                return;
            }

            // When the broadcast carries no ID extra, -1 is used instead.
            long receivedDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "Download completion for ID: " + receivedDownloadId + ", expected ID: " + downloadId);
            // Only a completion for this plugin's own download, with a call still pending, is
            // handled; any other broadcast is ignored without cleanup, so the registration stays
            // in place for the real completion.
            if (downloadId == receivedDownloadId && updateCall != null) {
                try {
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if (downloadManager == null) {
                        Log.e(TAG, "DownloadManager service is null");
                        // Reject the plugin call promise so the app doesn't hang
                        if (updateCall != null) {
                            updateCall.reject("DownloadManager service unavailable");
                        }
                        // Returning from inside the try still runs the finally block, so this path
                        // also unregisters the receiver and resets state.
                        return;
                    }
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(receivedDownloadId);
                    
                    // A query filtered by a single ID yields at most one row, and
                    // try-with-resources closes the cursor on every exit.
                    try (Cursor cursor = downloadManager.query(query)) {
                        if (cursor != null && cursor.moveToFirst()) {
                            int statusColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                            // getColumnIndex returns -1 for a missing column; the status then
                            // becomes -1, which equals no status constant, so the failure branch
                            // below handles it.
                            int status = statusColumnIndex >= 0 ? cursor.getInt(statusColumnIndex) : -1;
                            Log.d(TAG, "Download status: " + status);

                            if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                Log.d(TAG, "Download complete and successful for ID: " + receivedDownloadId);
                                // Checks the file and starts the installer; installApk rejects
                                // updateCall itself for a missing file, a package or signature
                                // mismatch, or a launch error.
                                installApk();
                                // Notify the web layer that download is done
                                if (updateCall != null) {
                                    updateCall.resolve(new JSObject().put("value", "Update downloaded. Prompting for installation."));
                                }
                            } else {
                                int reasonColumnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                                int reason = reasonColumnIndex >= 0 ? cursor.getInt(reasonColumnIndex) : -1;
                                // For example, ERROR_INSUFFICIENT_SPACE becomes "Download failed:
                                // Insufficient Space". A non-successful status that is not a
                                // failure, such as paused, also lands here, and its reason code
                                // falls through to the default text.
                                String reasonStr = getDownloadErrorReason(reason);
                                Log.e(TAG, "Download failed for ID: " + receivedDownloadId + ". Status: " + status + ", Reason: " + reasonStr);
                                if (updateCall != null) {
                                    updateCall.reject("Download failed: " + reasonStr);
                                }
                            }
                        } else {
                            Log.e(TAG, "Download query returned no results for ID: " + receivedDownloadId);
                            if (updateCall != null) {
                                updateCall.reject("Download failed: Could not find download details after completion.");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Catches anything thrown while querying or installing so the call is rejected
                    // rather than left pending; the finally block below cleans up in every case.
                    Log.e(TAG, "Error processing download completion", e);
                    if (updateCall != null) {
                        updateCall.reject("Error during download completion: " + e.getMessage());
                    }
                } finally {
                    // --- Cleanup ---
                    cleanupAfterDownload(context);
                }
            } else {
                // No cleanup happens here, so the receiver keeps listening for the matching
                // download.
                Log.d(TAG, "ID mismatch or no active call. Ignoring.");
            }
        }
    };
    
    // Maps DownloadManager ERROR_* reason codes to readable labels; any other code, including -1
    // when the reason column is missing, gives "Unknown reason code: -1".
    private String getDownloadErrorReason(int reasonCode) {
        switch (reasonCode) {
            case DownloadManager.ERROR_CANNOT_RESUME: return "Cannot Resume";
            case DownloadManager.ERROR_DEVICE_NOT_FOUND: return "Device Not Found";
            case DownloadManager.ERROR_FILE_ALREADY_EXISTS: return "File Already Exists";
            case DownloadManager.ERROR_FILE_ERROR: return "File Error";
            case DownloadManager.ERROR_HTTP_DATA_ERROR: return "HTTP Data Error";
            case DownloadManager.ERROR_INSUFFICIENT_SPACE: return "Insufficient Space";
            case DownloadManager.ERROR_TOO_MANY_REDIRECTS: return "Too Many Redirects";
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE: return "Unhandled HTTP Code";
            case DownloadManager.ERROR_UNKNOWN: return "Unknown Error";
            default: return "Unknown reason code: " + reasonCode;
        }
    }

    @PluginMethod
    public void getAppVersion(PluginCall call) {
        try {
            Log.d(TAG, "Getting app version");
            Context context = getContext();
            if (context == null) {
                call.reject("Context is null");
                return;
            }
            PackageInfo pInfo;
            // API 33 added the PackageInfoFlags overload, so newer devices use it and older ones
            // use the int-flags overload; flags 0 asks only for basic fields such as the version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.PackageInfoFlags.of(0));
            } else {
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            }
            JSObject result = new JSObject();
            result.put("versionName", pInfo.versionName);
            // The int versionCode field, not longVersionCode, is what reaches the web layer.
            result.put("versionCode", pInfo.versionCode);
            Log.d(TAG, "Version: " + pInfo.versionName + " (" + pInfo.versionCode + ")");
            call.resolve(result);
        } catch (Exception e) {
            Log.e(TAG, "Error getting app version", e);
            // The exception is attached to the rejection so the web layer receives its details as
            // well as the message.
            call.reject("Unable to get package info: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        Log.d(TAG, "downloadAndInstall called. Current download ID: " + downloadId);
        // Allows one download at a time; a second request while a download ID is held is rejected
        // and leaves the first call untouched.
        if (this.downloadId != -1) {
            Log.w(TAG, "An update download is already in progress with ID: " + this.downloadId);
            call.reject("An update download is already in progress.");
            return;
        }
        
        // Stored before the permission check so both the direct path and the settings-callback
        // path can clean it up or settle it.
        this.updateCall = call; // Store call for later use

        // --- Check for install permission on API >= O ---
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Installing unknown apps is special app access that the user can only toggle in
            // system settings, so a settings screen is opened instead of a runtime permission
            // request.
            if (!getContext().getPackageManager().canRequestPackageInstalls()) {
                Log.d(TAG, "REQUEST_INSTALL_PACKAGES permission not granted. Requesting via settings.");
                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                settingsIntent.setData(Uri.parse("package:" + getContext().getPackageName()));
                // Capacitor saves the call and, when the settings screen returns, passes it to the
                // callback method named here.
                startActivityForResult(call, settingsIntent, "installUnknownSourcesPermissionCallback");
                return; // Wait for the activity result
            } else {
                Log.d(TAG, "REQUEST_INSTALL_PACKAGES permission already granted.");
            }
        } else {
            Log.d(TAG, "REQUEST_INSTALL_PACKAGES not applicable for API < O.");
        }
        // --- End of permission check ---

        // If permission was already granted or not needed, proceed with download
        executeDownload(call);
    }

    // Called when the user returns from the unknown-apps settings screen; the decision rests on
    // reading canRequestPackageInstalls again, and the result code is only logged.
    @ActivityCallback
    private void installUnknownSourcesPermissionCallback(PluginCall call, ActivityResult result) {
        if (call == null) {
            Log.w(TAG, "installUnknownSourcesPermissionCallback called with null call.");
            return;
        }
        Log.d(TAG, "installUnknownSourcesPermissionCallback received result. Result code: " + result.getResultCode());

        // The version check guards the API 26 method; downloadAndInstall only opens the settings
        // screen on API 26 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getContext().getPackageManager().canRequestPackageInstalls()) {
            Log.d(TAG, "REQUEST_INSTALL_PACKAGES permission granted after settings interaction. Proceeding with download.");
            executeDownload(call); // Now permission is granted, proceed
        } else {
            Log.d(TAG, "REQUEST_INSTALL_PACKAGES permission denied or user cancelled from settings. API >= O: " + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O));
            // The receiver was never registered on this path, so cleanup hits the expected
            // IllegalArgumentException in cleanupReceiver; it still clears updateCall.
            call.reject("Permission to install unknown apps was denied. Please enable it in settings to install updates.");
            
            // Clean up resources since we're not proceeding
            cleanupAfterDownload(getContext());
        }
    }

    private void executeDownload(PluginCall call) {
        Log.d(TAG, "Starting executeDownload method.");
        try {
            // The download source is the "url" option of the web call; a missing or empty value is
            // rejected before anything is registered or enqueued.
            String downloadUrl = call.getString("url");
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                Log.e(TAG, "No URL provided for download.");
                call.reject("Update URL is required.");
                return;
            }
            
            Log.d(TAG, "Download URL: " + downloadUrl);

            // Register the receiver FIRST to catch the completion broadcast.
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            Context context = getContext();
            if (context == null) {
                call.reject("Context is null for download.");
                return;
            }
            
            try {
                // Drops any earlier registration of the same receiver before registering it again;
                // an IllegalArgumentException here only means there was none.
                context.unregisterReceiver(downloadReceiver);
                Log.d(TAG, "Successfully unregistered previous download receiver.");
            } catch (IllegalArgumentException e) {
                Log.d(TAG, "Download receiver was not registered. No need to unregister.");
            }
            // From Android 13 a registered receiver must declare whether it is exported. It is
            // exported because the completion broadcast comes from the download provider, another
            // app; the receiver settles the call only for this download's ID.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(downloadReceiver, filter);
            }
            Log.d(TAG, "Registered broadcast receiver for download completion.");

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) {
                // Exceptions thrown in this method reach the catch below, which rejects the call
                // and unregisters the receiver just registered.
                throw new Exception("DownloadManager service not available. It might be disabled or missing.");
            }

            // The app-specific external files directory needs no storage permission and is also
            // where setDestinationInExternalFilesDir writes, so both resolve to the same folder.
            File externalFilesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (externalFilesDir == null) {
                throw new IOException("External storage for app-specific files is not available or path could not be resolved.");
            }
            if (!externalFilesDir.exists()) {
                if (!externalFilesDir.mkdirs()) {
                    throw new IOException("Could not create download directory: " + externalFilesDir.getAbsolutePath());
                }
            }
            Log.d(TAG, "Download directory: " + externalFilesDir.getAbsolutePath());
            // The same fixed file name is used by setDestinationInExternalFilesDir below and by
            // installApk; all three must stay the same or the installer will not find the file.
            File outputFile = new File(externalFilesDir, "minelio-update.apk");

            // If the old file cannot be deleted, only a warning is logged and the download is
            // still enqueued.
            if (outputFile.exists()) {
                if (!outputFile.delete()) {
                    Log.w(TAG, "Could not delete old update file at: " + outputFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "Deleted old update file.");
                }
            }
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
            request.setTitle("MineLio Update");
            request.setDescription("Downloading latest version...");
            // The system notification stays visible after the download completes, not only while
            // it runs.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setMimeType("application/vnd.android.package-archive");
            // Both Wi-Fi and mobile data are allowed, so the download is not held back waiting for
            // Wi-Fi.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "minelio-update.apk");
            // Storing the ID marks a download as active for the guard in downloadAndInstall and
            // lets the receiver match its completion broadcast.
            this.downloadId = downloadManager.enqueue(request);
            if (this.downloadId == -1) {
                throw new Exception("DownloadManager failed to enqueue the request. " +
                                    "This might happen if DownloadManager is disabled or the request is invalid.");
            }
            // The call is deliberately left unsettled here; the receiver resolves or rejects it
            // when the download finishes.
            Log.d(TAG, "Update download enqueued with ID: " + this.downloadId);
        } catch (Exception e) {
            Log.e(TAG, "FATAL error in executeDownload: " + e.getMessage(), e);
            call.reject("Failed to start download: " + e.getMessage());
            
            // Clean up resources since we are not proceeding
            cleanupAfterDownload(getContext());
        }
    }

    private void installApk() {
        Log.d(TAG, "Starting APK installation.");
        Context context = getContext();
        if (context == null) {
            Log.e(TAG, "Context is null during installation.");
            if (updateCall != null) updateCall.reject("Context unavailable during installation.");
            return;
        }

        // Rebuilds the path the download was written to, from the same directory and file name
        // used in executeDownload.
        File outputFile = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "minelio-update.apk");
        if (!outputFile.exists()) {
            Log.e(TAG, "Downloaded APK file not found at: " + outputFile.getAbsolutePath());
            if (updateCall != null) updateCall.reject("Downloaded file not found.");
            return;
        }
        
        Log.d(TAG, "APK file found at: " + outputFile.getAbsolutePath() + ", size: " + outputFile.length() + " bytes");

        // The installer is launched only for an APK with this app's package name and the same
        // signing certificates; otherwise the call is rejected and nothing is installed.
        if (!matchesInstalledApp(context, outputFile)) {
            Log.e(TAG, "Downloaded APK does not match this app's package name or signing certificate.");
            if (updateCall != null) updateCall.reject("Downloaded file does not match this app's package name or signing certificate.");
            return;
        }

        try {
            // The authority must match a FileProvider declared for this package; if none matches,
            // getUriForFile throws and the catch below rejects the call.
            Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", outputFile);
            Log.d(TAG, "Generated content URI for installer: " + apkUri.toString());

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from a plain context rather than
            // an activity.
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Grants the installer read access to the content URI; without it the installer cannot
            // open the file.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Check if there's an activity that can handle this intent to avoid a crash
            if (installIntent.resolveActivity(context.getPackageManager()) != null) {
                // The installer runs on its own, and the plugin receives no result of whether the
                // user completed the installation.
                context.startActivity(installIntent);
                Log.d(TAG, "Starting package installer activity.");
            } else {
                Log.e(TAG, "No activity found to handle APK installation.");
                if (updateCall != null) {
                    updateCall.reject("No app found to handle APK installation.");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error during APK installation: " + e.getMessage(), e);
            if (updateCall != null) {
                updateCall.reject("Installation error: " + e.getMessage());
            }
        }
    }
    
    // GET_SIGNATURES and the signatures field are deprecated, hence the suppression.
    @SuppressWarnings("deprecation")
    private boolean matchesInstalledApp(Context context, File apk) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Rejects an archive that cannot be parsed, carries no signatures, or declares a
            // different package name, as well as an installed package whose signatures are
            // unavailable.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || !context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            // Compares the certificates as sets, so order and duplicates do not matter: installed
            // {A} with archive {A} matches, while archive {A, B} or {B} does not.
            Set<Signature> expected = new HashSet<>(Arrays.asList(installed.signatures));
            Set<Signature> actual = new HashSet<>(Arrays.asList(archive.signatures));
            return expected.equals(actual);
        } catch (Exception e) {
            Log.e(TAG, "Error reading APK package info: " + e.getMessage(), e);
            return false;
        }
    }

    @PluginMethod
    public void parseMusicMetadata(PluginCall call) {
        Log.d(TAG, "parseMusicMetadata called.");
        // The "path" option is treated as a URI string, such as a content URI, and opened through
        // the ContentResolver rather than as a plain file path.
        String filePath = call.getString("path");
        if (filePath == null) {
            call.reject("File path (URI) is required.");
            return;
        }
        
        Log.d(TAG, "Parsing metadata for: " + filePath);
        Uri fileUri = Uri.parse(filePath);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        ParcelFileDescriptor pfd = null;
        ContentResolver resolver = getContext().getContentResolver();

        try {
            // Opens the file read-only; the descriptor is closed in the finally block whatever
            // happens.
            pfd = resolver.openFileDescriptor(fileUri, "r");
            if (pfd != null) {
                retriever.setDataSource(pfd.getFileDescriptor());
                
                // Extract metadata
                JSObject metadata = new JSObject();
                // extractMetadata returns null for an absent tag, so these fields may be sent to
                // the web layer as null.
                metadata.put("title", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
                metadata.put("artist", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
                metadata.put("album", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
                metadata.put("genre", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
                
                // Year - handle potential parsing errors
                String yearStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // An empty or non-numeric year is left out of the result instead of failing the
                // call.
                if (yearStr != null && !yearStr.isEmpty()) {
                    try {
                        metadata.put("year", Integer.parseInt(yearStr));
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "Could not parse year: " + yearStr);
                    }
                }

                // Track Number
                String trackStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
                if (trackStr != null && !trackStr.isEmpty()) {
                    try {
                        // Track tags of the form "3/12" keep only the part before the slash, so
                        // the result is 3; a plain "3" also gives 3.
                        metadata.put("trackNumber", Integer.parseInt(trackStr.split("/")[0]));
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "Could not parse track number: " + trackStr);
                    }
                } else {
                    // Try to extract from filename
                    String fileName = new File(fileUri.getPath()).getName();
                    
                    // First try the pattern with leading numbers (like "01 - Song Name.mp3")
                    Pattern trackPattern = Pattern.compile("^(\\d+)[\\s.\\-_]+");
                    Matcher matcher = trackPattern.matcher(fileName);
                    
                    if (matcher.find()) {
                        try {
                            // Integer.parseInt throws for a digit run too long for an int; the
                            // track number is then left out.
                            metadata.put("trackNumber", Integer.parseInt(matcher.group(1)));
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "Could not parse track number from filename: " + fileName);
                        }
                    } else {
                        // Then try the "Track X" pattern
                        Pattern altTrackPattern = Pattern.compile("^Track\\s+(\\d+)\\s*", Pattern.CASE_INSENSITIVE);
                        Matcher altMatcher = altTrackPattern.matcher(fileName);
                        
                        if (altMatcher.find()) {
                            try {
                                metadata.put("trackNumber", Integer.parseInt(altMatcher.group(1)));
                            } catch (NumberFormatException e) {
                                Log.w(TAG, "Could not parse track number from filename: " + fileName);
                            }
                        }
                    }
                }

                // Duration - handle potential parsing errors
                String durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (durationStr != null && !durationStr.isEmpty()) {
                    try {
                        // The tag holds milliseconds, so it is divided by 1000.0 to give seconds
                        // with a fraction: "215500" becomes 215.5.
                        metadata.put("duration", Long.parseLong(durationStr) / 1000.0);
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "Could not parse duration: " + durationStr);
                    }
                }
                
                // Cover art (embedded picture)
                byte[] embeddedPicture = retriever.getEmbeddedPicture();
                if (embeddedPicture != null) {
                    // NO_WRAP keeps the Base64 text on one line so the web layer can use it
                    // directly as a data string.
                    metadata.put("coverArt", Base64.encodeToString(embeddedPicture, Base64.NO_WRAP));
                }

                // Bitrate
                String bitrateStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                if (bitrateStr != null && !bitrateStr.isEmpty()) {
                    try {
                        // The bitrate tag is in bits per second and is passed through unchanged.
                        metadata.put("bitrate", Integer.parseInt(bitrateStr));
                    } catch (NumberFormatException nfe) {
                        Log.w(TAG, "Could not parse bitrate: " + bitrateStr);
                    }
                }

                Log.d(TAG, "Successfully parsed metadata.");
                call.resolve(metadata);

            } else {
                // openFileDescriptor returned null, so there was nothing to read.
                call.reject("Could not open file descriptor for URI: " + filePath);
            }
        } catch (Exception e) {
            Log.e(TAG, "Metadata parsing error for " + filePath + ": " + e.getMessage(), e);
            call.reject("Could not parse metadata: " + e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the descriptor and the retriever are released on
            // every path.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing ParcelFileDescriptor: " + e.getMessage());
                }
            }
            try {
                // release is declared to throw IOException in the compiled SDK, which is why the
                // catch is needed.
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "Error releasing MediaMetadataRetriever: " + e.getMessage());
            }
        }
    }
}
