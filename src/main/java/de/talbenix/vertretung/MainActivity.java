/*
 * Runs the start screen: it shows the logo for at least two seconds while a background task loads
 * an info JSON from the server, then picks one of several screens. It can forward straight to
 * HomeActivity, show a connection or access error, offer an app update, or show the class picker
 * with the terms checkbox. The boolean flags are shared state, set by loadData, parseJSON and the
 * connection check and read by runnable. The waiter and parseJSON each check the other's flag, so
 * runnable starts once both the delay and the answer (or the lack of internet) are in. Choices are
 * kept in SharedPreferences. An update goes through the storage permission, the unknown-sources
 * setting, DownloadManager and then the package installer.
 */
package de.talbenix.vertretung;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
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

public class MainActivity extends AppCompatActivity {

    /**
     * Prefix of the downloaded APK name; startDownloading appends dateString (yyyyMMdd) and
     * ".apk".
     */
    public static final String FILENAME = "Vertretungsplan";
    /**
     * Class names from the server's "Klassen" array, filled only in the non-update branch of
     * parseJSON and read by saveData and the class picker.
     */
    String[] klassenarray;
    ImageView imgViewLogo;
    CheckBox checkAgbData;
    Button btnStart;
    TextView agbData;
    /**
     * True when no terms confirmation number was stored (0) or the stored one differs from the
     * agbConfiNumber resource; set in loadData.
     */
    Boolean agbConfirmationNecessary = false;
    private Boolean agbConfirmation;
    Integer agbConfirmationNumber;
    /**
     * Set in parseJSON when the server version is below the app's own or is 0; reset in onCreate
     * before any parsing.
     */
    Boolean keinZugriff;
    Boolean keinInternet = false;
    Boolean keinJSON = false;
    /**
     * Set by waiter once the two-second minimum display time has passed.
     */
    Boolean waitingover = false;
    /**
     * Set as soon as parseJSON is entered, even when the answer was null or unparsable.
     */
    Boolean infoloaded = false;
    /**
     * Keeps runnable from running twice, since both waiter and parseJSON may post it.
     */
    Boolean alreadystarted = false;
    Boolean update = false;
    Spinner spinner;
    RelativeLayout parent, rellay1;
    LinearLayout linlay2;
    TextView updateDownloadText;
    /**
     * reason is shown with an access denial or an update; updateURL is the normalized download
     * address of a new version.
     */
    String reason, updateURL;
    /**
     * Stored class from preferences; "" when none is stored or when parseJSON found it missing
     * from the server list.
     */
    private String klasse;
    public String serverVersion;
    Date currentTime;
    String dateString;

    /**
     * Keys in the SHARED_PREFS file. The class list is stored as a size plus one entry per index,
     * e.g. "klassenArray_0", "klassenArray_1".
     */
    public static final String KLASSE = "klasse";
    public static final String AGBCONFIRMATION = "agbConfirmation";
    public static final String AGBCONFIRMATIONNUMBER = "agbConfirmationNumber";
    public static final String SERVERVERSION = "serverVersion";
    public static final String KLASSENARRAY_SIZE = "klassenArraySize";
    public static final String KLASSENARRAY_ELEMENT = "klassenArray_";
    public static final String SHARED_PREFS = "sharedPrefs";
    public static final String FORWARDING_ENABLED = "forwardingEnabled";


    /**
     * Request code passed to requestPermissions in the update button handler and matched here on
     * the result.
     */
    private static final int PERMISSION_STORAGE_CODE = 1000;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode){
            case PERMISSION_STORAGE_CODE:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startDownloading();
                } else {
                    if (updateURL.length()>0 && update) {
                        Toast.makeText(getApplicationContext(), "Installiere die neue Version bitte manuell, wenn du dies nicht automatisch zulässt.", Toast.LENGTH_LONG).show();
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateURL));
                        startActivity(browserIntent);
                    }
                }

            }
        }
    }

    /**
     * Does nothing unless an update was announced and a URL is known. On Android O and later
     * without install permission, it opens the unknown-sources setting for this package and
     * returns; onActivityResult with request code 1234 calls this method again.
     */
    private void startDownloading() {

        if (updateURL.length()>=1 && update) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", getPackageName()))), 1234);
                    return;
                }
            }
            String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
            // All downloads from one day get the same name, so a file left by an earlier one is
            // deleted before enqueueing.
            destination += FILENAME + dateString + ".apk";
            final Uri uri = Uri.parse("file://" + destination);

            final File file = new File(destination);
            if (file.exists()) {
                file.delete();
            }


            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setTitle("Vertretungsplan App");
            request.setDescription("Lädt herunter...");
            request.allowScanningByMediaScanner();
            // The system notification stays visible during the download and after it completes.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(uri);
            final DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
            manager.enqueue(request);
            // Reveals the progress text in the update area until the completion receiver changes
            // it.
            updateDownloadText.setVisibility(View.VISIBLE);



            // Opens the installer once the download has finished, then unregisters itself
            BroadcastReceiver onComplete = new BroadcastReceiver() {
                // Unregisters itself first, so only the first download-complete broadcast after
                // registration opens the installer.
                public void onReceive(Context ctxt, Intent intent) {
                    unregisterReceiver(this);
                    updateDownloadText.setText("Jetzt nur noch auf \"Installieren\" klicken...");
                    // The installer gets the APK through a FileProvider content URI (authority is
                    // the package name plus ".provider") with a temporary read grant.
                    file.setReadable(true, false);
                    Intent start = new Intent(Intent.ACTION_VIEW);
                    Uri fileUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
                    start.setDataAndType(fileUri, "application/vnd.android.package-archive");
                    start.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(start);
                }
            };
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

    }

    /**
     * Needs API O for canRequestPackageInstalls. If the user came back from the unknown-sources
     * setting with the permission granted, the download is retried; otherwise the user is pointed
     * to the browser for a manual install.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.O)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234 && resultCode == RESULT_OK) {
            if (getPackageManager().canRequestPackageInstalls()) {
                startDownloading();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Installiere die neue Version bitte manuell, wenn du dies nicht automatisch zulässt.", Toast.LENGTH_LONG).show();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateURL));
            startActivity(browserIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Colors the status and navigation bars, which needs the system-bar-backgrounds flag and
        // no translucent status.
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this,R.color.statusbar));
        window.setNavigationBarColor(ContextCompat.getColor(this, R.color.statusbar));

        linlay2 = findViewById(R.id.linlay2);

        // Computed once per creation and used only in the APK file name.
        currentTime = Calendar.getInstance().getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        dateString = dateFormat.format(currentTime);

        keinZugriff = false;
        updateDownloadText = findViewById(R.id.updateDownloadText);
        // Must run before getInfos so klasse and the terms state are loaded when parseJSON and
        // runnable read them.
        loadData();
        // Without a network no request is made; keinInternet lets the waiter start runnable on its
        // own.
        if (internetAvailable().equals(true)) {
            getInfos();
        } else keinInternet = true;
        rellay1 = findViewById(R.id.rellay1);
        imgViewLogo = findViewById(R.id.imgView_logo);
        parent = findViewById(R.id.parent);
        // CHANGING transitions animate the logo's later resize and move in runnable.
        parent.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        handler.postDelayed(waiter, 2000);
        agbData = findViewById(R.id.textViewAgbData);
        // Placeholder text until parseJSON replaces it; until then clicking the link only asks the
        // user to wait.
        String agbDataText = "Die Nutzungsbedingungen habe ich gelesen und akzeptiere diese.";
        SpannableString spannableString = new SpannableString(agbDataText);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Toast.makeText(getApplicationContext(), "Warte bitte einen Augenblick...", Toast.LENGTH_LONG).show();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.WHITE);
                ds.setUnderlineText(true);
            }
        };
        // Offsets 4 to 23 cover "Nutzungsbedingungen": "Die " takes indexes 0 to 3, and the 19
        // letters end before index 23.
        spannableString.setSpan(clickableSpan, 4, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        agbData.setText(spannableString);
        agbData.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the ClickableSpan would not receive taps; the transparent
        // highlight keeps the tap from tinting the text.
        agbData.setMovementMethod(LinkMovementMethod.getInstance());
        checkAgbData = findViewById(R.id.checkboxAgbData);
        btnStart = findViewById(R.id.buttonStart);
        Button buttonTerms = findViewById(R.id.buttonTerms);
        buttonTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                startActivity(intent);
            }
        });
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Proceeding requires the checkbox; saveData persists the class and confirmation
                // before HomeActivity opens.
                if(checkAgbData.isChecked()) {
                    agbData.setError(null);
                    saveData();
                    goToHome();
                } else {
                    agbData.setError("Zustimmung nötig");
                }

            }
        });
        checkAgbData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Persists only the confirmation flag on each toggle, so it survives even if the
                // start button is never pressed.
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putBoolean(AGBCONFIRMATION, b);
                editor.apply();
                if(checkAgbData.isChecked()) {
                    agbData.setError(null);
                } else {
                    agbData.setError("Zustimmung nötig");
                }
            }
        });


    }

    private void getInfos() {
        BackgroundTask backgroundTask = new BackgroundTask();
        backgroundTask.execute();
    }

    /**
     * Opens HomeActivity without the "forward" extra that runnable sets for the automatic path.
     */
    public void goToHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
    }

    /**
     * Relies on parseJSON having set spinner and klassenarray. Storing the current agbConfiNumber
     * means loadData will not ask again until that resource changes.
     */
    public void saveData(){
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(KLASSE, spinner.getSelectedItem().toString());
        editor.putBoolean(AGBCONFIRMATION, checkAgbData.isChecked());
        editor.putInt(AGBCONFIRMATIONNUMBER, getResources().getInteger(R.integer.agbConfiNumber));
        editor.putInt(KLASSENARRAY_SIZE, klassenarray.length);
        for(int i=0; i< klassenarray.length; i++){
            editor.putString(KLASSENARRAY_ELEMENT + i, klassenarray[i]);
        }
        editor.putString(SERVERVERSION, serverVersion);
        editor.putBoolean(FORWARDING_ENABLED, true);
        editor.apply();
    }

    /**
     * Example with agbConfiNumber 3: a stored 0 or 4 makes confirmation necessary, a stored 3 does
     * not. If a confirmation was stored but is now outdated, the stored flag is reset to false and
     * a toast explains why.
     */
    public void loadData(){
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        klasse = sharedPreferences.getString(KLASSE, "");
        agbConfirmation = sharedPreferences.getBoolean(AGBCONFIRMATION, false);
        agbConfirmationNumber = sharedPreferences.getInt(AGBCONFIRMATIONNUMBER, 0);
        if (agbConfirmationNumber == 0) agbConfirmationNecessary = true; else
            agbConfirmationNecessary = getResources().getInteger(R.integer.agbConfiNumber) != agbConfirmationNumber;
        if (agbConfirmationNecessary && agbConfirmation){
            Toast.makeText(getApplicationContext(), "Die Nutzungsbedingungen wurden aktualisiert. Bitte akzeptiere die aktuelle Fassung, um die App weiterhin zu nutzen.", Toast.LENGTH_LONG).show();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(AGBCONFIRMATION, false);
            editor.apply();
        }
    }

    /**
     * Fetches the info JSON off the main thread; onPostExecute hands the result to parseJSON on
     * the UI thread.
     */
    private class BackgroundTask extends AsyncTask<Void,Void,String> {

        String infolink;

        @Override
        protected void onPreExecute() {
            infolink = "https://schedule-server.example/info.json";
        }

        @Override
        protected String doInBackground(Void... voids) {
            try{
                URL url = new URL(infolink);
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while((line = bufferedReader.readLine())!=null){
                    // Lines are joined with newlines and the result is trimmed before being
                    // returned.
                    stringBuilder.append(line + "\n");
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                return stringBuilder.toString().trim();

            } catch (MalformedURLException e){
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            }
            // A failed connection or read yields null, which parseJSON records as keinJSON.
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            parseJSON(result);
        }
    }

    /**
     * With a currentVersion of 5, a server "Version" of 6 flags an update with the server's
     * reason, 4 denies access with a mismatch message, 0 denies access with the server's reason
     * (overwriting that message), and 5 changes neither. A missing "Version" throws and is caught
     * below.
     */
    public void parseJSON(String jsonString){
        infoloaded = true;
        if (jsonString == null) keinJSON = true; else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);

                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                Integer CURRENT_VERSION = getResources().getInteger(R.integer.currentVersion);
                Integer version = jsonObject.getInt("Version");
                if (version.toString().length() < 1) update = true;
                if (version > CURRENT_VERSION){
                    update = true;
                    try { reason = jsonObject.getString("reason"); } catch (JSONException e){e.printStackTrace();}
                }
                if (version < CURRENT_VERSION) {
                    keinZugriff = true;
                    reason = "Server- und Clientversion stimmen nicht überein.";
                }
                if (version == 0 ) {
                    keinZugriff = true;
                    try { reason = jsonObject.getString("reason"); } catch (JSONException e){e.printStackTrace();}
                }
                // A missing "serverVersion" becomes "-".
                try { serverVersion = jsonObject.getString("serverVersion"); } catch (JSONException e){e.printStackTrace(); serverVersion = "-";}
                editor.putString(SERVERVERSION, serverVersion);
                Boolean showLink = false;
                String agbDataText;
                // Terms longer than 200 characters are replaced by the short sentence with a link
                // to TermsActivity, and the separate terms title is hidden. Shorter terms are
                // shown inline and the span stays unattached.
                if (getResources().getString(R.string.terms).length() > 200) {
                    agbDataText = "Die Nutzungsbedingungen habe ich gelesen und akzeptiere diese.";
                    showLink = true;
                } else agbDataText = getResources().getString(R.string.terms);
                SpannableString spannableString = new SpannableString(agbDataText);
                ClickableSpan clickableSpan = new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Intent intent = new Intent(getApplicationContext(), TermsActivity.class);
                        // The "START" extra is sent only from this link, not from the terms button
                        // in onCreate.
                        intent.putExtra("START", true);
                        startActivity(intent);
                    }

                    @Override
                    public void updateDrawState(@NonNull TextPaint ds) {
                        super.updateDrawState(ds);
                        ds.setColor(Color.WHITE);
                        ds.setUnderlineText(true);
                    }
                };
                if(showLink) {
                    spannableString.setSpan(clickableSpan, 4, 23, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    findViewById(R.id.termsTitle).setVisibility(View.GONE);
                }
                agbData.setText(spannableString);
                agbData.setHighlightColor(Color.TRANSPARENT);
                agbData.setMovementMethod(LinkMovementMethod.getInstance());
                if (update){
                    updateURL = jsonObject.getString("UpdateURL");
                    if (!updateURL.contains("://")) updateURL = "https://" + updateURL; else {
                        if (updateURL.startsWith("http://")) updateURL = "https://" + updateURL.substring(7);
                    }
                }else {
                    JSONArray klassenjson = jsonObject.getJSONArray("Klassen");
                    Boolean klasseVorhanden = false;
                    klassenarray = new String[klassenjson.length()];
                    for (int i = 0; i < klassenjson.length(); i++) {
                        klassenarray[i] = klassenjson.getString(i);
                        // An entry matches when removing all its occurrences from klasse leaves
                        // nothing, e.g. "5a" against "5a". An empty stored class matches any
                        // entry.
                        if (klasse.replace(klassenarray[i], "").length() < 1)
                            klasseVorhanden = true;
                    }
                    // An empty class list ends the activity with an error toast.
                    if (klassenarray.length < 1) {
                        Toast.makeText(this, "Hier ist leider etwas schief gelaufen.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    // A stored class that the server no longer lists is removed, so the picker
                    // starts without a preselection.
                    if (!klasseVorhanden) {
                        editor.remove(KLASSE);
                        this.klasse = "";
                    }
                    spinner = findViewById(R.id.spinner1);
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner, klassenarray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    // Same indexed layout as saveData, so the list is stored even before the user
                    // confirms.
                    editor.putInt(KLASSENARRAY_SIZE, klassenarray.length);
                    for (int i = 0; i < klassenarray.length; i++) {
                        editor.putString(KLASSENARRAY_ELEMENT + i, klassenarray[i]);
                    }
                    editor.apply();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Without a version, class list or update link the answer is of no use, unless access was denied
                if (!keinZugriff) keinJSON = true;
            }
        }
        // If the two seconds are already over, the late answer starts the UI here; otherwise the
        // waiter will.
        if (!alreadystarted && waitingover){
            handler.post(runnable);
        }
    }
    // Marks the minimum splash time as over and starts the UI if the server answer is in (or there is no internet)
    Runnable waiter = new Runnable(){
        public void run(){
            waitingover = true;
            if (!alreadystarted && (infoloaded || keinInternet)){
                handler.post(runnable);
            }
        }
    };
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread.
     */
    Handler handler = new Handler();
    /**
     * Picks the screen in a fixed order: automatic forward, server failure, access denied, no
     * internet, update, then the class picker. If several flags are set, the earlier branch wins;
     * for example, an access denial hides a pending update.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            alreadystarted = true;

            // The 80 dp logo width is converted to pixels for this screen's density.
            float dip = 80f;
            Resources r = getResources();
            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
            // Moves the logo down 200 pixels over 350 ms; it starts in every branch except the
            // forward one.
            ObjectAnimator moveDownY = ObjectAnimator.ofFloat(imgViewLogo, "translationY", 200);
            moveDownY.setDuration(350);
            AnimatorSet moveDown = new AnimatorSet();
            Boolean shrink = true;
            // Forwards only with a stored class, a current terms confirmation, a reachable server,
            // no update and no denial; the logo then keeps its size.
            if (klasse.length()>0 && agbConfirmation && !keinInternet && !update && !keinZugriff && !keinJSON && !agbConfirmationNecessary){
                shrink = false;
                Intent intent = new Intent(getApplicationContext(), HomeActivity.class);
                intent.putExtra("forward", true);
                startActivity(intent);
            }
            else if (keinJSON) {
                // This local TextView named keinInternet hides the flag field of the same name
                // inside the block.
                TextView keinInternet = findViewById(R.id.keinInternet);
                keinInternet.setText("Verbindung zum Server fehlgeschlagen. Bitte versuche es in einigen Minuten erneut.\n\nFunktioniert dies wiederholt nicht, wurde möglicherweise der App Support eingestellt.");
                keinInternet.setVisibility(View.VISIBLE);
                linlay2.setVisibility(View.VISIBLE);
                moveDown.play(moveDownY);
                moveDown.start();
            }
            else if (keinZugriff){
                TextView keinInternet = findViewById(R.id.keinInternet);
                if (reason != null)
                    keinInternet.setText("Zugriff verweigert:\n" + reason);
                else keinInternet.setText("Zugriff verweigert.");
                keinInternet.setVisibility(View.VISIBLE);
                linlay2.setVisibility(View.VISIBLE);
                moveDown.play(moveDownY);
                moveDown.start();
            }
            else if (keinInternet==true){
                TextView keinInternet = findViewById(R.id.keinInternet);
                keinInternet.setVisibility(View.VISIBLE);
                linlay2.setVisibility(View.VISIBLE);
                moveDown.play(moveDownY);
                moveDown.start();
            } else if (update) {
                // Update button: below Android M no runtime permission is requested; otherwise a
                // denied storage permission is asked for first, and onRequestPermissionsResult
                // continues.
                Button btnUpdate = findViewById(R.id.updateBtn);
                btnUpdate.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
                                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    requestPermissions(permissions, PERMISSION_STORAGE_CODE);
                                } else {
                                    startDownloading();
                                }
                            }else       {
                                startDownloading();
                            }
                    }
                });
                TextView updateText = findViewById(R.id.updateText);
                updateText.setText(updateText.getText() + "\n\n" + reason);
                LinearLayout updateLin = findViewById(R.id.update);
                updateLin.setVisibility(View.VISIBLE);
                linlay2.setVisibility(View.VISIBLE);
                moveDown.play(moveDownY);
                moveDown.start();
            }
            else {
                // A second adapter over the same array is built only to find the index of the
                // stored class for the spinner.
                if (klasse != "") {
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner, klassenarray);
                    spinner.setSelection(adapter.getPosition(klasse));
                }
                rellay1.setVisibility(View.VISIBLE);
                moveDown.play(moveDownY);
                moveDown.start();
            }
            // Narrows the logo to 80 dp and drops its centering rule; the CHANGING transition set
            // in onCreate animates this.
            if (shrink) {
                imgViewLogo.getLayoutParams().width = Math.round(px);
                imgViewLogo.requestLayout();
                RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) imgViewLogo.getLayoutParams();
                logoParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                imgViewLogo.setLayoutParams(logoParams);
            }
            // Without a confirmation in memory, the whole preferences file is cleared, including
            // any class list parseJSON just wrote.
            if (agbConfirmation == false){
                SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.clear();
                editor.apply();
            }
        }
    };

    /**
     * True when an active network exists and is connected or connecting; no active network gives
     * false.
     */
    public Boolean internetAvailable() {
        ConnectivityManager manager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();

        if (network != null && network.isConnectedOrConnecting()) return true;
        else return false;
    }

}
