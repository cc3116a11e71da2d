/*
 * Robolectric tests for the side menu of the main screen. Each test opens the menu by clicking its
 * "Menu" button, reads rows through the list adapter, taps a row by its text and checks what
 * followed: a sub-list in the drawer, an InnerScreenActivity intent with a type byte, pitch mode,
 * a launch or store intent, a dialog fragment or a rate prompt. Started intents come from the
 * shadow's queue, which getNextStartedActivity drains one at a time, so the order of taps and
 * reads decides which intent a read sees. After every click the helpers idle the main looper so
 * posted work has run before the asserts.
 */
package com.melvatia.drumpadmachine;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melvatia.clubdrumpadmachine.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The side menu and the screens its rows open. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @Before
    public void newUser() throws Exception {
        TestSupport.startServer();
        // The account name ends in nanoTime, so each test gets a distinct player name; the profile
        // test reads it back and expects it as the first row.
        System.setProperty("gms.account", "menu-" + System.nanoTime());
        TestSupport.newProcess();
    }

    @Test
    public void menuRowsOpenTheirScreensAndBackReturnsToTheMainRows() throws Exception {
        MainActivity main = startMain(MainActivity.class);
        openMenu(main);
        assertEquals("Menu", text(main, R.id.menuTitle));
        assertEquals(asList("Sound packs", "Records", "Get coins", "Pitch", "Video and tutorials", "More apps",
                "Facebook", "VK", "Profile", "Contact us", "Get the full Drum Pad Machine", "Privacy policy"),
                rows(menuList(main)));
        // The badge is filled in after start, so this polls until the first row's newIndicator is
        // visible with "3"; newPresetsBadge returns null while it is hidden.
        TestSupport.waitFor(() -> "3".equals(newPresetsBadge(main)));   // 3 presets, none opened

        // These two rows swap the list inside the drawer and retitle it rather than starting an
        // activity; back restores the main rows and keeps the drawer open.
        for (String sub : new String[]{"Records", "More apps"}) {
            tapRow(menuList(main), sub);
            assertEquals(sub, text(main, R.id.menuTitle));
            main.onBackPressed();
            ShadowLooper.idleMainLooper();
            assertTrue(drawerOpen(main));
            assertEquals("Menu", text(main, R.id.menuTitle));
        }
        String[] rows = {"Sound packs", "Get coins", "Video and tutorials", "Profile"};
        // Paired by index with rows: Sound packs → 1, Get coins → 5, Video and tutorials → 7,
        // Profile → 3. The default of -1 makes a missing "type" extra fail the compare.
        byte[] screens = {1, 5, 7, 3};
        for (int i = 0; i < rows.length; i++) {
            tapRow(menuList(main), rows[i]);
            assertFalse(drawerOpen(main));
            Intent screen = shadowOf(main).getNextStartedActivity();
            assertEquals(InnerScreenActivity.class.getName(), screen.getComponent().getClassName());
            assertEquals(screens[i], screen.getByteExtra("type", (byte) -1));
            // Each of these rows closed the drawer, so it is reopened before the next tap.
            openMenu(main);
        }
        tapRow(menuList(main), "Pitch");
        assertFalse(drawerOpen(main));
        assertEquals("Pitch", text(main, R.id.text_menu_header));
        main.onBackPressed();   // leaves pitch mode
        openMenu(main);
        // With pitch mode left, a second back only closes the open drawer, and the activity must
        // not finish.
        main.onBackPressed();
        assertFalse(drawerOpen(main));
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapeTheMenuTakesHalfTheWidth() throws Exception {
        MainActivity main = startMain(MainActivity.class);
        openMenu(main);
        // Integer half of the screen width, for example 1280 px wide gives 640.
        assertEquals(main.getResources().getDisplayMetrics().widthPixels / 2,
                main.findViewById(R.id.menuContainer).getLayoutParams().width);
    }

    @Test
    public void videoFeedListsTheServersVideosAndOpensTheTappedOne() throws Exception {
        MainActivity main = startMain(MainActivity.class);
        openMenu(main);
        tapRow(menuList(main), "Video and tutorials");
        // The queued intent is fed to a real InnerScreenActivity so its loaded list can be
        // inspected.
        Activity feed = startScreen(shadowOf(main).getNextStartedActivity());
        assertEquals("Video and tutorials", text(feed, R.id.menuTitle));
        ListView list = feed.findViewById(R.id.list);
        // The feed fills asynchronously from the test server; this waits for its three entries.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        assertEquals(asList("Club Basics walkthrough", "Deep House in 5 minutes", "Club Drum Pad Machine"), rows(list));
        tapRow(list, "Deep House in 5 minutes");
        assertEquals("https://www.youtube.com/watch?v=dpmDemo0002", shadowOf(feed).getNextStartedActivity().getDataString());

        // With no active network, a fresh type 7 screen shows a single disabled row whose name is
        // the check_connection string.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView offline = startScreen(new Intent(main, InnerScreenActivity.class).putExtra("type", (byte) 7))
                .findViewById(R.id.list);
        assertEquals(1, offline.getAdapter().getCount());
        assertFalse(offline.getAdapter().isEnabled(0));
        assertEquals(main.getString(R.string.check_connection),
                ((TextView) offline.getAdapter().getView(0, null, offline).findViewById(R.id.itemName)).getText());
    }

    @Test
    public void moreAppsLaunchesAnInstalledAppAndOpensTheStorePageOfAnother() throws Exception {
        MainActivity main = startMain(MainActivity.class);
        // Registered before the list is built, so this app is launched by package while the
        // uninstalled one opens a market URI.
        install(main, "com.melvatia.dubstepdrumpadmachine");
        openMenu(main);
        tapRow(menuList(main), "More apps");
        ListView apps = menuList(main);
        assertEquals(asList("Drum Pad Machine", "Club Drum Pad Machine", "Dubstep Drum Pad Machine",
                "Trap Drum Pad Machine", "Piano Voice", "Drum Pad Machine Pro"), rows(apps));
        tapRow(apps, "Dubstep Drum Pad Machine");
        assertEquals("com.melvatia.dubstepdrumpadmachine", shadowOf(main).getNextStartedActivity().getPackage());
        tapRow(apps, "Piano Voice");
        assertEquals("market://details?id=com.melvatia.pianovoice", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void profileRowsShowThePlayerSetTheTempoRestoreAndLogOut() throws Exception {
        MainActivity main = startMain(MainActivity.class);
        // User data must be loaded before the profile screen builds its rows.
        TestSupport.waitFor(UserManager::isUserDataLoaded);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
        Activity profile = startScreen(new Intent(main, InnerScreenActivity.class).putExtra("type", (byte) 3));
        assertEquals("Profile", text(profile, R.id.menuTitle));
        ListView list = profile.findViewById(R.id.list);
        String player = System.getProperty("gms.account");
        assertEquals(asList(player, "Restore purchases", "Tempo: 120 BPM", "Log out"), rows(list));

        // The tempo row opens an AlertDialog with a NumberPicker; choosing 90 and pressing OK must
        // store BPM 90 in "prefs" and relabel the third row.
        tapRow(list, "Tempo: 120 BPM");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.numberPicker)).setValue(90);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(90, profile.getSharedPreferences("prefs", Context.MODE_PRIVATE).getInt("BPM", 0));
        assertEquals("Tempo: 90 BPM", rows(list).get(2));

        tapRow(list, "Restore purchases");
        TestSupport.waitFor(() -> "Purchases restored".equals(ShadowToast.getTextOfLatestToast()));
        tapRow(list, "Log out");
        // Logged out, the player row and "Log out" go, "Log in" leads, and the coins count view
        // shows "Log in" too.
        assertEquals(asList("Log in", "Restore purchases", "Tempo: 90 BPM"), rows(list));
        assertEquals("Log in", text(profile, R.id.coinsCount));
        tapRow(list, "Log in");
        // Logging in again completes asynchronously, so this waits for four rows before checking
        // the player name.
        TestSupport.waitFor(() -> rows(list).size() == 4);
        assertEquals(player, rows(list).get(0));
    }

    @Test
    public void contactSocialPrivacyAndFullAppRowsAndTheClubScreensSceneButton() throws Exception {
        MainActivity main = startMain(MainActivityClubDPM.class);
        openMenu(main);
        tapRow(menuList(main), "Contact us");
        // The started intent wraps the email in EXTRA_INTENT; its subject must carry the version
        // and its body the device model.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@app.example", email.getData().getSchemeSpecificPart());
        assertTrue(email.getStringExtra(Intent.EXTRA_SUBJECT).contains("v.1.1.0"));
        assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(Build.MODEL));

        assertEquals("https://www.facebook.com/exampleapp", openedByRow(main, "Facebook").getDataString());
        assertEquals("http://vk.com/exampleapp", openedByRow(main, "VK").getDataString());
        // With checkActivities on, Robolectric resolves started intents against known activities;
        // with none for the link, the row instead starts an intent carrying a "message" extra.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // no browser at all
        assertEquals(main.getString(R.string.please_install_web_browser_or_vk_app),
                openedByRow(main, "VK").getStringExtra("message"));
        // Turned off again so later intents are recorded without being resolved.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        openMenu(main);
        tapRow(menuList(main), "Privacy policy");
        // The policy is a DialogFragment tagged "ppDialog" that loads a bundled asset page; its OK
        // button must remove the fragment.
        DialogFragment policy = (DialogFragment) main.getFragmentManager().findFragmentByTag("ppDialog");
        WebView page = policy.getDialog().findViewById(R.id.privacy_policy_web_view);
        assertEquals("file:///android_asset/DPMAndroidPrivacyPolicyv1.0.html", shadowOf(page).getLastLoadedUrl());
        policy.getDialog().findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(main.getFragmentManager().findFragmentByTag("ppDialog"));

        // In the club variant, with the full app not installed, both this row and the top scene
        // button open its store page; once installed, both launch it by package.
        tapRow(menuList(main), "Get the full Drum Pad Machine");
        assertEquals("market://details?id=com.melvatia.drumpadmachine", shadowOf(main).getNextStartedActivity().getDataString());
        main.findViewById(R.id.btn_change_scene).performClick();
        assertEquals("market://details?id=com.melvatia.drumpadmachine", shadowOf(main).getNextStartedActivity().getDataString());
        install(main, "com.melvatia.drumpadmachine");
        tapRow(menuList(main), "Get the full Drum Pad Machine");
        assertEquals("com.melvatia.drumpadmachine", shadowOf(main).getNextStartedActivity().getPackage());
        openMenu(main);
        tapRow(menuList(main), "Pitch");
        // Entering and leaving pitch mode rebuilds the top bar, so the icon and launch behaviour
        // are checked again afterwards.
        main.onBackPressed();   // the bar is built again: its button still opens the full app
        assertEquals(R.drawable.icon_top_dpm, shadowOf(((ImageButton) main.findViewById(R.id.btn_change_scene))
                .getDrawable()).getCreatedFromResId());
        main.findViewById(R.id.btn_change_scene).performClick();
        assertEquals("com.melvatia.drumpadmachine", shadowOf(main).getNextStartedActivity().getPackage());
    }

    @Test
    public void ratePromptComesEveryFifthLaunchUntilNever() throws Exception {
        // Launches 4 and 15 get no prompt; 5 and 10 do. "Rate" opens the store page and finishes,
        // "Later" only finishes, and after "Never" no later launch prompts. The same intent is
        // reused to build each prompt.
        assertNull(ratePromptAtLaunch(4));
        Intent ask = ratePromptAtLaunch(5);
        Activity prompt = Robolectric.buildActivity(AskForRatingActivity.class, ask).setup().get();
        clickText(prompt.getWindow().getDecorView(), "Rate");
        assertEquals("market://details?id=com.melvatia.clubdrumpadmachine", shadowOf(prompt).getNextStartedActivity().getDataString());
        assertTrue(prompt.isFinishing());
        prompt = Robolectric.buildActivity(AskForRatingActivity.class, ask).setup().get();
        clickText(prompt.getWindow().getDecorView(), "Later");
        assertTrue(prompt.isFinishing());
        assertNotNull(ratePromptAtLaunch(10));
        prompt = Robolectric.buildActivity(AskForRatingActivity.class, ask).setup().get();
        clickText(prompt.getWindow().getDecorView(), "Never");
        assertTrue(prompt.isFinishing());
        assertNull(ratePromptAtLaunch(15));
    }

    private static MainActivity startMain(Class<? extends MainActivity> type) {
        // setup() runs create, start and resume; idling then lets work posted during start run.
        MainActivity main = Robolectric.buildActivity(type).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Activity startScreen(Intent intent) {
        Activity screen = Robolectric.buildActivity(InnerScreenActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** The rate prompt started by the main screen at that launch (earlier launches taken as done). */
    private static Intent ratePromptAtLaunch(int launch) {
        // Stores launch - 1 so the starting activity counts this start as launch number launch;
        // commit() writes synchronously, before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                .putInt("launch_num", launch - 1).commit();
        MainActivity main = startMain(MainActivity.class);
        // Drains every started intent and returns the first aimed at AskForRatingActivity; the
        // others are discarded.
        for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null; ) {
            if (AskForRatingActivity.class.getName().equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private static Intent openedByRow(MainActivity main, String row) {
        openMenu(main);
        tapRow(menuList(main), row);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void openMenu(MainActivity main) {
        // The button is looked up by its text within the control bar, not by id.
        clickText(main.findViewById(R.id.controlButtonsParent), "Menu");
        assertTrue(drawerOpen(main));
    }

    private static boolean drawerOpen(Activity main) {
        // The drawer counts as open only when menuContainer is VISIBLE.
        return main.findViewById(R.id.menuContainer).getVisibility() == View.VISIBLE;
    }

    private static ListView menuList(Activity main) {
        // The list sits inside sideMenuList; inner screens use the same R.id.list id directly.
        return main.findViewById(R.id.sideMenuList).findViewById(R.id.list);
    }

    private static String newPresetsBadge(Activity main) {
        ListView list = menuList(main);
        // Builds a fresh view for row 0 from the adapter instead of reading an on-screen child, so
        // it works whether or not the list has laid out.
        TextView badge = list.getAdapter().getView(0, null, list).findViewById(R.id.newIndicator);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> rows(ListView list) {
        List<String> texts = new ArrayList<>();
        // Rows come from adapter getView with no convertView, reading each R.id.name, so the
        // result does not depend on what is on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return texts;
    }

    private static void tapRow(ListView list, String text) {
        // indexOf picks the first row with that text; a missing row fails with its name. The row's
        // position doubles as its id in the click.
        int i = rows(list).indexOf(text);
        assertTrue("no row " + text, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    private static void clickText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // findViewsWithText can match titles and labels as well, so only Buttons are kept; get(0)
        // throws if none matched.
        found.removeIf(v -> !(v instanceof Button));
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Installs a package with a launcher activity. */
    private static void install(Context context, String packageName) {
        // Registers the package and a MAIN/LAUNCHER resolve entry pointing to packageName +
        // ".Main", so a launcher-intent lookup for that package finds an activity.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }
}
