/*
 * Builds VertretungActivity for a 1-based school day and a stored class, after serving that day's
 * plan JSON. It then inspects the table, title, Stand line, hints and toasts. The activity fetches
 * DAYS[day - 1].php, shows the rows for the stored class and adds separator lines between them.
 * Passing a null plan to open() reuses the file an earlier call in the same test served, since the
 * data folder lasts for the whole test.
 */
package de.talbenix.vertretung;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The day plan table. */
public class VertretungActivityTest extends AppTestBase {
    /**
     * IDs 1 and 2 are cancellations for 10b and ID 3 belongs to 5a with a second teacher. ID 4 is
     * addressed as [10b] and changes teacher, subject and room, and ID 5 is a cancellation for
     * A22/x.
     */
    static final String ROWS = "[{\"Klasse\": \"10b\", \"ID\": 1, \"Stunde\": \"1\", \"VorLehr\": \"MUE\", \"VorFach\": \"M\", \"VorRaum\": \"101\", \"Infos\": \"Ausfall\"},"
            + "{\"Klasse\": \"10b\", \"ID\": 2, \"Stunde\": \"2\", \"VorLehr\": \"MUE\", \"VorFach\": \"M\", \"VorRaum\": \"101\", \"Infos\": \"fällt aus\"},"
            + "{\"Klasse\": \"5a\", \"ID\": 3, \"Stunde\": \"3\", \"VorLehr\": \"KLE\", \"NachLehr\": \"BRA\", \"VorFach\": \"E\", \"VorRaum\": \"012\"},"
            + "{\"Klasse\": \"[10b]\", \"ID\": 4, \"Stunde\": \"4\", \"VorLehr\": \"WEB\", \"NachLehr\": \"KOH\", \"VorFach\": \"Ch\", \"NachFach\": \"Bio\", \"VorRaum\": \"R1\", \"NachRaum\": \"R2\", \"Infos\": \"\"},"
            + "{\"Klasse\": \"A22/x\", \"ID\": 5, \"Stunde\": \"5\", \"VorLehr\": \"LAN\", \"VorFach\": \"ph1\", \"VorRaum\": \"NW1\", \"Infos\": \"fällt aus\"}]";

    VertretungActivity open(String klasse, int day, String plan) throws Exception {
        consent(klasse);
        // DAYS is indexed from 0, so day 1 serves montag.php; a day beyond 5 must come with a null
        // plan.
        if (plan != null) serve(DAYS[day - 1] + ".php", plan);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VertretungActivity.class).putExtra("day", day);
        VertretungActivity activity = Robolectric.buildActivity(VertretungActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static String plan(String datum, String stand, String rows) {
        // A null stand leaves the Stand key out; every plan carries two hints.
        return "{\"Datum\": \"" + datum + "\"," + (stand == null ? "" : " \"Stand\": \"" + stand + "\",")
                + " \"Hinweise\": [\"Erster Hinweis\", \"Zweiter Hinweis\"], \"Vertretung\": " + rows + "}";
    }

    static TableRow[] rows(VertretungActivity activity) {
        TableLayout table = activity.findViewById(R.id.vertretungTableLayout);
        List<TableRow> rows = new ArrayList<>();
        for (int i = 0; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof TableRow) rows.add((TableRow) table.getChildAt(i));
        return rows.toArray(new TableRow[0]);
    }

    static String text(VertretungActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dayPlanShowsTheClassRowsTitleStandAndHints() throws Exception {
        VertretungActivity activity = open("10b", 1, plan(date(0), "heute 07:30", ROWS));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vertretungBox).getVisibility());
        String[] d = date(0).split("\\.");
        // The title drops leading zeros, so day 07 and month 03 show as 7 and 3; parseInt does the
        // same to the expected value.
        assertEquals("für Montag, den " + Integer.parseInt(d[0]) + "." + Integer.parseInt(d[1]) + "." + d[2], text(activity, R.id.vertretungTitle));
        assertEquals("Stand: heute 07:30", text(activity, R.id.vertretungStand));
        // For 10b, entries 1, 2 and 4 show, because the bracketed [10b] counts as 10b.
        assertEquals(3, rows(activity).length);
        assertEquals(2, ((ViewGroup) activity.findViewById(R.id.vertretungHinweise)).getChildCount());
        activity.findViewById(R.id.btnVertretungInternetLink).performClick();
        // Day 1 links to the Monday page, ending in Mo.
        assertEquals("https://schule.example/vertretung/VertretungsPlanMo.htm", started(activity).getDataString());
        activity.findViewById(R.id.btnVertretungBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void classFilters() throws Exception {
        // A22/x keeps only ID 5.
        assertEquals(1, rows(open("A22/x", 2, plan(date(0), "", ROWS))).length);
        // LEHRER sees all five entries; the null plan reuses the file just served for day 2.
        assertEquals(5, rows(open("LEHRER", 2, null)).length);
        VertretungActivity activity = open("7c", 2, null);
        // A class with no entries gets the message with its name.
        assertEquals("Keine Vertretung für 7c", text(activity, R.id.keineVer));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.keineVer).getVisibility());
        // For LEHRER the message leaves out the class.
        assertEquals("Keine Vertretung", text(open("LEHRER", 3, plan(date(0), "", "[]")), R.id.keineVer));
    }

    @Test
    public void separatorsStylesAndReplacements() throws Exception {
        VertretungActivity activity = open("10b", 1, plan(date(0), "", ROWS));
        TableLayout table = activity.findViewById(R.id.vertretungTableLayout);
        // leading line, line between the two cancellations, line for the gap from ID 2 to 4
        assertEquals(3 + 3, table.getChildCount());
        TableRow[] rows = rows(activity);
        assertNotNull(rows[0].getBackground());
        // The first cancellation and the replacement row get different backgrounds.
        assertNotEquals(rows[0].getBackground(), rows[2].getBackground());
        TextView fach = (TextView) rows[2].getChildAt(3);
        Spanned spanned = (Spanned) fach.getText();
        assertEquals("Ch\nBio", spanned.toString());
        // The old subject Ch, the first two characters, is struck through, and the new one follows
        // on its own line.
        assertEquals(2, spanned.getSpanEnd(spanned.getSpans(0, spanned.length(), StrikethroughSpan.class)[0]));
        assertNotEquals(((TextView) rows[0].getChildAt(3)).getCurrentTextColor(), ((TextView) rows[2].getChildAt(1)).getCurrentTextColor());

        activity = open("5a", 1, null);
        // The 5a row (ID 3) has no Infos and a second teacher, and its sixth cell shows anderer
        // Lehrer.
        assertEquals("anderer Lehrer", ((TextView) rows(activity)[0].getChildAt(5)).getText().toString());
        // For LEHRER the first row has no background.
        assertNull(rows(open("LEHRER", 1, null))[0].getBackground());
    }

    @Test
    public void pastDateUnreadableDateAndMissingStand() throws Exception {
        VertretungActivity activity = open("10b", 5, plan("01.03.2021", null, "[]"));
        // A past date is shown in red, with a toast saying the plan is not current.
        assertEquals("für Freitag, den 1.3.2021", text(activity, R.id.vertretungTitle));
        Spanned title = (Spanned) ((TextView) activity.findViewById(R.id.vertretungTitle)).getText();
        assertEquals(Color.RED, title.getSpans(0, title.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals("Der Vertretungsplan ist nicht aktuell.", ShadowToast.getTextOfLatestToast());
        Spanned stand = (Spanned) ((TextView) activity.findViewById(R.id.vertretungStand)).getText();
        assertEquals("Stand: unbekannt", stand.toString());
        // A missing Stand shows as unbekannt, coloured from index 7, just after the seven
        // characters of "Stand: ".
        assertEquals(7, stand.getSpanStart(stand.getSpans(0, stand.length(), ForegroundColorSpan.class)[0]));

        activity = open("10b", 5, plan("1.3.202", "", "[]"));
        // A date that does not parse is shown as given.
        assertEquals("1.3.202", text(activity, R.id.vertretungTitle));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Das Datum konnte nicht automatisch ausgelesen werden."));

        // Without a Datum the whole plan box is hidden.
        activity = open("10b", 5, "{\"Hinweise\": [], \"Vertretung\": []}");
        assertEquals(View.GONE, activity.findViewById(R.id.vertretungBox).getVisibility());
        assertEquals("Hier ist leider etwas schief gelaufen.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreadableClassOrDayCloses() throws Exception {
        // Each of these classes makes the activity close with the error toast.
        for (String klasse : new String[] {"A19", "Abi", "xy", "4a"}) {
            assertTrue(open(klasse, 1, null).isFinishing());
            assertEquals("Hier ist leider etwas schief gelaufen.", ShadowToast.getTextOfLatestToast());
        }
        // Day 6 is not a school day, so the activity closes; the null plan keeps DAYS[5] from
        // being indexed.
        assertTrue(open("10b", 6, null).isFinishing());
    }
}
