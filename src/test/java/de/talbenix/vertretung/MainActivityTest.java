/*
 * Starts MainActivity against an info.json built from INFO and checks the screen it reaches: the
 * forward to HomeActivity, the first-run form in rellay1, the update panel, or the access and
 * connection notices in keinInternet. Stored preferences decide between forward and form, and the
 * info's Version field decides whether either appears at all. start() idles past the startup
 * delay, and because AsyncTask work runs inline the server reply has arrived by then. The one
 * exception is the test that holds tasks back.
 */
package de.talbenix.vertretung;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The start with its server check, and the first run with consent and class. */
public class MainActivityTest extends AppTestBase {
    /**
     * Version and reason are filled per test: 1 lets the app proceed, 2 offers an update with the
     * reason, 0 denies access with the reason and -1 reports a version mismatch. The four classes
     * fill the spinner in this order.
     */
    static final String INFO = "{\"Version\": %d, \"reason\": \"%s\", \"serverVersion\": \"2.3\", \"UpdateURL\": \"updates.example/v.apk\", \"Klassen\": [\"5a\", \"10b\", \"A22/x\", \"LEHRER\"]}";

    String notice(MainActivity activity) {
        // Text of the single notice view used by all denial and connection messages.
        return ((TextView) activity.findViewById(R.id.keinInternet)).getText().toString();
    }

    @Test
    public void storedConsentAndClassForwardToHome() throws Exception {
        serve("info.json", String.format(INFO, 1, ""));
        consent("10b");
        Intent intent = started(start());
        assertEquals(HomeActivity.class.getName(), intent.getComponent().getClassName());
        // The forward flag asks HomeActivity to open the current plan at once.
        assertTrue(intent.getBooleanExtra("forward", false));
        // serverVersion is stored from the info even when the form is skipped.
        assertEquals("2.3", prefs().getString("serverVersion", null));
    }

    @Test
    public void firstRunNeedsConsentThenStoresClassAndOpensHome() throws Exception {
        serve("info.json", String.format(INFO, 1, ""));
        MainActivity activity = start();
        // No consent is stored, so the form is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rellay1).getVisibility());
        Spinner spinner = activity.findViewById(R.id.spinner1);
        assertEquals(4, spinner.getCount());
        Button startButton = activity.findViewById(R.id.buttonStart);
        startButton.performClick();
        // Without the checkbox the start is refused with an error on the consent text.
        assertEquals("Zustimmung nötig", ((TextView) activity.findViewById(R.id.textViewAgbData)).getError().toString());
        assertNull(started(activity));

        ((CheckBox) activity.findViewById(R.id.checkboxAgbData)).setChecked(true);
        // Index 1 of the Klassen array is 10b.
        spinner.setSelection(1);
        startButton.performClick();
        assertEquals("10b", prefs().getString("klasse", null));
        assertTrue(prefs().getBoolean("agbConfirmation", false));
        assertEquals(1, prefs().getInt("agbConfirmationNumber", 0));
        // The class list is stored as a size plus one key per index, here klassenArray_0 to
        // klassenArray_3.
        assertEquals(4, prefs().getInt("klassenArraySize", 0));
        assertEquals("LEHRER", prefs().getString("klassenArray_3", null));
        assertEquals("2.3", prefs().getString("serverVersion", null));
        // Forwarding is switched on for a new user.
        assertTrue(prefs().getBoolean("forwardingEnabled", false));
        assertEquals(HomeActivity.class.getName(), started(activity).getComponent().getClassName());
    }

    @Test
    public void consentTextLinksToTermsAndButtonOpensThem() throws Exception {
        serve("info.json", String.format(INFO, 1, ""));
        MainActivity activity = start();
        TextView agb = activity.findViewById(R.id.textViewAgbData);
        assertEquals(View.GONE, activity.findViewById(R.id.termsTitle).getVisibility());
        Spanned text = (Spanned) agb.getText();
        // Clicking the first clickable span of the consent text opens the terms in start mode.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agb);
        // This start, and the one from the button below, is read from the application's queue of
        // started activities.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TermsActivity.class.getName(), link.getComponent().getClassName());
        assertTrue(link.getBooleanExtra("START", false));
        activity.findViewById(R.id.buttonTerms).performClick();
        assertEquals(TermsActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionRules() throws Exception {
        serve("info.json", String.format(INFO, 2, "Neue Funktionen"));
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.update).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.updateText)).getText().toString().endsWith("\n\nNeue Funktionen"));
        // Each later start() builds a new MainActivity that fetches the info served just before
        // it.
        activity.finish();

        serve("info.json", String.format(INFO, -1, ""));
        assertEquals("Zugriff verweigert:\nServer- und Clientversion stimmen nicht überein.", notice(start()));

        serve("info.json", String.format(INFO, 0, "Wartungsarbeiten"));
        assertEquals("Zugriff verweigert:\nWartungsarbeiten", notice(start()));

        serve("info.json", String.format(INFO, 1, ""));
        activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rellay1).getVisibility());
        // With Version 1 the form shows and the linlay2 block, seen on server failure, stays
        // hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.linlay2).getVisibility());
    }

    @Test
    public void slowServerAnswerIsAwaited() throws Exception {
        serve("info.json", String.format(INFO, 1, ""));
        List<Runnable> pending = new ArrayList<>();
        // Replaces the inline executor from setup with one that only collects tasks, so the fetch
        // waits until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        MainActivity activity = start();
        // Until the fetch completes, the form stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.rellay1).getVisibility());
        pending.get(0).run();
        // Idling delivers the finished task's result on the main thread.
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rellay1).getVisibility());
        assertEquals(4, ((Spinner) activity.findViewById(R.id.spinner1)).getCount());
    }

    @Test
    public void consentUnderOtherTermsNumberIsAskedAgain() throws Exception {
        serve("info.json", String.format(INFO, 1, ""));
        consent("10b");
        // The stored terms number 2 no longer matches the current 1 that consent() writes, so
        // consent must be given again.
        prefs().edit().putInt("agbConfirmationNumber", 2).commit();
        MainActivity activity = start();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Die Nutzungsbedingungen wurden aktualisiert."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rellay1).getVisibility());
        assertNull(started(activity));
    }

    @Test
    public void storedClassNoLongerListedIsDropped() throws Exception {
        serve("info.json", String.format(INFO, 1, ""));
        // 9z is not among the served Klassen.
        consent("9z");
        MainActivity activity = start();
        assertNull(started(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rellay1).getVisibility());
        // The stale class is removed from preferences, not just ignored.
        assertNull(prefs().getString("klasse", null));
    }

    @Test
    public void serverFailureAndNoNetworkShowTheirNotice() throws Exception {
        // No info.json is served, so the fetch fails.
        MainActivity activity = start();
        assertTrue(notice(activity).startsWith("Verbindung zum Server fehlgeschlagen."));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linlay2).getVisibility());

        // An info without Klassen also counts as a failed connection.
        serve("info.json", "{\"Version\": 1, \"serverVersion\": \"2.3\"}");
        activity = start();
        assertTrue(notice(activity).startsWith("Verbindung zum Server fehlgeschlagen."));
        assertEquals(View.GONE, activity.findViewById(R.id.rellay1).getVisibility());

        // Without an active network the app reports no internet instead of a server failure.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = start();
        assertTrue(notice(activity).startsWith("Keine Internetverbindung"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keinInternet).getVisibility());
    }
}
