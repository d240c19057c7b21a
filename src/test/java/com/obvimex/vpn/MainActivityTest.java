/*
 * Robolectric tests that drive MainActivity through its widgets and check the results in views,
 * VpnSettingsStore and the intents recorded by the shadows. Each test first sets up the inputs:
 * profile files in the store's directory, fake installed packages, or saved settings. It then
 * opens the activity with open() and clicks or selects. The helpers idle the main looper after
 * each step, so posted spinner callbacks, activity results and broadcasts have run before the
 * assertions. The last test calls VpnProfileParser directly to pin down its naming, country and
 * readiness rules.
 */
package com.obvimex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvimex.vpn.vpn.ObvimexVpnService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds every field the readiness message names. UNREADY_PROFILE has only an Address line, so
     * the parser reports it as missing fields.
     */
    private static final String READY_PROFILE = "[Interface]\n"
            + "PrivateKey = AQBPDPPGJosQGbeWIF8RUIWUAkTEOslSROadLV6rVfP=\n"
            + "Address = 10.66.0.2/32\n"
            + "DNS = 10.66.0.1\n"
            + "[Peer]\n"
            + "PublicKey = ISIjJCUmJygpKissLS4vMDEyMzQ1Njc4OTo7PD0+P0A=\n"
            + "Endpoint = vpn.example.net:51820\n"
            + "AllowedIPs = 0.0.0.0/0\n";
    private static final String UNREADY_PROFILE = "[Interface]\nAddress = 10.66.0.3/32\n";

    private Application app;
    private VpnSettingsStore settingsStore;

    /**
     * The store uses the same Application as the activity, so values saved in a test are what the
     * activity reads when it opens.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        settingsStore = new VpnSettingsStore(app);
    }

    @Test
    public void opensMainScreenWithLastStateAndProfileHint() {
        // Saved before opening, so the banner must show it without any broadcast.
        settingsStore.saveConnectionState("error", "VPN connect failed: boom");
        MainActivity activity = open();

        assertEquals(app.getString(R.string.activity_title), activity.getTitle().toString());
        assertEquals("error", text(activity, R.id.statusBannerText));
        assertEquals(app.getColor(R.color.signal_error), ((TextView) activity.findViewById(R.id.statusBannerText)).getCurrentTextColor());
        assertEquals("VPN connect failed: boom", text(activity, R.id.statusSummaryText));
        assertEquals(app.getString(R.string.profile_hint), text(activity, R.id.selectedProfileText));
        // With no profile files, the country spinner holds only Auto.
        assertEquals(1, spinner(activity, R.id.countrySpinner).getCount());
    }

    @Test
    public void listsProfilesByCountryAndRestoresTheChoice() throws IOException {
        // Sorted by file name these become de_berlin, tokyo_1, us-east, which gives the country
        // order checked below.
        writeProfile("us-east.conf", READY_PROFILE);
        writeProfile("de_berlin.conf", READY_PROFILE);
        writeProfile("tokyo_1.conf", UNREADY_PROFILE);
        MainActivity activity = open();
        Spinner countries = spinner(activity, R.id.countrySpinner);
        Spinner profiles = spinner(activity, R.id.profileSpinner);

        assertEquals(Arrays.asList("Auto", "Germany", "Tokyo", "United States"), items(countries));
        assertEquals(3, profiles.getCount());

        // Position 3 is United States, and its filter leaves the one us-east profile.
        select(countries, 3);
        assertEquals(Collections.singletonList("Us east \u2022 United States"), items(profiles));
        assertEquals("Endpoint: vpn.example.net:51820\nAddress: 10.66.0.2/32\nDNS: 10.66.0.1",
                text(activity, R.id.selectedProfileText));

        // Position 1 under Auto is tokyo_1, the second file in sorted order, whose issue text is
        // then shown.
        select(countries, 0);
        select(profiles, 1);
        assertEquals("Profile is missing PrivateKey, PublicKey, Endpoint, or Address.",
                text(activity, R.id.selectedProfileText));

        // A fresh activity must restore the country and profile path that the selections above
        // saved.
        MainActivity reopened = open();
        assertEquals("Auto", spinner(reopened, R.id.countrySpinner).getSelectedItem());
        assertEquals("Tokyo 1 \u2022 Tokyo \u2022 setup needed",
                spinner(reopened, R.id.profileSpinner).getSelectedItem().toString());
    }

    @Test
    public void importsThePickedFileUnderItsOwnNameAndLogsAFailure() throws IOException {
        // The picked file sits outside the profiles directory, so the import must copy it in under
        // the same name.
        File picked = write(new File(app.getCacheDir(), "nl-amsterdam.conf"), READY_PROFILE);
        MainActivity activity = open();

        activity.findViewById(R.id.importProfileButton).performClick();
        // The picker intent is kept and reused below for the failing pick.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        pick(activity, picker, Uri.fromFile(picked));

        File imported = new File(settingsStore.ensureProfilesDirectory(), "nl-amsterdam.conf");
        assertTrue(imported.isFile());
        // The parser derives Netherlands from the "nl" file-name prefix, and the import saved it
        // as the selected country.
        assertEquals("Netherlands", spinner(activity, R.id.countrySpinner).getSelectedItem());
        assertEquals(imported.getAbsolutePath(), settingsStore.loadSelectedProfilePath());
        assertTrue(text(activity, R.id.logText).contains("Imported Nl amsterdam."));

        // No such file exists, so opening the stream throws and the import logs its failure
        // instead of adding a profile.
        pick(activity, picker, Uri.fromFile(new File(app.getCacheDir(), "missing.conf")));
        assertTrue(text(activity, R.id.logText).contains("Profile import failed"));
    }

    @Test
    public void selfHostedButtonOpensTheWebsite() {
        MainActivity activity = open();
        activity.findViewById(R.id.selfHostedButton).performClick();

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(app.getString(R.string.website_url), browser.getDataString());
    }

    @Test
    public void splitTunnellingListsInstalledAppsAndSavesChoices() {
        // Saving the package and the Exclude mode before opening checks both restore paths.
        install("com.example.mail", "Mail");
        settingsStore.saveSelectedPackages(Collections.singleton("com.example.mail"));
        settingsStore.saveSplitMode("Exclude");
        MainActivity activity = open();
        LinearLayout apps = activity.findViewById(R.id.appsContainer);
        Spinner modes = spinner(activity, R.id.splitModeSpinner);

        assertEquals(Arrays.asList("Include", "Exclude"), items(modes));
        assertEquals("Exclude", modes.getSelectedItem());
        // Selecting Include must be saved at once, with no connect step.
        select(modes, 0);
        assertEquals("Include", settingsStore.loadSplitMode());

        // Only Mail is listed; the app's own package is filtered out.
        assertEquals(1, apps.getChildCount());
        CheckBox mail = (CheckBox) apps.getChildAt(0);
        assertEquals("Mail (com.example.mail)", mail.getText().toString());
        assertTrue(mail.isChecked());

        // After refresh the boxes sort by label, Browser at 0 and Mail at 1. Checking Browser and
        // unchecking Mail leaves only the browser package saved.
        install("com.example.browser", "Browser");
        activity.findViewById(R.id.refreshAppsButton).performClick();
        assertEquals(2, apps.getChildCount());
        ((CheckBox) apps.getChildAt(0)).setChecked(true);
        ((CheckBox) apps.getChildAt(1)).setChecked(false);
        assertEquals(Collections.singleton("com.example.browser"), settingsStore.loadSelectedPackages());
    }

    @Test
    public void connectAsksForConsentThenStartsTheServiceWithTheChosenProfile() throws IOException {
        File profile = writeProfile("us-east.conf", READY_PROFILE);
        install("com.example.mail", "Mail");
        settingsStore.saveSelectedPackages(Collections.singleton("com.example.mail"));
        MainActivity activity = open();

        // In this test prepare returns a consent intent, so no service may start until the consent
        // result arrives.
        activity.findViewById(R.id.connectButton).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);

        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ObvimexVpnService.ACTION_START, start.getAction());
        assertEquals(profile.getAbsolutePath(), start.getStringExtra(ObvimexVpnService.EXTRA_PROFILE_PATH));
        assertEquals("Us east", start.getStringExtra(ObvimexVpnService.EXTRA_PROFILE_NAME));
        // Nothing was saved for the split mode, so the store's default, Include, is what gets
        // sent.
        assertEquals("Include", start.getStringExtra(ObvimexVpnService.EXTRA_SPLIT_MODE));
        assertEquals(Collections.singletonList("com.example.mail"),
                start.getStringArrayListExtra(ObvimexVpnService.EXTRA_PACKAGES));
    }

    @Test
    public void connectWithoutAReadyProfileLogsWhyAndLeavesThePathEmpty() throws IOException {
        // Makes prepare return null, so the click starts the service at once without a consent
        // round trip.
        ShadowVpnService.setPrepareResult(null);
        MainActivity activity = open();
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals("", shadowOf(app).getNextStartedService().getStringExtra(ObvimexVpnService.EXTRA_PROFILE_PATH));
        assertTrue(text(activity, R.id.logText).contains("No profile is chosen"));

        // The unready profile is the only one, so it is selected and its issue goes into the log.
        writeProfile("tokyo_1.conf", UNREADY_PROFILE);
        // A new activity is opened so loadProfiles sees the newly written file.
        activity = open();
        activity.findViewById(R.id.connectButton).performClick();
        assertEquals("", shadowOf(app).getNextStartedService().getStringExtra(ObvimexVpnService.EXTRA_PROFILE_PATH));
        assertTrue(text(activity, R.id.logText).contains(
                "Tokyo 1: Profile is missing PrivateKey, PublicKey, Endpoint, or Address."));
    }

    @Test
    public void disconnectSendsStopToTheService() {
        MainActivity activity = open();
        activity.findViewById(R.id.disconnectButton).performClick();

        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ObvimexVpnService.ACTION_STOP, stop.getAction());
        assertEquals(ObvimexVpnService.class.getName(), stop.getComponent().getClassName());
    }

    @Test
    public void showsStateBroadcastsOfThisPackage() {
        MainActivity activity = open();
        // With no saved state, the store reports idle.
        assertEquals("idle", text(activity, R.id.statusBannerText));

        // setPackage aims the broadcast at this app, which the not-exported receiver accepts.
        // Idling the looper then delivers it.
        app.sendBroadcast(new Intent(ObvimexVpnService.ACTION_STATE_CHANGED)
                .setPackage(app.getPackageName())
                .putExtra(ObvimexVpnService.EXTRA_STATE, "connected")
                .putExtra(ObvimexVpnService.EXTRA_MESSAGE, "VPN connected with Us east."));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("connected", text(activity, R.id.statusBannerText));
        assertEquals(app.getColor(R.color.signal_ready), ((TextView) activity.findViewById(R.id.statusBannerText)).getCurrentTextColor());
        assertEquals("VPN connected with Us east.", text(activity, R.id.statusSummaryText));
        assertTrue(text(activity, R.id.logText).contains("VPN connected with Us east."));
    }

    @Test
    public void parserRulesForNamesCountriesAndReadiness() throws IOException {
        VpnProfileParser parser = new VpnProfileParser();
        VpnProfileRecord headed = parser.parse(writeProfile("us-east.conf",
                "# Name: Office\n# country: Japan\n" + READY_PROFILE.replace("DNS = 10.66.0.1\n", "")));
        assertEquals("Office", headed.getDisplayName());
        assertEquals("Japan", headed.getCountry());
        assertTrue(headed.isReady());
        assertEquals("", headed.getIssue());

        assertEquals("United States", parser.parse(writeProfile("my_us-1.conf", READY_PROFILE)).getCountry());
        assertEquals("Tokyo", parser.parse(writeProfile("tokyo_1.conf", READY_PROFILE)).getCountry());
        assertEquals("Global", parser.parse(writeProfile("x1.conf", READY_PROFILE)).getCountry());

        String placeholderIssue = "This profile still has placeholder or localhost values.";
        VpnProfileRecord placeholder = parser.parse(writeProfile("a.conf",
                READY_PROFILE.replace("AQBPDPPGJosQGbeWIF8RUIWUAkTEOslSROadLV6rVfP=", "REPLACE-WITH-KEY")));
        assertFalse(placeholder.isReady());
        assertEquals(placeholderIssue, placeholder.getIssue());
        assertEquals(placeholderIssue, parser.parse(writeProfile("b.conf",
                READY_PROFILE.replace("vpn.example.net", "localhost"))).getIssue());
        assertEquals("Profile is missing PrivateKey, PublicKey, Endpoint, or Address.",
                parser.parse(writeProfile("c.conf", READY_PROFILE.replace("Address", "#"))).getIssue());
    }

    /**
     * setup() runs create, start and resume. The idle then runs the spinner selection callbacks
     * those posted.
     */
    private MainActivity open() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private File writeProfile(String name, String text) throws IOException {
        return write(new File(settingsStore.ensureProfilesDirectory(), name), text);
    }

    private static File write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file;
    }

    /**
     * nonLocalizedLabel supplies the text that loadLabel returns for the check box.
     */
    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void pick(Activity activity, Intent picker, Uri uri) {
        // Delivers RESULT_OK with the Uri to onActivityResult as REQUEST_IMPORT_PROFILE, the code
        // the picker was started with.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The spinner posts its selection callback, so the looper is idled for onItemSelected to run.
     */
    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Uses toString, the same text ArrayAdapter shows.
     */
    private static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Spinner spinner(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
