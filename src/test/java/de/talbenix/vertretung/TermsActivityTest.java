/*
 * Opens TermsActivity with the START extra, which marks an opening from the first-run form, and
 * checks the approval text, the back button and the revocation switch. In start mode, or without
 * stored consent, the switch row is hidden. Otherwise the switch shows the stored consent, and
 * unchecking it clears all preferences and closes the screen.
 */
package de.talbenix.vertretung;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The terms screen. */
public class TermsActivityTest extends AppTestBase {
    TermsActivity open(boolean start) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TermsActivity.class).putExtra("START", start);
        return Robolectric.buildActivity(TermsActivity.class, intent).setup().get();
    }

    @Test
    public void termsConfirmRevokeAndBack() {
        consent("10b");
        TermsActivity activity = open(true);
        assertEquals("Du hast den Nutzungsbedingungen der App soeben zugestimmt.", ((TextView) activity.findViewById(R.id.termsApproval)).getText().toString());
        // Just after consenting there is nothing to revoke.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.termsSwitchParent).getVisibility());
        activity.findViewById(R.id.btnTermsBack).performClick();
        assertTrue(activity.isFinishing());

        activity = open(false);
        Switch termsSwitch = activity.findViewById(R.id.termsSwitch);
        assertTrue(termsSwitch.isChecked());
        termsSwitch.setChecked(false);
        assertTrue(prefs().getAll().isEmpty());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ohne diese Zustimmung"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutConsentTheSwitchIsHidden() {
        // No consent() is called here, so there is no consent for the switch to show.
        assertEquals(View.INVISIBLE, open(false).findViewById(R.id.termsSwitchParent).getVisibility());
    }
}
