/*
 * Opens SettingsActivity with consent for 10b, a stored server version and a two-class list. It
 * checks the version text, the class change, the terms and mail buttons, the forwarding time and
 * the withdrawal of consent. open() seeds the class list and the server version because the screen
 * reads both from preferences.
 */
package de.talbenix.vertretung;

import static org.junit.Assert.*;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen. */
public class SettingsActivityTest extends AppTestBase {
    SettingsActivity open() {
        consent("10b");
        // Index 0 is 10b and index 1 is A22/x; no forward time is stored.
        prefs().edit().putString("serverVersion", "2.3").putInt("klassenArraySize", 2)
                .putString("klassenArray_0", "10b").putString("klassenArray_1", "A22/x").commit();
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        idle();
        return activity;
    }

    @Test
    public void settingsShowVersionsAndChangeClassTermsAndMail() {
        SettingsActivity activity = open();
        assertEquals("Serverversion: 2.3\nClientversion: 1.0", ((TextView) activity.findViewById(R.id.settingsVersion)).getText().toString());
        ((Spinner) activity.findViewById(R.id.spinnerKlasseWechseln)).setSelection(1);
        // Runs the main-looper work queued by the selection before the stored class is checked.
        idle();
        assertEquals("A22/x", prefs().getString("klasse", null));
        activity.findViewById(R.id.btnTermsOfUse).performClick();
        Intent terms = started(activity);
        assertEquals(TermsActivity.class.getName(), terms.getComponent().getClassName());
        // From settings the terms open outside start mode; the default of true makes a missing
        // extra fail this check.
        assertFalse(terms.getBooleanExtra("START", true));
        activity.findViewById(R.id.btnSettingsMail).performClick();
        Intent chooser = started(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent, whose data is a mailto URI.
        Uri mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData();
        assertEquals("mailto", mail.getScheme());
        assertEquals("support@vertretung.example", mail.getSchemeSpecificPart());
    }

    @Test
    public void forwardingSwitchGatesTheTimePicker() {
        SettingsActivity activity = open();
        Switch forwarding = activity.findViewById(R.id.switchForwarding);
        TextView time = activity.findViewById(R.id.timePickerText);
        // With no stored hour or minute, the picker text shows 11:00.
        assertEquals("11:00", time.getText().toString());
        forwarding.setChecked(false);
        // The default of true makes sure that false was actually written.
        assertFalse(prefs().getBoolean("forwardingEnabled", true));
        time.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bitte aktiviere die automatische Weiterleitung"));
        // While forwarding is off, no picker opens.
        assertNull(ShadowDialog.getLatestDialog());

        forwarding.setChecked(true);
        assertTrue(prefs().getBoolean("forwardingEnabled", false));
        time.performClick();
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(7, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Hour and minute are shown zero-padded, so 7 and 5 become 07:05.
        assertEquals("07:05", time.getText().toString());
        assertEquals(7, prefs().getInt("forwardHour", 0));
        assertEquals(5, prefs().getInt("forwardMinute", 0));
    }

    @Test
    public void revokingConsentClearsEverythingAndCloses() {
        SettingsActivity activity = open();
        ((Switch) activity.findViewById(R.id.switchAGBData)).setChecked(false);
        // Withdrawing consent wipes every preference, including the class list and the server
        // version.
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ohne diese Zustimmung"));
        assertTrue(activity.isFinishing());
    }
}
