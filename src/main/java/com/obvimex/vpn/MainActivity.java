/*
 * Drives the app's single screen: it parses the profile files in the profiles directory, groups
 * them by country in two linked spinners, lists installed apps as split-tunnelling check boxes,
 * and sends start and stop intents to ObvimexVpnService. Each choice is written straight to
 * VpnSettingsStore as it is made: split mode, country, profile path and packages. startVpn later
 * reads the split mode and packages back from the store, and takes the profile from the spinner.
 * The status banner first shows the state last saved in the store, then follows the service's
 * ACTION_STATE_CHANGED broadcasts while the screen exists.
 */
package com.obvimex.vpn;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvimex.vpn.vpn.ObvimexVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The main screen: profiles, split tunnelling, connect and disconnect, and the service's state.
 */
public final class MainActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Distinguishes the consent result from the picker result when both arrive in
     * onActivityResult.
     */
    private static final int REQUEST_VPN_CONSENT = 1;
    private static final int REQUEST_IMPORT_PROFILE = 2;
    /**
     * First entry of the country spinner, which shows every profile. It is also the fallback when
     * the saved country matches no profile.
     */
    private static final String AUTO_COUNTRY = "Auto";
    /**
     * These strings are saved and sent to the service as they are. A mode's position here is its
     * spinner position, so restoring a saved mode depends on this order.
     */
    private static final List<String> SPLIT_MODES = Arrays.asList("Include", "Exclude");

    private final VpnProfileParser parser = new VpnProfileParser();
    /**
     * Every profile that parsed, in file order. loadProfiles rebuilds the list and showCountry
     * filters it.
     */
    private final List<VpnProfileRecord> profiles = new ArrayList<>();

    private VpnSettingsStore settingsStore;
    private Spinner countrySpinner;
    private Spinner profileSpinner;
    private Spinner splitModeSpinner;
    private TextView statusBannerText;
    private TextView statusSummaryText;
    private TextView selectedProfileText;
    private TextView logText;
    private LinearLayout appsContainer;

    /**
     * Runs on the main thread for each state broadcast. It updates the banner and also appends the
     * message to the log.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(ObvimexVpnService.EXTRA_MESSAGE);
            showState(intent.getStringExtra(ObvimexVpnService.EXTRA_STATE), message);
            appendLog(message);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle(R.string.activity_title);
        settingsStore = new VpnSettingsStore(this);

        countrySpinner = findViewById(R.id.countrySpinner);
        profileSpinner = findViewById(R.id.profileSpinner);
        splitModeSpinner = findViewById(R.id.splitModeSpinner);
        statusBannerText = findViewById(R.id.statusBannerText);
        statusSummaryText = findViewById(R.id.statusSummaryText);
        selectedProfileText = findViewById(R.id.selectedProfileText);
        logText = findViewById(R.id.logText);
        appsContainer = findViewById(R.id.appsContainer);

        splitModeSpinner.setAdapter(spinnerAdapter(SPLIT_MODES));
        // indexOf gives -1 for a saved mode not in the list, and Math.max turns that into 0, which
        // is "Include".
        splitModeSpinner.setSelection(Math.max(0, SPLIT_MODES.indexOf(settingsStore.loadSplitMode())));
        // One listener serves all three spinners; onItemSelected tells them apart by the parent
        // view.
        splitModeSpinner.setOnItemSelectedListener(this);
        countrySpinner.setOnItemSelectedListener(this);
        profileSpinner.setOnItemSelectedListener(this);

        findViewById(R.id.importProfileButton).setOnClickListener(view -> {
            // Accepts any file type. The chosen Uri comes back under REQUEST_IMPORT_PROFILE.
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType("*/*");
            startActivityForResult(picker, REQUEST_IMPORT_PROFILE);
        });
        findViewById(R.id.selfHostedButton).setOnClickListener(view ->
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.website_url)))));
        findViewById(R.id.refreshAppsButton).setOnClickListener(view -> loadApps());
        findViewById(R.id.connectButton).setOnClickListener(view -> {
            // prepare returns null once the user has agreed, so the service can start at once.
            Intent consent = VpnService.prepare(this);
            if (consent != null) {
                // The consent result comes back in onActivityResult, which calls startVpn only on
                // RESULT_OK.
                startActivityForResult(consent, REQUEST_VPN_CONSENT);
            } else {
                startVpn();
            }
        });
        // Stopping uses a plain startService with ACTION_STOP; the service handles the teardown.
        findViewById(R.id.disconnectButton).setOnClickListener(view ->
                startService(new Intent(this, ObvimexVpnService.class).setAction(ObvimexVpnService.ACTION_STOP)));

        // The profile and country spinners are filled before the banner is drawn. The saved state
        // gives the banner text even if no broadcast has arrived yet.
        loadProfiles();
        loadApps();
        showState(settingsStore.loadConnectionState(), settingsStore.loadConnectionMessage());

        IntentFilter filter = new IntentFilter(ObvimexVpnService.ACTION_STATE_CHANGED);
        // From Android 13, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from
        // inside this app. Earlier versions register without the flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(stateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(stateReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or refused consent ends here with no effect.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_VPN_CONSENT) {
            startVpn();
        } else if (requestCode == REQUEST_IMPORT_PROFILE && data != null && data.getData() != null) {
            importProfile(data.getData());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The split-mode and country adapters hold Strings and the profile adapter holds
        // VpnProfileRecords, so each cast matches its parent.
        Object item = parent.getItemAtPosition(position);
        if (parent == splitModeSpinner) {
            settingsStore.saveSplitMode((String) item);
        } else if (parent == countrySpinner) {
            settingsStore.saveSelectedCountry((String) item);
            showCountry((String) item);
        } else {
            VpnProfileRecord record = (VpnProfileRecord) item;
            settingsStore.saveSelectedProfilePath(record.getPath());
            showProfile(record);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Reads every file in the profiles directory, sorted by path name. A file that fails to parse
     * is logged and left out. The country list starts with Auto and then adds each distinct
     * country in the order it first appears. For example, de_berlin, tokyo_1 and us-east give
     * Auto, Germany, Tokyo, United States.
     */
    private void loadProfiles() {
        profiles.clear();
        // listFiles returns null when the directory cannot be listed, which leaves the profile
        // list empty.
        File[] files = settingsStore.ensureProfilesDirectory().listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                try {
                    profiles.add(parser.parse(file));
                } catch (IOException error) {
                    appendLog("Could not read " + file.getName() + ": " + error.getMessage());
                }
            }
        }

        List<String> countries = new ArrayList<>();
        countries.add(AUTO_COUNTRY);
        for (VpnProfileRecord record : profiles) {
            if (!countries.contains(record.getCountry())) {
                countries.add(record.getCountry());
            }
        }
        String country = settingsStore.loadSelectedCountry();
        // A country that was never saved, or whose profiles are gone, falls back to Auto.
        if (!countries.contains(country)) {
            country = AUTO_COUNTRY;
        }
        countrySpinner.setAdapter(spinnerAdapter(countries));
        // indexOf cannot return -1 here, because the check above guarantees the country is in the
        // list.
        countrySpinner.setSelection(countries.indexOf(country));
        showCountry(country);
    }

    /**
     * Builds the profile spinner for one country, or for all profiles under Auto. It selects the
     * profile whose path was last saved, or position 0 if none matches. For example, under Auto
     * with three profiles and the saved path of the second, selected becomes 1.
     */
    private void showCountry(String country) {
        List<VpnProfileRecord> shown = new ArrayList<>();
        String savedPath = settingsStore.loadSelectedProfilePath();
        int selected = 0;
        for (VpnProfileRecord record : profiles) {
            if (AUTO_COUNTRY.equals(country) || record.getCountry().equals(country)) {
                if (record.getPath().equals(savedPath)) {
                    // Takes the size before the add, so the value is this record's index in the
                    // filtered list.
                    selected = shown.size();
                }
                shown.add(record);
            }
        }
        profileSpinner.setAdapter(spinnerAdapter(shown));
        // On an empty list no selection is made, so selectedProfile returns null and showProfile
        // shows the hint.
        if (!shown.isEmpty()) {
            profileSpinner.setSelection(selected);
        }
        showProfile(selectedProfile());
    }

    /**
     * Null when the spinner is empty.
     */
    private VpnProfileRecord selectedProfile() {
        return (VpnProfileRecord) profileSpinner.getSelectedItem();
    }

    private void showProfile(VpnProfileRecord record) {
        // There are three cases: no profile shows the hint, a ready profile shows its connection
        // fields, and an unready one shows the parser's issue text.
        if (record == null) {
            selectedProfileText.setText(R.string.profile_hint);
        } else if (record.isReady()) {
            selectedProfileText.setText("Endpoint: " + record.getEndpoint()
                    + "\nAddress: " + record.getAddress()
                    + "\nDNS: " + record.getDns());
        } else {
            selectedProfileText.setText(record.getIssue());
        }
    }

    /**
     * Copies the picked file under its own display name, so the parser's file-name rules give the
     * profile its name and country.
     */
    private void importProfile(Uri uri) {
        try {
            // FileOutputStream replaces any existing profile with the same name.
            File target = new File(settingsStore.ensureProfilesDirectory(), displayName(uri));
            try (InputStream input = getContentResolver().openInputStream(uri);
                 OutputStream output = new FileOutputStream(target)) {
                if (input == null) {
                    throw new IOException("the file could not be opened");
                }
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read reports end of stream with -1.
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }
            VpnProfileRecord record = parser.parse(target);
            // The country and path are saved before loadProfiles, so the rebuilt spinners select
            // the imported profile.
            settingsStore.saveSelectedCountry(record.getCountry());
            settingsStore.saveSelectedProfilePath(record.getPath());
            loadProfiles();
            appendLog("Imported " + record.getDisplayName() + ".");
        } catch (IOException error) {
            appendLog("Profile import failed: " + error.getMessage());
        }
    }

    /**
     * Asks the content resolver for the file's display name. It falls back to the Uri's last path
     * segment when there is no cursor, no row, or a null name.
     */
    private String displayName(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        }
        return uri.getLastPathSegment();
    }

    private void loadApps() {
        // Rebuilt from scratch on each refresh, so apps installed since the last call appear.
        appsContainer.removeAllViews();
        Set<String> selectedPackages = settingsStore.loadSelectedPackages();
        PackageManager packageManager = getPackageManager();
        List<AppEntry> apps = new ArrayList<>();
        for (ApplicationInfo info : packageManager.getInstalledApplications(0)) {
            // The app's own package is never offered.
            if (!info.packageName.equals(getPackageName())) {
                apps.add(new AppEntry(info.loadLabel(packageManager).toString(), info.packageName));
            }
        }
        // Sorted by label ignoring case, so "browser" and "Mail" list as browser, then Mail.
        Collections.sort(apps, (left, right) -> left.getLabel().compareToIgnoreCase(right.getLabel()));

        for (AppEntry app : apps) {
            CheckBox checkBox = new CheckBox(this);
            checkBox.setText(app.getLabel() + " (" + app.getPackageName() + ")");
            // The checked state is set before the listener is attached, so restoring the saved
            // choice does not write back to the store.
            checkBox.setChecked(selectedPackages.contains(app.getPackageName()));
            checkBox.setOnCheckedChangeListener((button, checked) -> {
                // Each toggle reloads the saved set, changes one package and saves the whole set.
                // This keeps changes made through other check boxes.
                Set<String> packages = settingsStore.loadSelectedPackages();
                if (checked) {
                    packages.add(app.getPackageName());
                } else {
                    packages.remove(app.getPackageName());
                }
                settingsStore.saveSelectedPackages(packages);
            });
            appsContainer.addView(checkBox);
        }
    }

    /**
     * A missing or unready profile leaves the path empty, which sends the service to its Tor
     * fallback.
     */
    private void startVpn() {
        VpnProfileRecord record = selectedProfile();
        // Empty strings, not null, are what the service reads as "no profile".
        String profilePath = "";
        String profileName = "";
        if (record == null) {
            appendLog("No profile is chosen; connecting through the embedded Tor fallback.");
        } else if (!record.isReady()) {
            appendLog(record.getDisplayName() + ": " + record.getIssue()
                    + " Connecting through the embedded Tor fallback.");
        } else {
            profilePath = record.getPath();
            profileName = record.getDisplayName();
        }

        Intent intent = new Intent(this, ObvimexVpnService.class)
                .setAction(ObvimexVpnService.ACTION_START)
                .putExtra(ObvimexVpnService.EXTRA_PROFILE_PATH, profilePath)
                .putExtra(ObvimexVpnService.EXTRA_PROFILE_NAME, profileName)
                .putExtra(ObvimexVpnService.EXTRA_SPLIT_MODE, settingsStore.loadSplitMode())
                .putStringArrayListExtra(ObvimexVpnService.EXTRA_PACKAGES,
                        new ArrayList<>(settingsStore.loadSelectedPackages()));
        // The service calls startForeground as soon as it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android 8 a background-started service must be started as a foreground service.
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }

    private void showState(String state, String message) {
        // Any state other than the three named ones, including "idle" and null, keeps the ink
        // colour. The banner always shows the raw state string.
        int color = R.color.ink;
        if ("connected".equals(state)) {
            color = R.color.signal_ready;
        } else if ("connecting".equals(state)) {
            color = R.color.signal_warn;
        } else if ("error".equals(state)) {
            color = R.color.signal_error;
        }
        statusBannerText.setText(state);
        statusBannerText.setTextColor(getColor(color));
        statusSummaryText.setText(message);
    }

    private void appendLog(String message) {
        logText.append(message + "\n");
    }

    /**
     * ArrayAdapter shows each item's toString, so the profile spinner shows VpnProfileRecord's own
     * text.
     */
    private <T> ArrayAdapter<T> spinnerAdapter(List<T> items) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }
}
