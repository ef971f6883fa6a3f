/*
 * Drives HomeActivity with consent for class 10b and a plan JSON served for every weekday,
 * checking the buttons and the automatic forward. The forward tests set forwardHour to steer the
 * daily cutoff and compare the chosen 1-based day with today's weekday. Their expected values are
 * therefore computed from the clock and differ at the weekend.
 */
package de.talbenix.vertretung;

import static org.junit.Assert.*;

import android.content.Intent;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The weekday buttons and the forward to the first current plan. */
public class HomeActivityTest extends AppTestBase {
    /**
     * Minimal plan with only a date; %s takes a dd.MM.yyyy date from date().
     */
    static final String PLAN = "{\"Datum\": \"%s\", \"Hinweise\": [], \"Vertretung\": []}";

    HomeActivity open(boolean forward) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("forward", forward);
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        // Lets the forward's fetch result and toast reach the main thread before the assertions.
        idle();
        return activity;
    }

    /** Today's school day 0-4, or -1 at the weekend. */
    static int today() {
        // DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so Monday 2 gives 7 % 7 = 0 and Friday 6
        // gives 4, while Saturday gives 5 and Sunday 6, and both map to -1.
        int d = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
        return d < 5 ? d : -1;
    }

    void servePlans(String datum) throws Exception {
        for (String day : DAYS) serve(day + ".php", String.format(PLAN, datum));
    }

    @Test
    public void buttonsOpenDaysSettingsAndLink() {
        consent("10b");
        HomeActivity activity = open(false);
        activity.findViewById(R.id.btnMittwoch).performClick();
        Intent intent = started(activity);
        assertEquals(VertretungActivity.class.getName(), intent.getComponent().getClassName());
        // Day extras are 1-based: Mittwoch is the third school day.
        assertEquals(3, intent.getIntExtra("day", 0));
        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), started(activity).getComponent().getClassName());
        activity.findViewById(R.id.btnHomeInternetLink).performClick();
        assertEquals(Intent.ACTION_VIEW, started(activity).getAction());
        activity.onBackPressed();
        // Back is handled without finishing the screen.
        assertFalse(activity.isFinishing());

        // With buttonDeactivate set, the day buttons start nothing.
        prefs().edit().putBoolean("buttonDeactivate", true).commit();
        activity.findViewById(R.id.btnFreitag).performClick();
        assertNull(started(activity));
    }

    @Test
    public void forwardOpensCurrentPlanWithItsJson() throws Exception {
        consent("10b");
        // An hour of 24 is never reached, so the cutoff is not passed and today's plan stays the
        // target; compare -1 in the next test.
        prefs().edit().putInt("forwardHour", 24).commit();
        servePlans(date(0));
        Intent intent = started(open(true));
        assertEquals(VertretungActivity.class.getName(), intent.getComponent().getClassName());
        // At the weekend the forward expects Monday (1).
        assertEquals(today() < 0 ? 1 : today() + 1, intent.getIntExtra("day", 0));
        assertEquals(String.format(PLAN, date(0)), intent.getStringExtra("jsonString"));
        // The flag that blocks the buttons is gone once the forward has finished.
        assertFalse(prefs().contains("buttonDeactivate"));
    }

    @Test
    public void cutoffPassedPicksNextSchoolDay() throws Exception {
        consent("10b");
        prefs().edit().putInt("forwardHour", -1).commit();
        servePlans(date(0));
        // Past the cutoff the next school day is expected: Friday (index 4) and the weekend wrap
        // to Monday (1), otherwise index d gives day d + 2, e.g. Tuesday 1 gives 3.
        int expected = today() < 0 || today() == 4 ? 1 : today() + 2;
        assertEquals(expected, started(open(true)).getIntExtra("day", 0));
    }

    @Test
    public void staleSearchStepsBackAndNamesStaleDays() throws Exception {
        consent("10b");
        prefs().edit().putInt("forwardHour", 24).commit();
        int first = today() < 0 ? 0 : today();
        // Cyclic predecessors of the first day: from Monday 0, one is Friday 4 and two is Thursday
        // 3.
        int one = (first + 4) % 5, two = (first + 3) % 5;
        String[] names = {"Montag", "Dienstag", "Mittwoch", "Donnerstag", "Freitag"};
        // Every plan is stale except the one served next, so the search must step back from first
        // to find it.
        servePlans("01.01.2000");
        serve(DAYS[one] + ".php", String.format(PLAN, date(0)));
        assertEquals(one + 1, started(open(true)).getIntExtra("day", 0));
        assertEquals("Der Vertretungsplan für " + names[first] + " ist noch nicht auf dem neuesten Stand.", ShadowToast.getTextOfLatestToast());

        servePlans("01.01.2000");
        serve(DAYS[two] + ".php", String.format(PLAN, date(0)));
        assertEquals(two + 1, started(open(true)).getIntExtra("day", 0));
        // Both skipped days are named, the earlier one (one) before first.
        assertEquals("Die Vertretungspläne für " + names[one] + " und " + names[first] + " sind noch nicht auf dem neuesten Stand.", ShadowToast.getTextOfLatestToast());

        servePlans("01.01.2000");
        // With no current plan on any day, nothing is started.
        HomeActivity activity = open(true);
        assertNull(started(activity));
        assertEquals("Scheinbar gibt es momentan keinen aktuellen Vertretungsplan.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("buttonDeactivate"));
    }

    @Test
    public void failedForwardFetchShowsErrorAndFreesButtons() throws Exception {
        consent("10b");
        prefs().edit().putInt("forwardHour", 24).commit();
        // no plan (404), no Datum, a Datum of fewer than eight digits
        for (String plan : new String[] {null, "{}", String.format(PLAN, "1.1.27")}) {
            // The first pass serves nothing; the later passes overwrite all five files.
            if (plan != null) for (String day : DAYS) serve(day + ".php", plan);
            HomeActivity activity = open(true);
            assertEquals("Hier ist leider etwas schief gelaufen.", ShadowToast.getTextOfLatestToast());
            assertFalse(prefs().contains("buttonDeactivate"));
            // After a failure the day buttons work again.
            activity.findViewById(R.id.btnMontag).performClick();
            assertEquals(1, started(activity).getIntExtra("day", 0));
        }
    }
}
