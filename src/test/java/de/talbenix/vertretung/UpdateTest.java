/*
 * Walks the update flow that MainActivity's update button starts when info.json reports Version 2:
 * the storage permission request, the unknown-sources settings screen, the DownloadManager request
 * and the install intent. Each refusal along the way ends in a toast and opens the update URL in a
 * browser. The Robolectric shadows do nothing on their own, so the test grants permissions,
 * answers the settings screen, writes the downloaded file itself and sends the completion
 * broadcast.
 */
package de.talbenix.vertretung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Downloading and installing an update. */
public class UpdateTest extends AppTestBase {
    /** Robolectric puts the public folders outside its external storage folder; a device has them inside. */
    @Before
    public void joinExternalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
    }

    MainActivity startWithUpdate(String url) throws Exception {
        // The URL is inserted as given, so callers can pass it with or without a scheme.
        serve("info.json", "{\"Version\": 2, \"reason\": \"Neu\", \"UpdateURL\": \"" + url + "\"}");
        MainActivity activity = start();
        activity.findViewById(R.id.updateBtn).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The update first asks for write access to external storage.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        return activity;
    }

    void answer(MainActivity activity, int result) {
        if (result == PackageManager.PERMISSION_GRANTED)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivers the result under request code 1000, as if the system dialog had closed;
        // granting in the shadow first makes later permission checks agree with the answer.
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {result});
    }

    void assertManualInstall(MainActivity activity, String url) {
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Installiere die neue Version bitte manuell"));
        Intent browser = started(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Compares with the URL as the app opens it, which the callers pass in https form.
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void grantedAndAllowedUpdateIsDownloadedAndInstalled() throws Exception {
        MainActivity activity = startWithUpdate("updates.example/Vertretungsplan.apk");
        answer(activity, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult sources = shadowOf(activity).getNextStartedActivityForResult();
        // With the permission granted, the app next asks the user to allow installs from this
        // package.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, sources.intent.getAction());
        assertEquals("package:de.talbenix.vertretung", sources.intent.getDataString());
        // Installs are allowed in the shadow package manager before the result arrives, so the app
        // finds them allowed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(sources.intent, Activity.RESULT_OK, null);
        // Drains every activity started so far and asserts that none is the APK installer, which
        // must wait for the finished download.
        for (Intent next; (next = started(activity)) != null; )
            assertNotEquals("no installer before the download", "application/vnd.android.package-archive", next.getType());

        ShadowDownloadManager manager = shadowOf((DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE));
        DownloadManager.Request enqueued = null;
        // Probes download ids from 0 upward until the shadow returns the queued request.
        for (long id = 0; enqueued == null; id++) enqueued = manager.getRequest(id);
        ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
        // A URL without a scheme is requested over https.
        assertEquals("https://updates.example/Vertretungsplan.apk", request.getUri().toString());
        // The expected file name is Vertretungsplan, today's date as eight digits in yyyyMMdd
        // form, then .apk.
        String name = "Vertretungsplan" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".apk";
        assertTrue(request.getDestination().getPath().endsWith("/Download/" + name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.updateDownloadText).getVisibility());

        // The shadow DownloadManager transfers nothing, so the test fetches the file from the stub
        // server into the destination itself.
        serve("Vertretungsplan.apk", "apk");
        File apk = new File(request.getDestination().getPath());
        apk.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, apk.toPath());
        }
        // The completion broadcast starts the install step, and idle() runs the resulting
        // main-thread work.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals("Jetzt nur noch auf \"Installieren\" klicken...", ((TextView) activity.findViewById(R.id.updateDownloadText)).getText().toString());
        Intent install = started(activity);
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://de.talbenix.vertretung.provider", install.getDataString().substring(0, 41));
        assertTrue(install.getDataString().endsWith(name));
        // The installer is granted read access to that URI.
        assertNotEquals(0, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void deniedPermissionOpensHttpsUrlInBrowser() throws Exception {
        // An http URL is expected to be opened as https.
        MainActivity activity = startWithUpdate("http://updates.example/v.apk");
        answer(activity, PackageManager.PERMISSION_DENIED);
        assertManualInstall(activity, "https://updates.example/v.apk");
    }

    @Test
    public void refusedUnknownSourcesOpensUrlInBrowser() throws Exception {
        MainActivity activity = startWithUpdate("https://updates.example/v.apk");
        answer(activity, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult sources = shadowOf(activity).getNextStartedActivityForResult();
        // Refusing unknown sources falls back to a manual install.
        shadowOf(activity).receiveResult(sources.intent, Activity.RESULT_CANCELED, null);
        assertManualInstall(activity, "https://updates.example/v.apk");
    }
}
