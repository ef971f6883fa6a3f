/*
 * Shows a weekday picker for substitution plans and, when started with a "forward" extra, picks a
 * weekday from the current time and opens its plan by itself. onCreate reads the stored settings,
 * wires the buttons and, if forwarding applies, sets a shared-preferences flag that makes every
 * button ignore taps, then calls checkDay. checkDay sets the day name and URL and starts
 * BackgroundTask, whose result comes back on the main thread into parseJSON. parseJSON compares
 * the plan's date with today's fields captured in onCreate. A stale plan steps back one weekday
 * and fetches again, a current one goes to forwardActivity, and a failed fetch or a full circle of
 * stale days clears the flag.
 */
package de.talbenix.vertretung;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends AppCompatActivity {

    /**
     * Set by checkDay and read by doInBackground; each new fetch starts only from parseJSON after
     * the previous result arrives, so one automatic search uses it one fetch at a time.
     */
    String jsonUrl;
    /**
     * Holds the most recently parsed response; only its "Datum" field is read here.
     */
    JSONObject jsonObject;
    String jsonString;

    Button btnMontag, btnDienstag, btnMittwoch, btnDonnerstag, btnFreitag;

    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String KLASSE = "klasse";
    public static final String AGBCONFIRMATION = "agbConfirmation";
    public static final String FORWARDING_ENABLED = "forwardingEnabled";

    /**
     * While this key is true, the five day buttons and the settings button do nothing on tap.
     */
    private static final String BUTTON_DEACTIVATE = "buttonDeactivate";
    /**
     * Cutoff time for forwarding; with nothing stored, onCreate uses 11:00.
     */
    private static final String FORWARD_HOUR = "forwardHour";
    private static final String FORWARD_MINUTE = "forwardMinute";

    private Boolean agbConfirmation;
    private String klasse;

    /**
     * Raw body of the latest fetch, handed to the day screen when that plan is current.
     */
    String outcome;
    /**
     * forward comes from the starting intent, forwardUsed allows at most one opened day screen per
     * instance, and veraltet holds the result of the latest date check.
     */
    Boolean veraltet, forward, forwardUsed, forwardingEnabled;
    String tag;
    /**
     * forwardDay is the day being checked, 1 for Monday to 5 for Friday; firstForwardedDay is
     * where the search began, so parseJSON can stop after a full circle.
     */
    Integer forwardDay, firstForwardedDay;
    /**
     * Captured once in onCreate; dayintinteger is the weekday from pattern "u", 1 for Monday to 7
     * for Sunday. parseJSON compares every fetched date against these same values, even if the
     * search runs past midnight.
     */
    Integer yearinteger, monthinteger, dayinteger, dayintinteger, hourinteger, minuteinteger, secondinteger;
    Integer pickedHour, pickedMinute;
    /**
     * Names of the days found stale during the search, in the order they were checked; parseJSON
     * turns them into a toast.
     */
    ArrayList<String> missingDaysArray = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.statusbar));
        window.setNavigationBarColor(ContextCompat.getColor(this,R.color.statusbar));


        // The field is null on every new instance, so it must become false before the forwarding
        // check below reads it.
        if (forwardUsed == null)
            forwardUsed = false;

        // loadData may call finish(), but finish() does not leave onCreate, so the rest of the
        // setup still runs.
        loadData();

        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        // Forwarding counts as on when the setting was never stored.
        forwardingEnabled = sharedPreferences.getBoolean(FORWARDING_ENABLED, true);

        Intent forwardIntent = getIntent();
        forward = forwardIntent.getBooleanExtra("forward", false);

        // Only shows a notice; forwarding still goes ahead, and a fetch that then fails is
        // reported by parseJSON.
        if (!internetAvailable()){
            TextView keinInternet = findViewById(R.id.keinInternetHome);
            keinInternet.setVisibility(View.VISIBLE);
        }


        ImageButton btnSettings = findViewById(R.id.btnSettings);

        btnMontag = findViewById(R.id.btnMontag);
        btnDienstag = findViewById(R.id.btnDienstag);
        btnMittwoch = findViewById(R.id.btnMittwoch);
        btnDonnerstag = findViewById(R.id.btnDonnerstag);
        btnFreitag = findViewById(R.id.btnFreitag);
        ImageButton btnHomeInternetLink = findViewById(R.id.btnHomeInternetLink);



        btnHomeInternetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://schule.example/vertretung-topmenu-67.html"));
              startActivity(browserIntent);
            }
        });

        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is read on every tap rather than once, so a search that sets or clears
                // it takes effect at once.
                Boolean btnDeac = sharedPreferences.getBoolean(BUTTON_DEACTIVATE, false);
                if (!btnDeac) {
                    Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                    startActivity(intent);
                }
            }
        });


        btnMontag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as the settings button: a tap during an automatic search is ignored.
                Boolean btnDeac = sharedPreferences.getBoolean(BUTTON_DEACTIVATE, false);
                if (!btnDeac) {
                    openActivity(1);
                }
            }
        });

        btnDienstag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean btnDeac = sharedPreferences.getBoolean(BUTTON_DEACTIVATE, false);
                if (!btnDeac) {
                    openActivity(2);
                }
            }
        });

        btnMittwoch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean btnDeac = sharedPreferences.getBoolean(BUTTON_DEACTIVATE, false);
                if (!btnDeac) {
                    openActivity(3);
                }
            }
        });

        btnDonnerstag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean btnDeac = sharedPreferences.getBoolean(BUTTON_DEACTIVATE, false);
                if (!btnDeac) {
                    openActivity(4);
                }
            }
        });

        btnFreitag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Boolean btnDeac = sharedPreferences.getBoolean(BUTTON_DEACTIVATE, false);
                if (!btnDeac) {
                    openActivity(5);
                }
            }
        });

        // One timestamp feeds every field below, so date and time belong to the same moment.
        Date currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat year = new SimpleDateFormat("yyyy", Locale.getDefault());
        SimpleDateFormat month = new SimpleDateFormat("MM", Locale.getDefault());
        SimpleDateFormat day = new SimpleDateFormat("dd", Locale.getDefault());
        SimpleDateFormat dayint = new SimpleDateFormat("u", Locale.getDefault());
        SimpleDateFormat hour = new SimpleDateFormat("HH", Locale.getDefault());
        SimpleDateFormat minute = new SimpleDateFormat("mm", Locale.getDefault());
        SimpleDateFormat second = new SimpleDateFormat("ss", Locale.getDefault());
        String yearstring = year.format(currentTime);
        String monthstring = month.format(currentTime);
        String daystring = day.format(currentTime);
        String dayintstring = dayint.format(currentTime);
        String hourstring = hour.format(currentTime);
        String minutestring = minute.format(currentTime);
        String secondstring = second.format(currentTime);

        yearinteger = Integer.parseInt(yearstring);
        monthinteger = Integer.parseInt(monthstring);
        dayinteger = Integer.parseInt(daystring);
        dayintinteger = Integer.parseInt(dayintstring);
        hourinteger = Integer.parseInt(hourstring);
        minuteinteger = Integer.parseInt(minutestring);
        secondinteger = Integer.parseInt(secondstring);

        // Hour and minute are compared separately in the weekday switch, so with 11:00 the day
        // changes at exactly 11:00.
        Integer MAXHOUR = sharedPreferences.getInt(FORWARD_HOUR, 11);
        Integer MAXMINUTE = sharedPreferences.getInt(FORWARD_MINUTE, 0);


        //**Automatisches Weiterleiten**
        if (!forwardUsed && forward && forwardingEnabled) {
            // The click handlers ignore taps while this flag is set. It is cleared in
            // forwardActivity, when every day turned out to be stale, or when a fetch fails.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(BUTTON_DEACTIVATE, true);
            editor.apply();

            // Before the cutoff the target is today, at or after it the next weekday, with Friday
            // wrapping to Monday and the weekend going to Monday. Example: Tuesday 11:00 with
            // cutoff 11:00 has equal hours, 0 < 0 is false, so forwardDay becomes 3.
            switch(dayintinteger){

                //Wenn Montag ist
                case 1:
                    //Wenn früher als 11 bzw. "MAXHOUR", bleibt man auf der Montagsseite
                    if(hourinteger < MAXHOUR)
                        forwardDay = 1;
                        //Wenn später als 11 bzw. "MAXHOUR", wird man auf Dienstag weitergeleitet
                    else if(hourinteger > MAXHOUR)
                        forwardDay = 2;
                        //Wenn gleich "MAXHOUR", wird man auf die jeweilige Minute geprüft
                    else if(minuteinteger < MAXMINUTE)
                        forwardDay = 1;
                    else
                        forwardDay = 2;
                    break;

                //Wenn Dienstag ist
                case 2:
                    //Wenn früher als 11 bzw. "MAXHOUR", bleibt man auf der Dienstagsseite
                    if(hourinteger < MAXHOUR)
                        forwardDay = 2;
                        //Wenn später als 11 bzw. "MAXHOUR", wird man auf Mittwoch weitergeleitet
                    else if(hourinteger > MAXHOUR)
                        forwardDay = 3;
                        //Wenn gleich "MAXHOUR", wird man auf die jeweilige Minute geprüft
                    else if(minuteinteger < MAXMINUTE)
                        forwardDay = 2;
                    else
                        forwardDay = 3;
                    break;

                //Wenn Mittwoch ist
                case 3:
                    //Wenn früher als 11 bzw. "MAXHOUR", bleibt man auf der Mittwochsseite
                    if(hourinteger < MAXHOUR)
                        forwardDay = 3;
                        //Wenn später als 11 bzw. "MAXHOUR", wird man auf Donnerstag weitergeleitet
                    else if(hourinteger > MAXHOUR)
                        forwardDay = 4;
                        //Wenn gleich "MAXHOUR", wird man auf die jeweilige Minute geprüft
                    else if(minuteinteger < MAXMINUTE)
                        forwardDay = 3;
                    else
                        forwardDay = 4;

                    break;

                //Wenn Donnerstag ist
                case 4:
                    //Wenn früher als 11 bzw. "MAXHOUR", bleibt man auf der Donnerstagsseite
                    if(hourinteger < MAXHOUR)
                        forwardDay = 4;
                        //Wenn später als 11 bzw. "MAXHOUR", wird man auf Freitag weitergeleitet
                    else if(hourinteger > MAXHOUR)
                        forwardDay = 5;
                        //Wenn gleich "MAXHOUR", wird man auf die jeweilige Minute geprüft
                    else if(minuteinteger < MAXMINUTE)
                        forwardDay = 4;
                    else
                        forwardDay = 5;
                    break;

                //Wenn Freitag ist
                case 5:
                    //Wenn früher als 11 bzw. "MAXHOUR", bleibt man auf der Freitagsseite
                    if(hourinteger < MAXHOUR)
                        forwardDay = 5;
                        //Wenn später als 11 bzw. "MAXHOUR", wird man auf Montag weitergeleitet
                    else if(hourinteger > MAXHOUR)
                        forwardDay = 1;
                        //Wenn gleich "MAXHOUR", wird man auf die jeweilige Minute geprüft
                    else if(minuteinteger < MAXMINUTE)
                        forwardDay = 5;
                    else
                        forwardDay = 1;
                    break;
                //Wenn Samstag ist, wird man auf Montag weitergeleitet
                case 6:
                    forwardDay = 1;
                    break;

                //Wenn Sonntag ist, wird man auf Montag weitergeleitet
                case 7:
                    forwardDay = 1;
                    break;
            }
            if(forwardDay!= null) {
                // Records where the search began; parseJSON ends it when stepping back returns to
                // this day.
                firstForwardedDay = forwardDay;
                checkDay(forwardDay);
            }

        }
        //**Ende weiterleiten**

    }


    /**
     * Empty on purpose in effect: the back key neither closes this screen nor goes anywhere.
     */
    public void onBackPressed() {
    }


    //Methode zum öffnen der jeweiligen Tageaktivität
    public void openActivity(Integer i){
        // Manual opening passes only the day number, so the day screen gets no prefetched body.
        Intent openIntent = new Intent(getApplicationContext(), VertretungActivity.class);
        openIntent.putExtra("day", i);
        // After this, any later forwardActivity call in this instance opens nothing.
        forwardUsed = true;
        startActivity(openIntent);
    }

    //Methode zum öffnen der jeweiligen Tageaktivität
    public void forwardActivity(Integer i){
        // Reached from parseJSON only once a current plan was found, with forwardDay set to that
        // day.
        Intent openIntent = new Intent(getApplicationContext(), VertretungActivity.class);
        openIntent.putExtra("day", i);
        // The fetched body is passed along only for a current plan.
        if(!veraltet)
            openIntent.putExtra("jsonString", outcome);
        // Same three conditions as in onCreate; forwardUsed turning true here stops a second
        // automatic opening.
        if (!forwardUsed && forward && forwardingEnabled) {
            forwardUsed = true;
            startActivity(openIntent);

            SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The buttons respond again once the day screen has been started.
            editor.remove(BUTTON_DEACTIVATE);
            editor.apply();

        }
    }


    //..Daten laden und so..
    public void loadData() {
        // Class defaults to an empty string when none was chosen.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        klasse = sharedPreferences.getString(KLASSE, "");
        agbConfirmation = sharedPreferences.getBoolean(AGBCONFIRMATION, false);
        // Without confirmed terms this screen closes at once.
        if (!agbConfirmation)
            finish();
    }

    public Boolean internetAvailable() {
        // Counts a network that is still connecting as available; no active network gives null and
        // thus false.
        ConnectivityManager connMgr = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }





    public void checkDay(Integer i) {
        // Maps 1 to 5 onto a day name and its plan URL; any other value leaves tag and jsonUrl as
        // they were and still fetches.
        switch (i) {
            case 1:
                tag = "Montag";
                jsonUrl = "https://vertretung.example/montag.php";
                break;

            case 2:
                tag = "Dienstag";
                jsonUrl = "https://vertretung.example/dienstag.php";
                break;

            case 3:
                tag = "Mittwoch";
                jsonUrl = "https://vertretung.example/mittwoch.php";
                break;

            case 4:
                tag = "Donnerstag";
                jsonUrl = "https://vertretung.example/donnerstag.php";
                break;

            case 5:
                tag = "Freitag";
                jsonUrl = "https://vertretung.example/freitag.php";
                break;
        }
        // Every call starts exactly one fetch, whose result arrives in parseJSON.
        getJSON();
    }


    //JSON

    public void getJSON() {
        // An AsyncTask instance can execute only once, so each fetch needs a new task.
        new BackgroundTask().execute();
    }

    @SuppressLint("StaticFieldLeak")
    class BackgroundTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {


            try {

                // Runs on a worker thread; any IOException, including a failed connection or an
                // HTTP error status, ends in the null return.
                URL url = new URL(jsonUrl);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with newlines and the whole body is trimmed, so leading and
                    // trailing blank lines are dropped.
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                return stringBuilder.toString().trim();


            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Null tells parseJSON that the fetch failed.
            return null;

        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so parseJSON may show toasts and start activities directly.
            outcome = result;
            parseJSON(outcome);
        }
    }

    //JSON Zerlegung

    public void parseJSON(String string){
        // A null body means the fetch failed. No day is opened, the search ends here and the
        // buttons respond again.
        if(string == null){
            Toast.makeText(getApplicationContext(), "Hier ist leider etwas schief gelaufen.", Toast.LENGTH_LONG).show();
            getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit().remove(BUTTON_DEACTIVATE).apply();
        }else
        {
            try {
                jsonObject = new JSONObject(string);
                String datumString = jsonObject.getString("Datum");
                // Only the digits of "Datum" are kept and read as ddMMyyyy. If fewer than 8 digits
                // remain, substring throws, and the catch below treats that as a failed fetch.
                datumString = datumString.replaceAll("\\D","");

                // Example: "Datum" of "05.03.2024" leaves "05032024", giving day 5, month 3 and
                // year 2024.
                Integer datumDay = Integer.parseInt(datumString.substring(0,2));
                Integer datumMonth = Integer.parseInt(datumString.substring(2,4));
                Integer datumYear = Integer.parseInt(datumString.substring(4,8));


                if(datumDay.toString().length() != 2 && datumDay.toString().length() != 1)
                    datumDay = 0;


                if(datumMonth.toString().length() != 2 && datumMonth.toString().length() != 1)
                    datumMonth = 0;


                // A year with leading zeros such as "0024" parses to 24, fails the four-digit test
                // and becomes 0, which then counts as stale.
                if(datumYear.toString().length() != 4)
                    datumYear = 0;


                // Compares year, then month, then day, and a plan dated today counts as current.
                // Example: plan 2024-03-05 against today 2024-03-06 has equal year and month, and
                // 5 < 6 makes it stale.
                if(datumYear < yearinteger)
                    veraltet = true;
                else if(datumYear > yearinteger)
                    veraltet = false;
                else if(datumMonth < monthinteger)
                    veraltet = true;
                else if(datumMonth > monthinteger)
                    veraltet = false;
                else if(datumDay < dayinteger)
                    veraltet = true;
                else if(datumDay > dayinteger)
                    veraltet = false;
                else
                    veraltet = false;

                // A stale plan moves the search to the previous weekday, with Monday wrapping to
                // Friday.
                if(veraltet){
                    if(forwardDay == 1)
                        forwardDay = 5;
                    else
                        forwardDay = forwardDay -1;


                    // Example: starting at 3 and finding every plan stale checks 3, 2, 1, 5 and 4;
                    // stepping back from 4 reaches 3 again and the search stops after all five
                    // days.
                    if(firstForwardedDay == forwardDay) {
                        Toast.makeText(getApplicationContext(), "Scheinbar gibt es momentan keinen aktuellen Vertretungsplan.", Toast.LENGTH_LONG).show();
                        // Alle Tage geprüft: Suche beenden und Buttons wieder freigeben
                        SharedPreferences.Editor editor = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE).edit();
                        editor.remove(BUTTON_DEACTIVATE);
                        editor.apply();
                    } else {
                        // tag still names the day just found stale, because checkDay overwrites it
                        // only on the next call.
                        missingDaysArray.add(tag);
                        checkDay(forwardDay);
                    }

                }
                else {


                    String aufz;



                    // Builds the list from the last stale day back to the first. Example:
                    // ["Montag", "Freitag", "Donnerstag"] gives " und Montag", then ", Freitag und
                    // Montag", then "Donnerstag, Freitag und Montag".
                    if(missingDaysArray.size() > 1){
                        aufz = " und " + missingDaysArray.get(0);
                        for(int n = 1; n < missingDaysArray.size(); n++){
                            aufz = missingDaysArray.get(n) + aufz;
                            if(n != missingDaysArray.size()-1)
                                aufz = ", " + aufz;
                        }
                        Toast.makeText(getApplicationContext(), "Die Vertretungspläne für " + aufz + " sind noch nicht auf dem neuesten Stand.", Toast.LENGTH_LONG).show();
                    }

                    // A single stale day gets its own wording without a list.
                    if(missingDaysArray.size() == 1) {
                        Toast.makeText(getApplicationContext(), "Der Vertretungsplan für " + missingDaysArray.get(0) + " ist noch nicht auf dem neuesten Stand.", Toast.LENGTH_LONG).show();
                    }

                    // forwardDay is now the first day whose plan is current, which may be an
                    // earlier weekday than the one first chosen.
                    forwardActivity(forwardDay);
                }
            } catch (JSONException | StringIndexOutOfBoundsException e) {
                // A missing or short "Datum" or malformed JSON counts as a failed fetch.
                e.printStackTrace();
                // Calling with null reuses the failure branch, which shows the error toast and
                // makes the buttons respond again.
                parseJSON(null);
            }
        }
    }
}
