/*
 * Shows the terms of use and lets a user who has agreed withdraw that agreement. It reads the
 * consent flag from the same preferences file that SettingsActivity uses, and the boolean START
 * extra decides what the consent row shows. Unchecking the switch wipes the whole file and closes
 * the app's activities, just as the consent switch in settings does.
 */
package de.talbenix.vertretung;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class TermsActivity extends AppCompatActivity {

    //Shared Preferences
    public Boolean agbConfirmation;
    /**
     * Same file name and key as in SettingsActivity, so both screens read and clear the same data.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String AGBCONFIRMATION = "agbConfirmation";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);

        //region Statusbar Colors
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.statusbar));
        //endregion

        Boolean start = getIntent().getBooleanExtra("START", false);

        loadData();
        Switch termsSwitch = findViewById(R.id.termsSwitch);
        LinearLayout termsSwitchParent = findViewById(R.id.termsSwitchParent);
        TextView termsApproval = findViewById(R.id.termsApproval);
        // Three cases. With consent and START true, the switch row is hidden and the text confirms
        // the fresh agreement. With consent and START false, the switch is checked and the text
        // explains that unchecking withdraws consent. Without consent, the row is hidden and only
        // the terms remain.
        if(agbConfirmation){
            if(start){
                termsSwitchParent.setVisibility(View.INVISIBLE);
                termsApproval.setText("Du hast den Nutzungsbedingungen der App soeben zugestimmt.");
            }else{
                // Checked before the listener is attached below, so this does not fire the wipe.
                termsSwitch.setChecked(true);
                termsApproval.setText("Mit dem Deaktivieren des Schalters widerrufst Du deine Zustimmung zu den Nutzungsbedingungen der App.");
            }
        }else{
            termsSwitchParent.setVisibility(View.INVISIBLE);
        }

        //region Zurück-Pfeil
        ImageButton btnTermsBack = findViewById(R.id.btnTermsBack);
        btnTermsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        //endregion: Zurück-Pfeil

        //region AGB-Schalter

        termsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // An invisible view takes no touches, so this runs only in the settings-opened
                // case, where the row is shown.
                if (!isChecked) {
                    // Lösche Shared Preferences
                    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // clear() drops every key in the shared file, not only the consent flag, so
                    // the user must agree again on the next start.
                    editor.clear();
                    editor.apply();

                    Toast.makeText(getApplicationContext(), "Ohne diese Zustimmung kannst du die App leider nicht nutzen.",
                            Toast.LENGTH_LONG).show();
                    finishAffinity();
                }
            }
        });
        //endregion AGB-Schalter
    }


    private void goBack(){
         onBackPressed();
    }


    public void loadData() {
        // Get Preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        // Sicherstellen, dass die Datenschutzbestimmungen bestätigt sind
        agbConfirmation = sharedPreferences.getBoolean(AGBCONFIRMATION, false);

    }
}
