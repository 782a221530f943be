/*
 * Exercises the game activity's Java-side services under Robolectric: wake lock and immersive
 * mode, link handoff, tweeting, the journey name dialog, support mail, opening other parts, store
 * choice, and the device and file facts it reports to native code. Each test starts from a freshly
 * set-up subclass that records URI grants instead of making them. Other apps are faked by
 * registering resolve entries or packages with the shadow package manager. Most outcomes are read
 * after idling the main looper, since the activity posts UI work and starts there.
 */
package com.gartavio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.backup.BackupManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.gartavio.engine.ShadowGartavioActivity;

import net.hockeyapp.android.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GartavioActivityTest {
    /**
     * Tests mask the decor flags with this set, so other visibility bits added by the activity or
     * the platform do not matter.
     */
    private static final int IMMERSIVE = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /** Records the URI grants that mailTo makes. */
    public static class GrantRecordingActivity extends GartavioActivity {
        /**
         * Each entry is the package, URI and mode flags joined by spaces; the mail test expects
         * flag 1, the read grant.
         */
        final List<String> grants = new ArrayList<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            grants.add(toPackage + " " + uri + " " + modeFlags);
        }
    }

    private Application app;
    private ShadowPackageManager packages;
    private ActivityController<GrantRecordingActivity> controller;
    private GrantRecordingActivity game;

    @Before
    public void startGame() {
        app = RuntimeEnvironment.getApplication();
        packages = shadowOf(app.getPackageManager());
        // setup runs create through resume, so the wake lock, the immersive flags and the startup
        // work are in place before each test.
        controller = Robolectric.buildActivity(GrantRecordingActivity.class).setup();
        game = controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops the next unread started intent, or returns null if there is none; idling first lets
     * posted starts happen.
     */
    private Intent nextStarted() {
        idle();
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registers a resolve entry so that package manager queries matching this intent list
     * packageName, with the activity name packageName + ".Main".
     */
    private void handles(Intent intent, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        packages.addResolveInfoForIntent(intent, info);
    }

    private int uiFlags() {
        return game.getWindow().getDecorView().getSystemUiVisibility();
    }

    private void clearUiFlags() {
        // Zeroing the flags lets a later assertion show that the code set them again.
        game.getWindow().getDecorView().setSystemUiVisibility(0);
    }

    // ------------------------------------------------------------------------
    // The game screen
    // ------------------------------------------------------------------------

    @Test
    public void gameScreenWakesImmersesAndBacksUp() {
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        assertEquals(IMMERSIVE, uiFlags() & IMMERSIVE);
        // Startup copies the device model into the net.hockeyapp Constants, which the mail subject
        // also uses.
        assertEquals(android.os.Build.MODEL, Constants.PHONE_MODEL);

        // 61 s is past the lock's 60 s timeout, so the timed release has already run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertFalse("the wake lock lapses after 60 s", lock.isHeld());

        clearUiFlags();
        // hideStatusBar takes the lock again and reapplies the immersive flags once the looper
        // runs.
        game.hideStatusBar();
        idle();
        assertTrue(lock.isHeld());
        assertEquals(IMMERSIVE, uiFlags() & IMMERSIVE);

        // Stopping the screen is expected to tell the backup manager that data changed.
        controller.pause().stop();
        assertTrue(shadowOf(new BackupManager(app)).isDataChanged());

        // The finish takes effect only once the looper is idled.
        game.pleaseFinish();
        idle();
        assertTrue(game.isFinishing());
    }

    @Test
    public void focusRestoresImmersionOnlyWhenGained() {
        clearUiFlags();
        // Losing focus must leave the flags untouched; only gaining focus reapplies them.
        game.onWindowFocusChanged(false);
        assertEquals(0, uiFlags());
        game.onWindowFocusChanged(true);
        assertEquals(IMMERSIVE, uiFlags() & IMMERSIVE);
    }

    @Test
    public void nativeCodeHackWrapsItsFailure() {
        Throwable cause = new UnsatisfiedLinkError("no libapp.so");
        try {
            // With no native library present the call fails, and the failure arrives wrapped in a
            // RuntimeException with a fixed message.
            game.loadNativeCodeHack(cause, null);
            throw new AssertionError("expected the hack to fail without the library");
        } catch (RuntimeException e) {
            assertEquals("reflection hack failed!", e.getMessage());
        }
    }

    // ------------------------------------------------------------------------
    // Links
    // ------------------------------------------------------------------------

    @Test
    public void launchUriComesBackOnceThenNull() {
        Uri link = Uri.parse("https://www.studio.example/journey/42");
        // The boot activity stashes the VIEW URI in the application, where the game reads it.
        Robolectric.buildActivity(EmbeddedBootActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        // A later launch without data leaves the stashed URI in place.
        Robolectric.buildActivity(EmbeddedBootActivity.class).setup();

        // The first read takes the URI and clears it, so the second read is null.
        assertEquals(link.toString(), game.maybeGetURL());
        assertNull(game.maybeGetURL());
    }

    @Test
    public void openUrlViewsIt() {
        game.openURL("https://www.studio.example/");
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.studio.example/", view.getDataString());
    }

    // ------------------------------------------------------------------------
    // Tweeting
    // ------------------------------------------------------------------------

    @Test
    public void canTweetOnlyWithAnAppBesideTheBrowser() {
        Intent tweetUrl = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/intent/tweet"));
        Intent webPage = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example"));
        handles(tweetUrl, "org.browser");
        handles(webPage, "org.browser");
        // Both the tweet URL and a plain web page resolve only to the browser, so there is no
        // separate app and canTweet is false.
        assertFalse(game.canTweet());

        handles(tweetUrl, "com.twitter.android");
        // A second handler for the tweet URL, one that is not the page browser, makes canTweet
        // true.
        assertTrue(game.canTweet());
    }

    @Test
    public void tweetSendsMessageAndUrl() {
        // The hashtag is left out of EXTRA_TEXT; the message and the URL are joined by one space.
        game.tweet("I escaped", "https://www.studio.example/j/1", "#tag");
        Intent send = nextStarted();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("I escaped https://www.studio.example/j/1", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------------
    // The journey name dialog
    // ------------------------------------------------------------------------

    private AlertDialog shareDialog(String existingName) {
        // 7 is the journey id, which reaches the engine as the "7:" prefix; idling lets the posted
        // dialog show.
        game.shareJourney(existingName, 7);
        idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Scans only the direct children of the dialog's custom view, in child order, so the buttons
     * and the edit field are expected at that level.
     */
    private static <T extends View> List<T> views(AlertDialog dialog, Class<T> type) {
        List<T> result = new ArrayList<>();
        ViewGroup group = (ViewGroup) shadowOf(dialog).getView();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) result.add(type.cast(group.getChildAt(i)));
        }
        return result;
    }

    private static List<Button> buttons(AlertDialog dialog) {
        return views(dialog, Button.class);
    }

    private static EditText edit(AlertDialog dialog) {
        // Throws IndexOutOfBoundsException when the dialog has no edit field.
        return views(dialog, EditText.class).get(0);
    }

    private List<String> engineReceived() {
        // The engine shadow keeps each reported journey as "id:name".
        return ((ShadowGartavioActivity) Shadow.extract(game)).sharedJourneys;
    }

    @Test
    public void shareJourneyOffersNamesAndReportsTheChoice() {
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("alice", "com.twitter.android.auth.login"));
        shadowOf(accounts).addAccount(new Account("@bob", "com.twitter.android.auth.login"));
        // Only the two accounts of one type become choices; the third, of another type, is
        // ignored. A name without '@' gets one prefixed and a name that already has one keeps it,
        // so both read "Use @...".
        shadowOf(accounts).addAccount(new Account("carol@mail.example", "com.google"));

        AlertDialog dialog = shareDialog("Phileas");
        assertEquals("Your name", shadowOf(dialog).getTitle().toString());
        List<String> texts = new ArrayList<>();
        for (Button b : buttons(dialog)) texts.add(b.getText().toString());
        // The existing name comes first, in quotes, followed by the accounts in the order they
        // were added.
        assertEquals(Arrays.asList("Use \"Phileas\"", "Use @alice", "Use @bob"), texts);

        // Choosing an account closes the dialog and reports the handle with its '@'.
        buttons(dialog).get(1).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("7:@alice"), engineReceived());
    }

    @Test
    public void shareJourneyDoneGivesTypedOrDefaultName() {
        AlertDialog dialog = shareDialog(null);
        assertTrue(buttons(dialog).isEmpty());
        // Pressing Done with nothing typed reports the default name PASSEPARTOUT, as the first
        // entry below shows.
        edit(dialog).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertFalse(dialog.isShowing());

        dialog = shareDialog("");
        edit(dialog).setText("Fogg");
        edit(dialog).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(Arrays.asList("7:PASSEPARTOUT", "7:Fogg"), engineReceived());
    }

    @Test
    public void existingNameThatIsAnAccountGetsOneButton() {
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice", "com.twitter.android.auth.login"));
        AlertDialog dialog = shareDialog("@alice");
        // The existing name equals the account's '@' form, so the duplicate collapses to one
        // button.
        assertEquals(1, buttons(dialog).size());
        buttons(dialog).get(0).performClick();
        assertEquals(Arrays.asList("7:@alice"), engineReceived());
    }

    // ------------------------------------------------------------------------
    // Support mail
    // ------------------------------------------------------------------------

    @Test
    public void mailToAttachesFileAndLogsGrantedToHandlers() throws IOException {
        File files = app.getFilesDir();
        // game.log in the files directory is attached after the requested file.
        new FileWriter(new File(files, "game.log")).append("log").close();
        // A handler for the rfc822 multi-send gives mailTo a package to grant the attachments to.
        handles(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("message/rfc822"), "org.mail");

        File attachment = new File(files, "report.txt");
        // The attachment does not exist yet; mailTo creates it before attaching it.
        game.mailTo("support@studio.example", "It broke", attachment.getPath());
        Intent mail = nextStarted();

        assertTrue("a missing attachment is created", attachment.exists());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The subject joins the app name and version with the net.hockeyapp device constants.
        assertEquals(String.format("Game v1.0 (%s %s, OS %s)", Constants.PHONE_MANUFACTURER,
                Constants.PHONE_MODEL, Constants.ANDROID_VERSION), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        List<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Files are exposed as content URIs under the com.gartavio.sorcery4 authority and a files
        // path, with the requested attachment first.
        assertEquals(Arrays.asList(Uri.parse("content://com.gartavio.sorcery4/files/report.txt"),
                Uri.parse("content://com.gartavio.sorcery4/files/game.log")), streams);
        // Both streams are granted to the resolved handler with flag 1, the read permission.
        assertEquals(Arrays.asList("org.mail " + streams.get(0) + " 1", "org.mail " + streams.get(1) + " 1"), game.grants);
    }

    @Test
    public void mailToFallsBackToChooserWithoutAttachments() {
        // With activity checking on, starting an intent that nothing resolves throws, so the
        // chooser must be registered.
        shadowOf(app).checkActivities(true);
        handles(new Intent(Intent.ACTION_CHOOSER), "android");

        // With no text, no attachment and no log file, the mail goes through a chooser and carries
        // neither streams nor text.
        game.mailTo("support@studio.example", null, null);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertFalse(mail.hasExtra(Intent.EXTRA_STREAM));
        assertFalse(mail.hasExtra(Intent.EXTRA_TEXT));
    }

    // ------------------------------------------------------------------------
    // Other parts
    // ------------------------------------------------------------------------

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
    }

    @Test
    public void partInstalledAndOpened() {
        // Part n maps to package com.gartavio.sorcery followed by n, so part 3 is
        // com.gartavio.sorcery3, which is absent until installed.
        assertFalse(game.isPartInstalled(3));
        install("com.gartavio.sorcery3");
        assertTrue(game.isPartInstalled(3));

        packages.addActivityIfNotPresent(new ComponentName("com.gartavio.sorcery3", "com.gartavio.sorcery3.Main"));
        handles(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.gartavio.sorcery3"),
                "com.gartavio.sorcery3");
        // An installed part is opened through its launcher activity.
        game.openPart(3);
        assertEquals("com.gartavio.sorcery3", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void missingPartGoesToStoreElseWebsite() {
        // When nothing resolves, openPart starts nothing rather than throwing.
        game.openPart(2);
        assertNull("nothing opens when nothing resolves", nextStarted());

        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/sorcery/")), "org.browser");
        game.openPart(2);
        assertEquals("http://www.studio.example/sorcery/", nextStarted().getDataString());

        // Once both the store link and the website resolve, the store link is preferred.
        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.gartavio.sorcery2")), "com.android.vending");
        game.openPart(2);
        assertEquals("market://details?id=com.gartavio.sorcery2", nextStarted().getDataString());
    }

    @Test
    public void amazonMakerOrInstallerUsesAmazonStore() {
        assertFalse(game.isAmazonDevice());
        // Either this installer package name or the manufacturer set below is enough for
        // isAmazonDevice. The installer is reset before the second check so that only the
        // manufacturer counts there.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        assertTrue(game.isAmazonDevice());
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), null);
        ShadowBuild.setManufacturer("Amazon");
        assertTrue(game.isAmazonDevice());

        handles(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=com.gartavio.sorcery1")), "com.amazon.venezia");
        // On such a device openPart uses the store URI, which carries the part's package as p.
        game.openPart(1);
        assertEquals("amzn://apps/android?p=com.gartavio.sorcery1", nextStarted().getDataString());
    }

    // ------------------------------------------------------------------------
    // Device and file facts
    // ------------------------------------------------------------------------

    @Test
    public void factsForNativeCode() {
        // Returns nine values: index 0 is the display density, and indexes 3, 4, 7 and 8 must be
        // positive.
        float[] info = game.getScreenInfo();
        assertEquals(9, info.length);
        assertEquals(app.getResources().getDisplayMetrics().density, info[0], 0f);
        assertTrue(info[3] > 0 && info[4] > 0 && info[7] > 0 && info[8] > 0);

        assertEquals(app.getFilesDir().getAbsolutePath(), game.getDocumentsDir());
        assertTrue(game.getPublicDocumentsDir().endsWith("/Download"));
        // The expansion path follows main.<version>.<package>.obb under Android/obb/<package>,
        // here with version 1.
        assertTrue(game.getExpansionFilePath().endsWith(
                "/Android/obb/com.gartavio.sorcery4/main.1.com.gartavio.sorcery4.obb"));
        assertEquals("en_US", game.getLocale());
        assertEquals("Game", game.appName());
        assertFalse(game.isCrappyDevice());
        assertEquals(String.class, game.findClass("java.lang.String"));
        // A class that cannot be found gives null rather than an exception.
        assertNull(game.findClass("com.gartavio.Missing"));
    }

    @Test
    public void outOfRangeScreenDensityFallsBackToOne() {
        // Density and densityDpi come from one display value, so both are out of range together.
        shadowOf(game.getWindowManager().getDefaultDisplay()).setDensityDpi(3200);
        // 3200 dpi means density 20 (3200 / 160), which getScreenInfo rejects, reporting 1
        // instead.
        assertEquals(1.0f, game.getScreenInfo()[0], 0f);
    }

    @Test
    public void md5IsPaddedToThirtyTwoDigitsAndNullForMissingFile() throws IOException {
        File file = new File(app.getFilesDir(), "x15");
        new FileWriter(file).append("x15").close();
        // The expected digest starts with a zero, so this checks that getMD5 keeps all 32 hex
        // digits.
        assertEquals("0e39f3f6373d84e769136923b2a7cef5", game.getMD5(file.getPath()));
        // A missing file gives null instead of throwing.
        assertNull(game.getMD5(new File(app.getFilesDir(), "missing").getPath()));
    }
}
