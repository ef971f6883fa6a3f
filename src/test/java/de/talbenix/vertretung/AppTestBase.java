/*
 * Gives every test a fresh temporary folder for StubServer, runs AsyncTask work inline, and offers
 * helpers for shared preferences, dates and Robolectric activities. Each test writes its responses
 * with serve() before it builds an activity, because the activities fetch them while starting.
 */
package de.talbenix.vertretung;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** Starts StubServer on a folder that each test fills with its own info.json and plans. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Lower-case weekday names, Monday first; entry i names the file i.php that the tests serve
     * for the 1-based school day i + 1.
     */
    static final String[] DAYS = {"montag", "dienstag", "mittwoch", "donnerstag", "freitag"};
    File data;
    StubServer server;

    @Before
    public void startServer() throws Exception {
        data = Files.createTempDirectory("data").toFile();
        server = new StubServer(data);
        // Makes AsyncTask background work run at once on the calling thread, so results are posted
        // before the main looper idles; a test may override this again to hold tasks back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    void serve(String name, String body) throws Exception {
        // Overwrites any earlier file of the same name, so a test can swap a response between two
        // starts.
        Files.write(new File(data, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sharedPrefs", Context.MODE_PRIVATE);
    }

    /** Stores a consent under the current terms number and the given class. */
    void consent(String klasse) {
        // commit() writes synchronously, so the activity built next already sees the consent and
        // class.
        prefs().edit().putBoolean("agbConfirmation", true).putInt("agbConfirmationNumber", 1).putString("klasse", klasse).commit();
    }

    /** Today moved by the given days, as dd.MM.yyyy. */
    static String date(int days) {
        Calendar c = Calendar.getInstance();
        // Calendar rolls over month and year, e.g. -1 on the first of a month gives the last day
        // of the month before.
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(c.getTime());
    }

    /** Starts the app and lets the splash delay pass. */
    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the paused main looper's clock by three seconds and runs the posted work that
        // falls due in that time.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Intent started(Activity activity) {
        // Takes the next intent the activity started, or null when none is left, so repeated calls
        // walk through the starts in order.
        return shadowOf(activity).getNextStartedActivity();
    }
}
