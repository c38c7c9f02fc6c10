package com.minelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ApplicationPackageManager;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.CodeSigner;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Stand-in for the parts of Android that an app update goes through, where Robolectric leaves them out: the
 * "install unknown apps" settings screen (installPermission: the user returns from it having allowed or refused),
 * DownloadManager (Downloads: fetches a request's URL into its destination, then broadcasts ACTION_DOWNLOAD_COMPLETE
 * with the outcome's status and reason, as another app, to exported receivers), the package installer (an activity
 * for the install intent), and the package manager's reading of an APK (Archives: its manifest through Android's
 * parser, its v1 signers from its signature, both of the file as it is at the time of the call).
 * The installed app's signers are the host's fact: installedAs(apk) makes them those of apk.
 */
public final class Updates {
    private Updates() {}

    static void register() {
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        IntentFilter filter = IntentFilter.create(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages()).addActivityIfNotPresent(installer);
        shadowOf(packages()).addIntentFilterForActivity(installer, filter);
        shadowOf(packages()).setCanRequestPackageInstalls(false);
    }

    /** The user returns from the "install unknown apps" screen having allowed the app (or not). */
    public static void installPermission(boolean granted) {
        Host.answer(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, () -> shadowOf(packages()).setCanRequestPackageInstalls(granted),
            Activity.RESULT_CANCELED, null);
    }

    /** The installed app is signed as apk is. */
    public static void installedAs(String apk) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(packages()).getInternalMutablePackageInfo(app.getPackageName()).signatures = signers(new File(apk));
    }

    private static PackageManager packages() {
        return RuntimeEnvironment.getApplication().getPackageManager();
    }

    static Signature[] signers(File apk) throws Exception {
        try (JarFile jar = new JarFile(apk, true)) {
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            CodeSigner[] signers = manifest.getCodeSigners();
            if (signers == null) return null;
            Signature[] signatures = new Signature[signers.length];
            for (int i = 0; i < signers.length; i++) {
                signatures[i] = new Signature(signers[i].getSignerCertPath().getCertificates().get(0).getEncoded());
            }
            return signatures;
        }
    }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Archives extends ShadowApplicationPackageManager {
        @Implementation
        @SuppressWarnings("deprecation")
        protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
            // Robolectric keeps an archive's parsed resources by path: a copy under a new path is parsed, so that
            // the file as it is now is read, as on a phone.
            File copy = null;
            try {
                copy = File.createTempFile("archive", ".apk");
                Files.copy(new File(archiveFilePath).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                PackageInfo info = super.getPackageArchiveInfo(copy.getPath(), flags & ~PackageManager.GET_SIGNATURES);
                if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(copy);
                return info;
            } catch (Exception e) {
                return null;
            } finally {
                if (copy != null) copy.delete();
            }
        }
    }

    @Implements(DownloadManager.class)
    public static class Downloads extends ShadowDownloadManager {
        private static final Map<Long, Integer> reasons = new ConcurrentHashMap<>();

        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ShadowRequest shadow = Shadow.extract(request);
            Context app = RuntimeEnvironment.getApplication();
            new Thread(() -> {
                int status = DownloadManager.STATUS_SUCCESSFUL;
                int reason = 0;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
                    if (connection.getResponseCode() / 100 != 2) {
                        status = DownloadManager.STATUS_FAILED;
                        reason = connection.getResponseCode();
                    } else {
                        try (InputStream in = connection.getInputStream()) {
                            Files.copy(in, new File(shadow.getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (Exception e) {
                    status = DownloadManager.STATUS_FAILED;
                    reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
                }
                int outcome = status;
                int why = reason;
                new Handler(Looper.getMainLooper()).post(() -> {
                    shadow.setStatus(outcome);
                    reasons.put(id, why);
                    Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
                    // The download provider is an app of its own: its broadcast reaches only exported receivers.
                    for (ShadowApplication.Wrapper r : shadowOf((Application) app).getRegisteredReceivers()) {
                        if ((r.flags & Context.RECEIVER_NOT_EXPORTED) == 0 && r.intentFilter.matchAction(done.getAction())) {
                            r.broadcastReceiver.onReceive(r.context, done);
                        }
                    }
                });
            }).start();
            return id;
        }

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_REASON});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                ShadowRequest request = Shadow.extract(getRequest(id));
                cursor.addRow(new Object[] {id, request.getStatus(), reasons.getOrDefault(id, 0)});
            }
            return cursor;
        }
    }
}
