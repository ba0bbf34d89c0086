/*
 * Robolectric tests that drive the soundboard activity through its loading dialog, button taps,
 * the long-press save menu and the options menu. Each test gets a fresh activity and loading
 * dialog from start, which waits until the dialog hides before any test runs. The save test writes
 * real files under /sdcard/media/audio, and removeSaved deletes button 5's files after each test.
 */
package com.bridanix.chrisrocksoundboard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SoundboardTest {

    /**
     * Save-menu item k writes to FOLDERS[k]. Item 3 is past the array and is the fourth menu
     * entry, which the tests expect to save nothing.
     */
    private static final String[] FOLDERS = {"ringtones", "notifications", "alarms"};

    private Soundboard activity;
    private ProgressDialog loading;

    @Before
    public void start() throws Exception {
        start(Soundboard.class);
    }

    /**
     * setup() takes the activity through create, start and resume. The dialog it leaves showing is
     * cast to ProgressDialog, so the first dialog shown must be the loading one.
     */
    private void start(Class<? extends Soundboard> type) throws Exception {
        // The host's stand-in for the decoder: every sound is 300 ms long.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(300, 0));
        activity = Robolectric.buildActivity(type).setup().get();
        loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Sleeps 10 ms and idles the main looper so work posted back from the background can run.
        // It gives up after 1000 rounds, about 10 s, without failing, so the later assertions
        // catch a dialog that never hides.
        for (int n = 0; loading.isShowing() && n < 1000; n++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Only button 5's files are removed, and only the first match in each folder. Leftovers would
     * otherwise make saved() find old files on the next run.
     */
    @After
    public void removeSaved() {
        for (String folder : FOLDERS) {
            File saved = saved(button(5), folder);
            if (saved != null) {
                saved.delete();
            }
        }
    }

    /**
     * Both a button's view id ("id") and its audio ("raw") are named "sound" plus n. getIdentifier
     * returns 0 when no such resource exists.
     */
    private int id(String type, int n) {
        return activity.getResources().getIdentifier("sound" + n, type, activity.getPackageName());
    }

    private Button button(int n) {
        return activity.findViewById(id("id", n));
    }

    @Test
    public void startWiresEveryButtonToItsOwnSoundBehindTheLoadingDialog() {
        assertTrue(shadowOf(loading).hasBeenDismissed());
        assertFalse(loading.isShowing());
        // Each of the 114 buttons must carry its raw id as a string tag. For example, button 7's
        // tag equals String.valueOf(id("raw", 7)).
        for (int n = 1; n <= 114; n++) {
            assertEquals("sound" + n, String.valueOf(id("raw", n)), button(n).getTag());
        }
    }

    /** Notes the thread that wires the buttons. */
    public static class WiringThread extends Soundboard {
        /**
         * Stays null unless startupEvents runs.
         */
        Thread wiredOn;

        @Override
        public void startupEvents() {
            wiredOn = Thread.currentThread();
            super.startupEvents();
        }
    }

    @Test
    public void startWiresTheButtonsOnTheUiThread() throws Exception {
        start(WiringThread.class);
        assertEquals(Looper.getMainLooper().getThread(), ((WiringThread) activity).wiredOn);
    }

    @Test
    public void tapPlaysTheButtonsSoundAndReleasesThePreviousPlayer() {
        // Reads the activity's mp field directly. Each tap must create a new player and move the
        // previous one to END, which is the state after release.
        button(7).performClick();
        ShadowMediaPlayer first = shadowOf(activity.mp);
        assertEquals(id("raw", 7), first.getSourceResId());
        assertEquals(State.STARTED, first.getState());

        button(42).performClick();
        assertEquals(State.END, first.getState());
        assertEquals(id("raw", 42), shadowOf(activity.mp).getSourceResId());
        assertEquals(State.STARTED, shadowOf(activity.mp).getState());
    }

    @Test
    public void tapOnTheMainImageStopsTheSound() {
        button(3).performClick();
        activity.findViewById(R.id.mainImage).performClick();
        // Stopping leaves the player in STOPPED, not released.
        assertEquals(State.STOPPED, shadowOf(activity.mp).getState());
    }

    /**
     * The long click must be consumed, and the menu must list exactly 4 entries. Idling afterwards
     * runs posted work before callers assert.
     */
    private void pickSaveItem(Button button, int item) {
        assertTrue(button.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, menu.getListView().getCount());
        shadowOf(menu.getListView()).performItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches names of the form "<button text> - ….ogg". listFiles returns null for a missing
     * folder, and that is treated like no match.
     */
    private File saved(Button button, String folder) {
        String name = button.getText() + " - ";
        File[] saved = new File("/sdcard/media/audio/" + folder)
                .listFiles((dir, file) -> file.startsWith(name) && file.endsWith(".ogg"));
        return saved == null || saved.length == 0 ? null : saved[0];
    }

    @Test
    public void saveWritesTheSoundToTheChosenFolderAndRegistersIt() throws Exception {
        byte[] sound;
        // The raw bytes are read once so every saved copy can be compared with them byte for byte.
        try (InputStream in = activity.getResources().openRawResource(id("raw", 5))) {
            sound = in.readAllBytes();
        }
        for (int item = 0; item < FOLDERS.length; item++) {
            pickSaveItem(button(5), item);
            File saved = saved(button(5), FOLDERS[item]);
            assertNotNull(FOLDERS[item], saved);
            assertArrayEquals(sound, Files.readAllBytes(saved.toPath()));
            assertEquals("Sound saved.", ShadowToast.getTextOfLatestToast());

            // The newest broadcast must be the media-scanner request for the file just written.
            List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
            Intent scan = broadcasts.get(broadcasts.size() - 1);
            assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
            assertEquals("file://" + saved.getPath(), scan.getDataString());

            // Indexing by item assumes each loop pass adds exactly one insert and nothing else
            // inserts.
            ShadowContentResolver.InsertStatement insert =
                    shadowOf(activity.getContentResolver()).getInsertStatements().get(item);
            assertTrue(insert.getUri().toString().endsWith("/audio/media"));
            ContentValues row = insert.getContentValues();
            assertEquals(saved.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        }
    }

    @Test
    public void failedWriteAndCancelSaveNothing() {
        Button slashed = button(9);
        // A slash in the button text puts a missing directory into the saved file's path. The test
        // expects this to make the write fail.
        slashed.setText("no/such folder");
        pickSaveItem(slashed, 0);
        assertEquals("Sound could not be saved.", ShadowToast.getTextOfLatestToast());

        // Toasts are cleared so the null check only sees what the fourth item produced.
        ShadowToast.reset();
        pickSaveItem(button(10), 3);
        assertNull(ShadowToast.getLatestToast());
        for (String folder : FOLDERS) {
            assertNull(saved(button(10), folder));
        }
    }

    /**
     * Finds an option by its visible title. It fails the test if no item has that title or if the
     * item's action is not handled.
     */
    private void pickOption(String title) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int k = 0; k < menu.size(); k++) {
            MenuItem item = menu.getItem(k);
            if (item.getTitle().equals(title)) {
                assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
                return;
            }
        }
        throw new AssertionError("no option " + title);
    }

    @Test
    public void helpShowsTheHelpTextUntilClosed() {
        pickOption("Help");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.helpText),
                ((TextView) popup.findViewById(R.id.helpText)).getText().toString());
        // The popup's cancel button must dismiss it.
        popup.findViewById(R.id.cancelButton).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void moreAppsAndPostReviewOpenTheMarket() {
        pickOption("More Apps");
        Intent search = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, search.getAction());
        // The search URI must match exactly, including the quoted publisher name.
        assertEquals("market://search?q=pub:\"Sample Apps\"", search.getDataString());

        pickOption("Post Review");
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=" + activity.getPackageName(), review.getDataString());
    }

    @Test
    public void quitFinishesTheActivity() {
        // isFinishing reports that finish() has been called.
        pickOption("Quit");
        assertTrue(activity.isFinishing());
    }
}
