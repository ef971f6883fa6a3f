/*
 * Shows one weekday's substitution plan, filtered to the class code the user has stored. onCreate
 * checks the network, reads the stored class code and the intent's day number, picks the JSON
 * source and browser link for that day, and turns the class code into teacher, Abitur or
 * ordinary-class mode. It then either parses a JSON string passed in the intent or fetches one
 * with BackgroundTask. parseJSON fills the table with matching entries and sets the date title,
 * the "Stand" line and the notes list, reading the mode fields set in onCreate.
 */
package de.talbenix.vertretung;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VertretungActivity extends AppCompatActivity {

    /**
     * Set to true by any failed step of the class-code parsing in onCreate; checked once at its
     * end to close the screen instead of loading data.
     */
    Boolean stop;
    /**
     * True when no network was found in onCreate; it stops getJSON from running even when a JSON
     * string was passed in the intent.
     */
    Boolean keinInternet = false;
    /**
     * Set by the day switch in onCreate: jsonUrl is read by BackgroundTask, realUrl by the link
     * button, and tag goes into the date title.
     */
    String jsonUrl, realUrl, tag;
    public String jsonString;
    /**
     * Plan JSON handed over by the caller; when present, getJSON parses it and makes no network
     * request.
     */
    String jsonStringTransmitted;
    public JSONObject jsonObject;
    public JSONArray jsonArrayVertretung, jsonArrayHinweise;

    /**
     * Set once in onCreate from the class code and read by the row filter in parseJSON; only the
     * fields of the chosen mode are filled, the others stay null.
     */
    public Boolean abimode, lehrermode;
    public String zusatz, buchstaben;
    public Integer abijahr, klassenstufe;
    /**
     * Per-entry cancellation flag, reassigned from each shown entry's "Infos" text in parseJSON.
     */
    public Boolean ausfall;

    /**
     * Preference file and key names; KLASSE and AGBCONFIRMATION are read in loadData.
     */
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String KLASSE = "klasse";
    public static final String AGBCONFIRMATION = "agbConfirmation";
    private static final String BUTTON_DEACTIVATE = "buttonDeactivate";

    /**
     * Stored class code, "" when none is stored; loaded by loadData before onCreate parses it.
     */
    private String klasse;
    private Boolean agbConfirmation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vertretung);

        // Clears the translucent flag and enables system bar background drawing so the status and
        // navigation bar colours set next take effect.
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.statusbar));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.statusbar));

        stop = false;

        // Removes the BUTTON_DEACTIVATE entry from the shared preferences each time this screen is
        // created.
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(BUTTON_DEACTIVATE);
        editor.apply();

        // When offline, the notice is shown and the field is set; the screen still opens but
        // nothing is loaded.
        if (!internetAvailable()) {
            keinInternet = true;
            // This local view has the same name as the field; the assignment just above runs
            // before it is declared and so still sets the field.
            TextView keinInternet = findViewById(R.id.keinInternetVertretung);
            keinInternet.setVisibility(View.VISIBLE);
        }

        ImageButton btnVertretungBack = findViewById(R.id.btnVertretungBack);
        btnVertretungBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Must run before the class-code parsing below, which reads klasse; with agbConfirmation
        // false it calls finish().
        loadData();

        // A missing "day" extra defaults to 0, which fails the range check.
        Integer dayNumber = getIntent().getIntExtra("day", 0);
        jsonStringTransmitted = getIntent().getStringExtra("jsonString");

        // finish() only schedules the close, so onCreate goes on; for a day outside 1 to 5 no case
        // below matches and tag and both URLs stay null.
        if (dayNumber < 1 || dayNumber > 5) {
            Toast.makeText(getApplicationContext(), "Hier ist leider etwas schief gelaufen.", Toast.LENGTH_LONG).show();
            finish();
        }

        // Maps 1 to 5 onto Monday to Friday, choosing the JSON source, the matching HTML plan page
        // and the German day name.
        switch (dayNumber) {
            case 1:
                tag = "Montag";
                jsonUrl = "https://plan-api.example/montag.php";
                realUrl = "https://schule.example/vertretung/VertretungsPlanMo.htm";
                break;

            case 2:
                tag = "Dienstag";
                jsonUrl = "https://plan-api.example/dienstag.php";
                realUrl = "https://schule.example/vertretung/VertretungsPlanDi.htm";
                break;

            case 3:
                tag = "Mittwoch";
                jsonUrl = "https://plan-api.example/mittwoch.php";
                realUrl = "https://schule.example/vertretung/VertretungsPlanMi.htm";
                break;

            case 4:
                tag = "Donnerstag";
                jsonUrl = "https://plan-api.example/donnerstag.php";
                realUrl = "https://schule.example/vertretung/VertretungsPlanDo.htm";
                break;

            case 5:
                tag = "Freitag";
                jsonUrl = "https://plan-api.example/freitag.php";
                realUrl = "https://schule.example/vertretung/VertretungsPlanFr.htm";
                break;
        }

        // Opens the HTML plan page for the same day in an external browser through ACTION_VIEW.
        ImageButton btnVertretungInternetLink = findViewById(R.id.btnVertretungInternetLink);
        btnVertretungInternetLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(realUrl));
                startActivity(browserIntent);
            }
        });

        // The class code picks one of three modes: a "LEHRER" prefix shows every entry, an "A"
        // prefix is an Abitur year group, and anything else is read as grade number plus letters.
        if (klasse.startsWith("LEHRER")) {
            abimode = false;
            lehrermode = true;
        }
        else if (klasse.startsWith("A")) {
            // Abitur codes are "A", then two year digits, then an optional suffix with "/"
            // removed. Example: "A22/x" gives abijahr 22 and zusatz "x". A missing year or one below
            // 20 stops the activity.
            String klstring = klasse.substring(1);
            String abistring = klstring.substring(0, 2);
            Integer abi = null;
            try {
                abi = Integer.parseInt(abistring);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
            klstring = klstring.substring(2);
            klstring = klstring.replace("/", "");

            abimode = true;
            lehrermode = false;
            abijahr = abi;
            zusatz = klstring;

            // A year that failed to parse stays null and also ends the activity.
            if (abijahr == null || abijahr < 20) {
                stop = true;
            }
        } else {
            // Ordinary classes keep only the digits as the grade: "10a" gives "10", and an empty
            // code gives "" and sets stop.
            String zahlenstring = klasse.replaceAll("\\D+","");

            if (zahlenstring.length() < 1) stop = true;

            Integer n = null;
            try {
                // For "" parseInt throws, so an empty stored code sets stop here as well.
                n = Integer.parseInt(zahlenstring);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
                stop = true;
            }

            // All letters of the code form the class letters: "10a" gives "a"; a code without
            // letters sets stop.
            buchstaben = klasse.replaceAll("[^a-zA-Z]","");

            if (buchstaben.length() < 1) stop = true;

            abimode = false;
            lehrermode = false;
            this.klassenstufe = n;
            // The null check is needed because n stays null when parsing failed; grades below 5
            // end the activity.
            if (this.klassenstufe != null && this.klassenstufe < 5) {
                stop = true;
            }
        }


        // Network loading only starts once the class code parsed and a connection was found.
        if (stop) {
            Toast.makeText(getApplicationContext(), "Hier ist leider etwas schief gelaufen.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            if (!keinInternet) getJSON();
        }
    }

    /**
     * getActiveNetworkInfo returns null with no active network, so offline reports false instead
     * of throwing.
     */
    public Boolean internetAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    private void goBack() {
        onBackPressed();
    }

    /**
     * Reads klasse ("" by default) and the confirmation flag; without confirmation the activity
     * finishes, though onCreate keeps running to its end.
     */
    public void loadData() {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        klasse = sharedPreferences.getString(KLASSE, "");
        agbConfirmation = sharedPreferences.getBoolean(AGBCONFIRMATION, false);
        if (!agbConfirmation) finish();
    }

    /**
     * Prefers the JSON string from the intent; otherwise BackgroundTask fetches it and calls
     * parseJSON when done.
     */
    public void getJSON() {
        if (jsonStringTransmitted != null) {
            parseJSON(jsonStringTransmitted);
        } else {
            new BackgroundTask().execute();
        }
    }

    /**
     * Builds one table row per matching entry of the "Vertretung" array, then the date title, the
     * "Stand" line and the "Hinweise" notes. A null string, as BackgroundTask returns on a failed
     * request, only shows the error toast.
     */
    public void parseJSON(String json) {
        if (json == null) {
            Toast.makeText(getApplicationContext(), "Hier ist leider etwas schief gelaufen.", Toast.LENGTH_LONG).show();
        } else {
            try {
                jsonObject = new JSONObject(json);
                jsonArrayVertretung = jsonObject.getJSONArray("Vertretung");
                TableLayout table = findViewById(R.id.vertretungTableLayout);

                // Separator rows are 2 pixels high; one goes in before the first entry and more go
                // between groups of entries below.
                TableRow.LayoutParams seperationParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 2);

                TextView seperation = new TextView(new ContextThemeWrapper(this, R.style.seperation));
                table.addView(seperation, seperationParams);

                String kl;
                String st;
                String le;
                String ra;
                String fa;
                String vorFach;
                String vorRaum;
                String vorInfos;
                String lehrerName;
                String fachName;
                String raumName;
                Boolean lehrerOld;
                Boolean fachOld;
                Boolean raumOld;
                Boolean lehrerEmpty;
                Boolean fachEmpty;
                Boolean raumEmpty;
                Boolean infosNew;
                Boolean infosChanged;
                Boolean fachChanged;
                Boolean raumChanged;
                Boolean separatorAdded;
                Boolean prevAusfall;
                // Declared outside the loop so it carries whether the last shown row was a
                // cancellation into the next shown entry.
                Boolean curAusfall = false;
                Boolean show;

                // curID and lastID hold the IDs of the last two shown entries to detect gaps;
                // realRows counts added rows to decide whether to show the empty-plan message.
                Integer curID = null;
                Integer lastID = null;
                Integer realRows = 0;

                for (int i = 0; i < jsonArrayVertretung.length(); i++) {

                    JSONObject c = jsonArrayVertretung.getJSONObject(i);

                    // Every per-entry value is reset here so nothing from a previous entry leaks
                    // into the current row.
                    kl = "";
                    st = "";
                    le = "";
                    ra = "";
                    fa = "";
                    vorFach = "";
                    vorRaum = "";
                    vorInfos = "";
                    lehrerName = "";
                    fachName = "";
                    raumName = "";
                    lehrerOld = false;
                    fachOld = false;
                    raumOld = false;
                    show = false;
                    lehrerEmpty = false;
                    fachEmpty = false;
                    raumEmpty = false;
                    infosNew = false;
                    infosChanged = false;
                    fachChanged = false;
                    raumChanged = false;
                    separatorAdded = false;
                    prevAusfall = false;

                    // Only entries matching the selected class (or all for teachers) are shown
                    try {
                        kl = c.getString("Klasse");
                        // Brackets are stripped from the class field before it is shown and
                        // matched; the same is done for hour, teacher, subject and room below.
                        kl = kl.replace("[", "");
                        kl = kl.replace("]", "");

                        if (lehrermode) {
                            show = true;
                        }
                        else if (kl.contains("A") && abimode) {
                            if (kl.contains(abijahr.toString())) {
                                if (kl.replace(abijahr.toString(), "").contains(zusatz)) show = true;
                                else if (kl.replace("A" + abijahr.toString(), "").length() < 1) {
                                    show = true;
                                }
                            }
                        }
                        else if (!abimode) {
                            // Ordinary match needs both the grade digits and the letters: class 7
                            // with "b" shows "7b".
                            if (kl.contains(klassenstufe.toString())) {
                                if (kl.contains(buchstaben)) show = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        kl = "";
                    }

                    if (show) {
                        // prevAusfall records that the previous shown row was a cancellation, for
                        // the extra separator placed further down.
                        if (curAusfall) {
                            prevAusfall = true;
                            curAusfall = false;
                        }

                        // lastID keeps the previous shown ID; an entry without "ID" sets curID to
                        // null, and the next entry then has no gap check.
                        if (curID != null) {
                            lastID = curID;
                        }

                        try {
                            curID = c.getInt("ID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            curID = null;
                        }

                        if (curID != null && lastID != null) {
                            // A jump in IDs between shown entries starts a new group: lastID 4 and
                            // curID 6 add a separator, while 5 adds none.
                            if (curID > lastID + 1) {
                                seperation = new TextView(new ContextThemeWrapper(this, R.style.seperation));
                                table.addView(seperation, seperationParams);
                                separatorAdded = true;
                            }
                        }

                        try {
                            st = c.getString("Stunde");
                            st = st.replace("[", "");
                            st = st.replace("]", "");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            st = "";
                        }

                        try {
                            // Uses the new teacher if given; otherwise falls back to the old one
                            // and marks it old so it is drawn with the old-data style. Subject and
                            // room below follow the same pattern.
                            le = c.getString("NachLehr");
                        } catch (JSONException e) {
                            lehrerEmpty = true;
                            e.printStackTrace();
                            try {
                                le = c.getString("VorLehr");
                                lehrerOld = true;
                            } catch (JSONException f) {
                                f.printStackTrace();
                                le = "";
                            }
                        }
                        le = le.replace("[", "");
                        lehrerName = le.replace("]", "");

                        try {
                            fa = c.getString("NachFach");
                        } catch (JSONException e) {
                            fachEmpty = true;
                            e.printStackTrace();
                            try {
                                fa = c.getString("VorFach");
                                fachOld = true;
                            } catch (JSONException f) {
                                f.printStackTrace();
                                fa = "";
                            }
                        }
                        fa = fa.replace("[", "");
                        fachName = fa.replace("]", "");

                        try {
                            ra = c.getString("NachRaum");
                        } catch (JSONException e) {
                            raumEmpty = true;
                            e.printStackTrace();
                            try {
                                ra = c.getString("VorRaum");
                                raumOld = true;
                            } catch (JSONException f) {
                                f.printStackTrace();
                                ra = "";
                            }
                        }
                        ra = ra.replace("[", "");
                        raumName = ra.replace("]", "");

                        if (!infosChanged) {
                            try {
                                // An entry counts as a cancellation when its info text contains
                                // "Ausfall" or "fällt aus"; a missing "Infos" field means no
                                // cancellation and empty info text.
                                vorInfos = c.getString("Infos");

                                if (vorInfos.contains("Ausfall") || vorInfos.contains("fällt aus")) {
                                    ausfall = true;
                                } else {
                                    ausfall = false;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                vorInfos = "";
                                ausfall = false;
                            }
                        }

                        TableRow tr;

                        // Cancelled entries get their own row style, except in teacher mode, where
                        // every row uses the normal style.
                        if (ausfall && !lehrermode) {
                            tr = new TableRow(new ContextThemeWrapper(this, R.style.ausfall));
                            curAusfall = true;

                            // Two cancellations in a row are split by a separator, unless the ID
                            // gap check already added one for this entry.
                            if (prevAusfall && !separatorAdded) {
                                seperation = new TextView(new ContextThemeWrapper(this, R.style.seperation));
                                table.addView(seperation, seperationParams);
                            }
                        } else {
                            tr = new TableRow(new ContextThemeWrapper(this, R.style.tableRow));
                        }

                        // With a new teacher but neither new subject nor new room, no cancellation
                        // and no info text, the info cell says "anderer Lehrer" and is drawn in
                        // the muted colour set below.
                        if (fachEmpty && raumEmpty && !lehrerEmpty && !ausfall && vorInfos.isEmpty()) {
                            vorInfos = "anderer Lehrer";
                            infosNew = true;
                        }

                        // When a new subject exists, the old one is read as well so both can be
                        // shown; without a "VorFach" field fachChanged stays false and only the
                        // new subject appears. The room works the same way.
                        if (!fachEmpty) {
                            try {
                                vorFach = c.getString("VorFach");
                                vorFach = vorFach.replace("[", "");
                                vorFach = vorFach.replace("]", "");

                                fachChanged = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        if (!raumEmpty) {
                            try {
                                vorRaum = c.getString("VorRaum");
                                vorRaum = vorRaum.replace("[", "");
                                vorRaum = vorRaum.replace("]", "");

                                raumChanged = true;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        TextView dataKlasse = new TextView(new ContextThemeWrapper(this, R.style.tableData));
                        dataKlasse.setText(kl);
                        // Column weights are 2, 2, 3, 2, 2 and 5 for class, hour, teacher,
                        // subject, room and info, each cell with width 0 so the weights share the
                        // row.
                        TableRow.LayoutParams klasseParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2);
                        tr.addView(dataKlasse, klasseParams);

                        TextView dataStunde = new TextView(new ContextThemeWrapper(this, R.style.tableData));
                        dataStunde.setText(st);
                        TableRow.LayoutParams stundeParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2);
                        tr.addView(dataStunde, stundeParams);

                        TextView dataLehrer;
                        if (lehrerOld) {
                            dataLehrer = new TextView(new ContextThemeWrapper(this, R.style.oldTableData));
                        } else {
                            dataLehrer = new TextView(new ContextThemeWrapper(this, R.style.tableData));
                        }
                        dataLehrer.setText(lehrerName);
                        // The teacher cell is built and added but hidden, so it takes no space in
                        // the row.
                        dataLehrer.setVisibility(View.GONE);
                        TableRow.LayoutParams lehrerParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 3);
                        tr.addView(dataLehrer, lehrerParams);

                        TextView dataFach;
                        // A subject taken from the old field uses the old-data style and is shown
                        // as one plain line.
                        if (fachOld) {
                            dataFach = new TextView(new ContextThemeWrapper(this, R.style.oldTableData));
                        } else {
                            dataFach = new TextView(new ContextThemeWrapper(this, R.style.tableData));

                            if (fachChanged) {
                                // Old and new subject go on two lines, for example "Ma\nDe", with
                                // only the first line coloured and struck through by the spans
                                // covering 0 to the old text's length.
                                fachName = vorFach + "\n" + fachName;

                                SpannableString faspastri = new SpannableString(fachName);
                                ForegroundColorSpan fcsGray = new ForegroundColorSpan(Color.parseColor("#95FFFFFF"));
                                StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

                                faspastri.setSpan(fcsGray, 0, vorFach.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                faspastri.setSpan(strikethroughSpan, 0, vorFach.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                dataFach.setText(faspastri);
                            }
                        }
                        // Covers every case without a two-line subject, including an old-only
                        // subject.
                        if (!fachChanged) {
                            dataFach.setText(fachName);
                        }
                        TableRow.LayoutParams fachParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2);
                        tr.addView(dataFach, fachParams);

                        TextView dataRaum;
                        if (raumOld) {
                            dataRaum = new TextView(new ContextThemeWrapper(this, R.style.oldTableData));
                        } else {
                            dataRaum = new TextView(new ContextThemeWrapper(this, R.style.tableData));

                            // Same two-line form as the subject: old room coloured and struck
                            // through above the new room.
                            if (raumChanged) {
                                raumName = vorRaum + "\n" + raumName;

                                SpannableString raspastri = new SpannableString(raumName);
                                ForegroundColorSpan fcsGray = new ForegroundColorSpan(Color.parseColor("#95FFFFFF"));
                                StrikethroughSpan strikethroughSpan = new StrikethroughSpan();

                                raspastri.setSpan(fcsGray, 0, vorRaum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                raspastri.setSpan(strikethroughSpan, 0, vorRaum.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                dataRaum.setText(raspastri);
                            }
                        }
                        if (!raumChanged) {
                            dataRaum.setText(raumName);
                        }
                        TableRow.LayoutParams raumParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2);
                        tr.addView(dataRaum, raumParams);

                        TextView dataInfos = new TextView(new ContextThemeWrapper(this, R.style.tableData));
                        // The generated "anderer Lehrer" text is drawn in the same muted colour
                        // used for replaced values.
                        if (infosNew) {
                            dataInfos.setTextColor(Color.parseColor("#95FFFFFF"));
                        }
                        if (infosChanged) {
                            SpannableString inspastri = new SpannableString(vorInfos);
                            ForegroundColorSpan fcsGray = new ForegroundColorSpan(Color.parseColor("#95FFFFFF"));
                            Integer startSpan = vorInfos.length() - 16;
                            Integer endSpan = vorInfos.length();
                            inspastri.setSpan(fcsGray, startSpan, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            dataInfos.setText(inspastri);
                        } else {
                            dataInfos.setText(vorInfos);
                        }
                        TableRow.LayoutParams infosParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 5);
                        tr.addView(dataInfos, infosParams);

                        table.addView(tr);

                        // Counts only added entry rows, not separators.
                        realRows++;
                    }
                }

                TextView vertretungTitle = findViewById(R.id.vertretungTitle);
                // getString throws when "Datum" is missing, which jumps to the outer catch and
                // leaves the plan box hidden.
                String datumstring = jsonObject.getString("Datum");
                if (datumstring != null) {
                    String zahlenstring = datumstring.replaceAll("\\D+","");

                    // The date is read from its digits alone; anything but exactly 8 digits is
                    // shown as received with a warning toast.
                    if (zahlenstring.length() != 8) {
                        vertretungTitle.setText(datumstring);
                        Toast.makeText(getApplicationContext(), "Das Datum konnte nicht automatisch ausgelesen werden. Der Vertretungsplan ist möglicherweise nicht aktuell.", Toast.LENGTH_LONG).show();
                    } else {
                        // The 8 digits are read as day (0 to 2), month (2 to 4) and year (4 to 8).
                        String yearstring = zahlenstring.substring(4, 8);
                        String monthstring = zahlenstring.substring(2, 4);
                        String daystring = zahlenstring.substring(0, 2);

                        Integer y = Integer.parseInt(yearstring);
                        Integer m = Integer.parseInt(monthstring);
                        Integer d = Integer.parseInt(daystring);

                        // Parsing to Integer drops leading zeros, so a day of "05" is shown as
                        // "5".
                        datumstring = d + "." + m + "." + y;

                        Date currentTime = Calendar.getInstance().getTime();

                        SimpleDateFormat yearformat = new SimpleDateFormat("yyyy", Locale.getDefault());
                        SimpleDateFormat monthformat = new SimpleDateFormat("MM", Locale.getDefault());
                        SimpleDateFormat dayformat = new SimpleDateFormat("dd", Locale.getDefault());

                        yearstring = yearformat.format(currentTime);
                        monthstring = monthformat.format(currentTime);
                        daystring = dayformat.format(currentTime);

                        Integer yearinteger = Integer.parseInt(yearstring);
                        Integer monthinteger = Integer.parseInt(monthstring);
                        Integer dayinteger = Integer.parseInt(daystring);

                        Boolean veraltet = false;

                        // Compares year, then month, then day with today's date; the plan counts
                        // as outdated only when its date lies before today, and the same day
                        // counts as current.
                        if (y < yearinteger) veraltet = true;
                        else if (y > yearinteger) veraltet = false;
                        else {
                            if (m < monthinteger) veraltet = true;
                            else if (m > monthinteger) veraltet = false;
                            else {
                                if (d < dayinteger) veraltet = true;
                                else if (d > dayinteger) veraltet = false;
                            }
                        }

                        datumstring = "für " + tag + ", den " + datumstring;

                        // An outdated plan gets the last 10 characters of the title in red and
                        // underlined, plus a short toast.
                        if (veraltet) {
                            SpannableString datspastri = new SpannableString(datumstring);
                            ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.parseColor("#FF0000"));
                            UnderlineSpan underlineSpan = new UnderlineSpan();

                            datspastri.setSpan(fcsRed, datumstring.length() - 10, datumstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            datspastri.setSpan(underlineSpan, datumstring.length() - 10, datumstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            vertretungTitle.setText(datspastri);
                            Toast.makeText(getApplicationContext(), "Der Vertretungsplan ist nicht aktuell.", Toast.LENGTH_SHORT).show();
                        } else {
                            vertretungTitle.setText(datumstring);
                        }
                    }

                } else {
                    vertretungTitle.setText("für " + tag);
                    Toast.makeText(getApplicationContext(), "Das Datum konnte nicht ausgelesen werden. Der Vertretungsplan ist möglicherweise nicht aktuell.", Toast.LENGTH_LONG).show();
                }

                TextView vertretungStand = findViewById(R.id.vertretungStand);
                String standstring = null;
                try {
                    // A missing "Stand" field is not an error; it only leads to the "unbekannt"
                    // text below.
                    standstring = jsonObject.getString("Stand");
                } catch (JSONException e) {
                    standstring = null;
                }

                if (standstring != null) {
                    vertretungStand.setText("Stand: " + standstring);
                }
                else {
                    standstring = "Stand: unbekannt";

                    SpannableString staspastri = new SpannableString(standstring);
                    ForegroundColorSpan fcsRed = new ForegroundColorSpan(Color.parseColor("#FF0000"));
                    UnderlineSpan underlineSpan = new UnderlineSpan();

                    // Offset 7 is the length of "Stand: ", so only "unbekannt" is red and
                    // underlined.
                    staspastri.setSpan(fcsRed, 7, standstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    staspastri.setSpan(underlineSpan, 7, standstring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    vertretungStand.setText(staspastri);
                }

                LinearLayout vertretungHinweise = findViewById(R.id.vertretungHinweise);

                // Each note string becomes its own full-width text view under the table; a missing
                // "Hinweise" array throws into the outer catch.
                jsonArrayHinweise = jsonObject.getJSONArray("Hinweise");
                for (int i = 0; i < jsonArrayHinweise.length(); i++) {
                    String c = jsonArrayHinweise.getString(i);

                    TextView tv = new TextView(new ContextThemeWrapper(this, R.style.hinweise));
                    tv.setText(c);

                    vertretungHinweise.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }

                // With no matching entries the table is hidden and a message names the stored
                // class, or only says "Keine Vertretung" in teacher mode.
                if (realRows == 0) {
                    table.setVisibility(View.GONE);
                    TextView keineVer = findViewById(R.id.keineVer);
                    if (lehrermode) {
                        keineVer.setText("Keine Vertretung");
                    } else {
                        keineVer.setText("Keine Vertretung für " + klasse);
                    }
                    keineVer.setVisibility(View.VISIBLE);
                }

                // The box is shown only after every step has succeeded. A JSONException anywhere,
                // such as a missing "Datum" or "Hinweise", jumps to the catch, which leaves it
                // hidden and shows the error toast.
                LinearLayout vertretungBox = findViewById(R.id.vertretungBox);
                vertretungBox.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "Hier ist leider etwas schief gelaufen.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads the plan JSON for the chosen day off the main thread and hands the text to
     * parseJSON.
     */
    class BackgroundTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() { }

        @Override
        protected String doInBackground(Void... params) {

            try {
                // A plain GET to jsonUrl; the stream is read with the platform's default charset.
                URL url = new URL(jsonUrl);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    // Lines are joined with "\n" because readLine drops the line breaks.
                    stringBuilder.append(line+"\n");
                }

                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                // The trailing newline added by the loop is removed by trim.
                return stringBuilder.toString().trim();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after a malformed URL or any I/O failure; parseJSON turns null into the
            // error toast.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread, so parseJSON can change views here; the text is also kept
            // in jsonString.
            jsonString = result;
            parseJSON(jsonString);
        }
    }
}
