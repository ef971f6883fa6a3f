// Stand-in for the device in the start: runs the app under Robolectric against StubServer, carries out
// the actions of a plain text file (one a line, see README) and prints the screen after each.
package de.talbenix.vertretung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Drives the app under Robolectric by keeping its own stack of activity controllers. Each action
 * from the file acts on the top activity, then settle runs due work, drops finished activities and
 * opens newly started ones. After that, show prints the top screen, the newest toast and the
 * collected off-screen events.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartDriver.AffinityShadow.class)
public class StartDriver {

    /** Marks finishAffinity, which empties the whole stack. */
    @Implements(Activity.class)
    public static class AffinityShadow extends ShadowActivity {
        static boolean affinityFinished;

        @Implementation
        protected void finishAffinity() {
            affinityFinished = true;
            super.finishAffinity();
        }
    }

    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Application app;
    private int toasts;
    private int downloads;
    private long nextDownloadId;
    /** The REQUEST_PERMISSIONS intent that the app started last, answered by grant / deny. */
    private Intent permissionRequest;
    /** What happened off screen during the last action, printed after its screen. */
    private final List<String> events = new ArrayList<>();

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File(System.getProperty("data", "stubs/data")));
        try {
            app = RuntimeEnvironment.getApplication();
            // AsyncTask work runs inline on the calling thread here, where Android would run it on
            // a background executor, so each task has finished before the action returns.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            // Robolectric keeps the public folders outside its external storage folder; a device has them inside.
            ShadowEnvironment.setExternalStorageDirectory(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
            open(new Intent(app, MainActivity.class));
            show("start");
            for (String line : Files.readAllLines(new File(System.getProperty("actions", "stubs/actions.txt")).toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (stack.isEmpty() && !line.equals("restart")) {
                    System.out.println("(the app has ended; '" + line + "' left undone)");
                    break;
                }
                act(line.split("\\s+", 2));
                show(line);
            }
        } finally {
            server.stop();
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void act(String[] a) throws Exception {
        String arg = a.length > 1 ? a[1] : "";
        // Only the activities are ended; the JVM, the Application object and static fields stay as
        // they were, unlike a device where a killed process starts fresh.
        if (a[0].equals("restart")) {
            closeAll();
            open(new Intent(app, MainActivity.class));
            return;
        }
        Activity top = top();
        switch (a[0]) {
            case "tap": view(arg).performClick(); break;
            case "check": ((CompoundButton) view(arg)).setChecked(true); break;
            case "uncheck": ((CompoundButton) view(arg)).setChecked(false); break;
            case "link": {
                TextView t = (TextView) view(arg);
                ((Spanned) t.getText()).getSpans(0, t.getText().length(), ClickableSpan.class)[0].onClick(t);
                break;
            }
            case "pick": {
                String[] p = arg.split("\\s+", 2);
                Spinner spinner = (Spinner) view(p[0]);
                for (int i = 0; i < spinner.getCount(); i++)
                    if (spinner.getItemAtPosition(i).toString().equals(p[1])) spinner.setSelection(i);
                break;
            }
            case "time": {
                String[] t = arg.split(":");
                TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
                dialog.updateTime(Integer.parseInt(t[0]), Integer.parseInt(t[1]));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                break;
            }
            // Back is a direct call to onBackPressed, without the key event a device would send
            // first.
            case "back": top.onBackPressed(); break;
            // Only the main looper's clock is moved forward; no real time passes, and other
            // threads are not waited for.
            case "wait": ShadowLooper.idleMainLooper((long) (Double.parseDouble(arg) * 1000), TimeUnit.MILLISECONDS); break;
            case "grant":
            case "deny": {
                boolean grant = a[0].equals("grant");
                String[] names = permissionRequest.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                for (int i = 0; i < results.length; i++) {
                    // One answer covers every requested permission at once, whereas a device asks
                    // the user about each.
                    if (grant) shadowOf(app).grantPermissions(names[i]);
                    results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(top).receiveResult(permissionRequest, Activity.RESULT_OK, answer);
                break;
            }
            case "allow-sources": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true); break;
            case "refuse-sources": shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false); break;
            case "result": {
                ShadowActivity.IntentForResult started = shadowOf(top).getNextStartedActivityForResult();
                shadowOf(top).receiveResult(started.intent, arg.equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;
            }
            case "offline":
                shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
                break;
            case "download": {
                ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
                // Files are fetched only when the download action comes, not in the background as
                // soon as they are enqueued as on a device.
                for (; downloads < manager.getRequestCount(); nextDownloadId++) {
                    DownloadManager.Request enqueued = manager.getRequest(nextDownloadId);
                    if (enqueued == null) continue;
                    downloads++;
                    ShadowDownloadManager.ShadowRequest request = shadowOf(enqueued);
                    File destination = new File(request.getDestination().getPath());
                    destination.getParentFile().mkdirs();
                    try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                        Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    }
                    events.add("  downloaded " + request.getUri() + " to " + destination);
                    // The broadcast carries no EXTRA_DOWNLOAD_ID, unlike Android's, which names
                    // the finished download.
                    app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
                }
                break;
            }
            default: System.out.println("unknown action: " + a[0]);
        }
        settle();
    }

    private View view(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        View v = top().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + idName + " on this screen");
        return v;
    }

    private void open(Intent intent) {
        stack.add(Robolectric.buildActivity(activityClass(intent), intent).setup());
        settle();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Ends every open activity, top first. */
    private void closeAll() {
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
    }

    /** Runs what is due, opens the app's own activities that were started and drops finished ones. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (AffinityShadow.affinityFinished) {
            AffinityShadow.affinityFinished = false;
            closeAll();
            return;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                stack.remove(i).pause().stop().destroy();
                if (i == stack.size() && i > 0) stack.get(i - 1).restart().resume();
            }
        }
        List<Intent> started = new ArrayList<>();
        for (ActivityController<? extends Activity> c : stack) {
            Intent intent;
            while ((intent = shadowOf(c.get()).getNextStartedActivity()) != null) started.add(intent);
        }
        Intent fromApp;
        while ((fromApp = shadowOf(app).getNextStartedActivity()) != null) started.add(fromApp);
        for (Intent intent : started) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                // The old activity is stopped before the new one is created, whereas Android stops
                // it only after the new one has resumed.
                if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
                open(intent);
            } else {
                if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) permissionRequest = intent;
                events.add("  intent for another app: " + describe(intent));
            }
        }
    }

    private static String describe(Intent intent) {
        String s = "action=" + intent.getAction() + " data=" + intent.getData() + " type=" + intent.getType();
        if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) s += " grant-read";
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        if (inner != null) s += " title=" + intent.getStringExtra(Intent.EXTRA_TITLE) + " [" + describe(inner) + "]";
        return s;
    }

    private void show(String action) {
        System.out.println("== after: " + action);
        if (stack.isEmpty()) {
            System.out.println("(no activity: the app has ended)");
        } else {
            System.out.println("screen: " + top().getClass().getSimpleName());
            print(top().getWindow().getDecorView(), "  ");
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        for (String event : events) System.out.println(event);
        events.clear();
    }

    private void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? v.getResources().getResourceEntryName(v.getId()) : "";
        if (v instanceof TableRow) {
            StringBuilder row = new StringBuilder(indent + "row" + (v.getBackground() != null ? " (Ausfall)" : "") + ":");
            for (int i = 0; i < ((TableRow) v).getChildCount(); i++)
                row.append(" | ").append(text((TextView) ((TableRow) v).getChildAt(i)));
            System.out.println(row);
            return;
        }
        if (v instanceof TextView && v.getParent() instanceof ViewGroup && ((ViewGroup) v.getParent()).getClass().getSimpleName().equals("TableLayout")) {
            System.out.println(indent + "----");
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = indent + v.getClass().getSimpleName() + (id.isEmpty() ? "" : " " + id) + ": " + text(t);
            if (v instanceof CompoundButton) s += ((CompoundButton) v).isChecked() ? " [on]" : " [off]";
            if (t.getError() != null) s += " error=" + t.getError();
            System.out.println(s);
        } else if (v instanceof Spinner) {
            System.out.println(indent + "Spinner " + id + ": " + ((Spinner) v).getSelectedItem());
        } else if (!id.isEmpty() && !(v instanceof ViewGroup)) {
            System.out.println(indent + v.getClass().getSimpleName() + " " + id);
        }
        if (v instanceof ViewGroup && !(v instanceof Spinner))
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent);
    }

    /** The text, with struck-through parts in ~~ and a colour other than white named. */
    private static String text(TextView t) {
        CharSequence cs = t.getText();
        String s = cs.toString();
        if (cs instanceof Spanned) {
            Spanned sp = (Spanned) cs;
            StrikethroughSpan[] strikes = sp.getSpans(0, cs.length(), StrikethroughSpan.class);
            for (int i = strikes.length - 1; i >= 0; i--) {
                int start = sp.getSpanStart(strikes[i]), end = sp.getSpanEnd(strikes[i]);
                s = s.substring(0, start) + "~~" + s.substring(start, end) + "~~" + s.substring(end);
            }
        }
        s = s.replace("\n", "\\n");
        if (t.getCurrentTextColor() != Color.WHITE) s += String.format(" (colour #%08X)", t.getCurrentTextColor());
        return s;
    }
}
