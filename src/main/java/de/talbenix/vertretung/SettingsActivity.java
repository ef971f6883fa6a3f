/*
 * Shows and edits the app's stored settings, all kept in one private SharedPreferences file.
 * onCreate first calls loadData to read the class, the consent flag, the class list and the
 * forwarding flag into fields. It then binds each view and gives it a listener that writes any
 * change straight back to that file. The forwarding switch and the time row share the
 * timePickerEnabled flag, which changeTimePicker sets and the time row checks before it opens its
 * dialog. Turning off the consent switch wipes every stored key and closes the app's activities.
 */
package de.talbenix.vertretung;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

public class SettingsActivity extends AppCompatActivity {

    //Shared Preferences
    public static final String SHARED_PREFS = "sharedPrefs";
    /**
     * Key of the currently chosen class; the spinner below writes it whenever an entry is
     * selected.
     */
    public static final String KLASSE = "klasse"; // In welcher Klasse bin ich
    /**
     * Prefix for the stored class list: element i sits under this prefix plus i, such as
     * klassenArray_0 and klassenArray_1, and the count sits under KLASSENARRAY_SIZE.
     */
    public static final String KLASSENARRAY_ELEMENT = "klassenArray_"; // Klassen Array
    public static final String KLASSENARRAY_SIZE = "klassenArraySize";
    public static final String AGBCONFIRMATION = "agbConfirmation";
    public static final String SERVERVERSION = "serverVersion";
    public static final String FORWARDING_ENABLED = "forwardingEnabled";
    /**
     * Stored time of day for forwarding; when absent it is read with the defaults 11 and 0.
     */
    private static final String FORWARD_HOUR = "forwardHour";
    private static final String FORWARD_MINUTE = "forwardMinute";

    //Shared Preferences
    private String klasse;
    /**
     * Filled by loadData and unboxed by setChecked below, so loadData has to run before the
     * switches are set up.
     */
    private Boolean agbConfirmation;
    Boolean forwardingEnabled;
    private String[] klassenarray;

    /**
     * Mirrors the forwarding switch. It starts true to match the undimmed time row and is changed
     * only by changeTimePicker; while it is false the time row will not open its dialog.
     */
    Boolean timePickerEnabled = true;
    /**
     * Current forwarding time, loaded from preferences and overwritten by each dialog choice; it
     * also presets the dialog.
     */
    int pickedHour;
    int pickedMinute;
    TextView timePickerTitle, timePickerDescription, timePickerText;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        //region Statusbar Colors
        Window window = this.getWindow();
        // Clearing the translucent flag and adding the draw flag lets the status and navigation
        // bar colours set below take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.statusbar));
        //endregion


        ScrollView scroll = findViewById(R.id.settingsScroll);
        // The settings scroll view is made visible only when a network is active; otherwise the
        // no-internet notice is shown, while the listeners below are still wired.
        if(!internetAvailable()){
            TextView keinInternet = findViewById(R.id.keinInternetSettings);
            keinInternet.setVisibility(View.VISIBLE);
        }else{
            scroll.setVisibility(View.VISIBLE);
        }

        // Must run before the switches, spinner and adapter below, which read the fields it fills.
        // If consent is missing it calls finish(), but the rest of onCreate still runs.
        loadData(); // Daten aus den Shared Preferences holen

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        // Server- und Clientversion auslesen
        String serverVersion = sharedPreferences.getString(SERVERVERSION, "-");
        String clientVersion = getResources().getString(R.string.versionName);
        // An empty versionName resource is also shown as "-".
        if(clientVersion.length() < 1){
            clientVersion = "-";
        }


        // Setze die Texte
        TextView settingsVersion = findViewById(R.id.settingsVersion);
        settingsVersion.setText("Serverversion: " + serverVersion + "\n" + "Clientversion: " + clientVersion);


        //region Nutzungsbedingungen-Button

        ImageButton btnTermsOfUse = findViewById(R.id.btnTermsOfUse);
        btnTermsOfUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // START false tells TermsActivity it was opened from settings, so it shows the
                // consent switch checked rather than the fresh-agreement text.
                Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                intent.putExtra("START", false);
                startActivity(intent);
            }
        });
        //endregion Nutzungsbedingungen-Button

        //region Mail-Button

        ImageButton btnSettingsMail = findViewById(R.id.btnSettingsMail);
        btnSettingsMail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mail.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","support@vertretung.example", null));
                startActivity(Intent.createChooser(emailIntent, "Email senden mit"));
            }
        });
        //endregion Mail-Button

        timePickerTitle = findViewById(R.id.timePickerTitle);
        // These lookups must come before the changeTimePicker call further down, which colours all
        // three views.
        timePickerDescription = findViewById(R.id.timePickerDescription);
        timePickerText = findViewById(R.id.timePickerText);
        //region Datenschutz-Schalter

        Switch switchAGBData = findViewById(R.id.switchAGBData);
        // Set before the listener is attached, so restoring the stored state does not trigger the
        // wipe.
        switchAGBData.setChecked(agbConfirmation);
        switchAGBData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only unchecking acts. clear() removes every key in the file, including consent,
                // class, class list, forwarding flag and time, so the next start finds no consent.
                // finishAffinity then closes this activity and the ones below it in the same task.
                if (!isChecked) {
                    // Lösche Shared Preferences
                    SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.clear();
                    editor.apply();

                    Toast.makeText(getApplicationContext(), "Ohne diese Zustimmung kannst du die App leider nicht nutzen.",
                            Toast.LENGTH_LONG).show();
                    finishAffinity();
                }
            }
        });
        //endregion Datenschutz-Schalter

        //region Weiterleitungs-Schalter

        Switch switchForwarding = findViewById(R.id.switchForwarding);
        // Also set before its listener, so the stored value is not written back. Because
        // timePickerEnabled already starts true, only the off state needs an explicit
        // changeTimePicker call.
        switchForwarding.setChecked(forwardingEnabled);

        if(!switchForwarding.isChecked()){
            changeTimePicker(false);
        }

        switchForwarding.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Wenn geändert wird, ändere auch den TimePicker
                changeTimePicker(isChecked);

                // Passe den Wert in den Shared Preferences an
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(FORWARDING_ENABLED, isChecked);
                // The field is kept in step with the stored flag.
                forwardingEnabled = isChecked;
                editor.apply();
            }
        });
        //endregion Weiterleitungs-Schalter

        //region Weiterleitungs-Zeitpunkt

        pickedHour = sharedPreferences.getInt(FORWARD_HOUR, 11);
        pickedMinute = sharedPreferences.getInt(FORWARD_MINUTE, 0);
        if(String.valueOf(pickedHour).length() < 1){
            pickedHour = 11;
        }
        if(String.valueOf(pickedMinute).length() < 1){
            pickedMinute = 0;
        }
        String pickedHourString;
        String pickedMinuteString;
        // A single-digit value gets a leading zero so the row reads like a clock: hour 9 and
        // minute 5 become "09:05", while 14 and 30 stay "14:30".
        if(String.valueOf(pickedHour).length() == 1){
            pickedHourString = "0" + String.valueOf(pickedHour);
        }else{
            pickedHourString = String.valueOf(pickedHour);
        }
        if(String.valueOf(pickedMinute).length() == 1){
            pickedMinuteString = "0" + String.valueOf(pickedMinute);
        }else{
            pickedMinuteString = String.valueOf(pickedMinute);
        }
        timePickerText.setText(pickedHourString + ":" + pickedMinuteString);

        timePickerText.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // While forwarding is off the dialog is not opened and a toast explains why.
                if(!timePickerEnabled){
                    Toast.makeText(getApplicationContext(), "Bitte aktiviere die automatische Weiterleitung, " +
                            "wenn du diese Einstellung nutzen willst.", Toast.LENGTH_LONG).show();
                    return;
                }

                // The last constructor argument selects the 24-hour view, which matches the HH:mm
                // text of the row.
                final TimePickerDialog timePickerDialog = new TimePickerDialog(SettingsActivity.this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        // Als Klassenvariable setzen
                        pickedHour = hour;
                        pickedMinute = minute;

                        String pickedHourString;
                        String pickedMinuteString;
                        // Same zero-padding as at load time; picking 7:45 shows "07:45".
                        if(String.valueOf(pickedHour).length() == 1){
                            pickedHourString = "0" + String.valueOf(pickedHour);
                        }else{
                            pickedHourString = String.valueOf(pickedHour);
                        }

                        if(String.valueOf(pickedMinute).length() == 1){
                            pickedMinuteString = "0" + String.valueOf(pickedMinute);
                        }else{
                            pickedMinuteString = String.valueOf(pickedMinute);
                        }

                        timePickerText.setText(pickedHourString + ":" + pickedMinuteString);

                        // Passe den Wert in den Shared Preferences an
                        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // Hour and minute go into the same editor, so a single apply() stores
                        // both.
                        editor.putInt(FORWARD_HOUR, pickedHour);
                        editor.putInt(FORWARD_MINUTE, pickedMinute);
                        editor.apply();
                    }
                }, 11, 00, true);
                // The constructor's 11:00 is overwritten here with the current fields, so the
                // dialog opens at the saved or last chosen time.
                timePickerDialog.updateTime(pickedHour, pickedMinute);
                timePickerDialog.show();
            }
        });
        //endregion Weiterleitungs-Zeitpunkt

        //region Zurück-Pfeil

        ImageButton btnSettingsBack = findViewById(R.id.btnSettingsBack);
        btnSettingsBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
        //endregion: Zurück-Pfeil

        //region Klasse-Wechseln-Spinner

        final Spinner spinner = findViewById(R.id.spinnerKlasseWechseln);

        // Set Options
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, klassenarray);
        // The adapter shows klassenarray exactly as loaded, so an empty stored list leaves the
        // spinner with no entries.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // getPosition matches the stored class by equality against the list entries.
        spinner.setSelection(adapter.getPosition(klasse)); // Selektiere die aktuelle Klasse in der Liste



        // Tue etwas bei Klassenwechsel
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {


            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // Passe den Wert in den Shared Preferences an
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Stores the chosen entry's text as the class, so the next loadData picks it up.
                editor.putString(KLASSE, spinner.getItemAtPosition(position).toString());
                editor.apply();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        //endregion Klasse-Wechseln-Spinner

    }


    /**
     * Sets timePickerEnabled and colours the three time-row texts. They turn full white when on,
     * and when off the same white with a reduced alpha in the #AARRGGBB form, so the row looks
     * dimmed.
     */
    private void changeTimePicker(boolean isChecked){
        if(isChecked){
            timePickerEnabled = true;
            timePickerTitle.setTextColor(Color.parseColor("#FFFFFF"));
            timePickerDescription.setTextColor(Color.parseColor("#FFFFFF"));
            timePickerText.setTextColor(Color.parseColor("#FFFFFF"));
        }else{
            timePickerEnabled = false;
            timePickerTitle.setTextColor(Color.parseColor("#92FFFFFF"));
            timePickerDescription.setTextColor(Color.parseColor("#92FFFFFF"));
            timePickerText.setTextColor(Color.parseColor("#92FFFFFF"));
        }
    }


    // Testet, ob Internet-Zugriff gegeben ist
    public Boolean internetAvailable(){
        ConnectivityManager conMgr =  (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A network that is still connecting counts as available; with no active network, netInfo
        // is null and the result is false.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Behaves like the system back action and closes this screen the usual way.
     */
    private void goBack(){
        onBackPressed();
    }


    /**
     * Reads every setting this screen needs into fields; onCreate calls it once before any view
     * uses them.
     */
    public void loadData() {
        // Get Preferences
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        klasse = sharedPreferences.getString(KLASSE, "");

        // Sicherstellen, dass die Datenschutzbestimmungen bestätigt sind
        agbConfirmation = sharedPreferences.getBoolean(AGBCONFIRMATION, false);
        if(!agbConfirmation){
            finish();
        }

        // Get Klassenarray aus SharedPreferences
        int size = sharedPreferences.getInt(KLASSENARRAY_SIZE, 0);
        klassenarray = new String[size];

        for(int i=0; i < size; i++)
        {
            klassenarray[i] = sharedPreferences.getString(KLASSENARRAY_ELEMENT + i, null);
        }

        // Forwarding counts as on when it has never been set.
        forwardingEnabled = sharedPreferences.getBoolean(FORWARDING_ENABLED, true);
    }
}
