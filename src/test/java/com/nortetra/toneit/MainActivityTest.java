/*
 * Drives the app's main screen under Robolectric from end to end. Text typed on the Send page is
 * played into the Phone speaker shadow, and those samples are fed back through the Phone
 * microphone shadow on the Receive page. The tests then check the received rows, status tint,
 * buttons, toasts and dialogs. Phone keeps its buffers in static fields shared by all tests, so
 * start empties them before each activity is built and finish tears the activity down. Within a
 * test the helpers run as play, then listen, then row, with idleUntil pumping the main looper
 * while audio work goes on in real time.
 */
package com.nortetra.toneit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.ImageViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdView;
import com.nortetra.toneit.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Phone.Speaker.class, Phone.Settings.class})
public class MainActivityTest {
    // The two accented letters make the round trip cover characters that take two bytes each in
    // UTF-8.
    private static final String TEXT = "Hello, tones! \u00e9\u00e8";
    // These are status icon tints as ARGB ints: tests wait for ORANGE once listening runs and
    // expect GREY once it stops.
    private static final int ORANGE = 0xffff8800, GREY = 0xffaaaaaa;

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Phone.played drains the static speaker buffer, so samples left by an earlier test are
        // not counted here.
        Phone.played();
        // An empty sound makes the microphone yield only silence until a test calls hear with its
        // own sound.
        Phone.hear(new byte[0]);
        // The permission is granted before setup, so listening can start without a prompt;
        // receiveAsksForTheMicrophone revokes it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void finish() {
        // Pausing first stops any listening or playback, as
        // pauseStopsListeningAndPlaybackAndResumeListensAgain shows, so no audio work outlives the
        // test.
        controller.pause().stop().destroy();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    // Pumps the main looper in 20 ms steps of looper time and sleeps 5 ms of real time between
    // checks, so work on other threads can advance and post its results; it fails after 30 real
    // seconds.
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    // Searches depth first from v and returns the first view of the given type whose text equals
    // text, or the first of any text when text is null; it returns null if none matches. A
    // non-null text casts the match to TextView, so it only suits TextView types.
    private static <T extends View> T find(View v, Class<T> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
            return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    // Reads the default colour of the status icon's tint, or 0 when no tint is set.
    private int statusTint() {
        ColorStateList tint = ImageViewCompat.getImageTintList((ImageView) view(R.id.imageViewStatus));
        return tint == null ? 0 : tint.getDefaultColor();
    }

    // Opens the mode picker and clicks the row at position in the list of the newest popup, then
    // idles so the choice takes effect. Positions 0 to 3 follow the titles in
    // sendsAndReceivesTextInEveryMode.
    private void chooseMode(int position) {
        view(R.id.buttonSelectMode).performClick();
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = find(popup, ListView.class, null);
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text and plays it to its end; returns what the speaker played. */
    private byte[] play(String text) throws InterruptedException {
        ((TextView) view(R.id.editTextSend)).setText(text);
        Button play = view(R.id.buttonPlayTone);
        play.performClick();
        // While playing, Play is disabled, Stop is enabled and the progress bar is shown; all
        // three flip back once playback ends.
        assertFalse(play.isEnabled());
        assertTrue(view(R.id.buttonStopPlay).isEnabled());
        assertEquals(View.VISIBLE, view(R.id.progress).getVisibility());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // After Play is clicked, the music stream volume must read 4.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Play is enabled again only when playback has finished, which ends the wait.
        idleUntil(play::isEnabled);
        assertFalse(view(R.id.buttonStopPlay).isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.progress).getVisibility());
        // Drains what the speaker received during this playback, two bytes per sample.
        byte[] sound = Phone.played();
        // The bar moved to the end: its maximum is the number of samples played.
        assertEquals(sound.length / 2, ((ProgressBar) view(R.id.progress)).getMax());
        return sound;
    }

    /** Listens on the Receive page to the sound; returns the list of received rows. */
    private RecyclerView listen(byte[] sound, boolean halfRate) {
        view(R.id.navigation_receive).performClick();
        ((CheckBox) view(R.id.checkbox2x)).setChecked(halfRate);
        // The sound is queued before listening starts, so the first reads get it from its first
        // byte.
        Phone.hear(sound);
        ((ToggleButton) view(R.id.toggleButton)).setChecked(true);
        // The half-rate box is locked while listening, which is why it is set before the toggle is
        // switched on.
        assertFalse(view(R.id.checkbox2x).isEnabled());
        return view(R.id.recycler_view_payload);
    }

    /** Waits until the list shows the row at the position; returns its text. */
    private static String row(RecyclerView rows, int position) throws InterruptedException {
        // Waits until the adapter has a row at position and the list has bound it; a row that
        // never comes fails the wait after 30 s.
        idleUntil(() -> rows.findViewHolderForAdapterPosition(position) != null);
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void startShowsSendPageBarsAndBanner() {
        assertTrue(activity.getApplication() instanceof ToneItApplication);
        assertEquals(0, ((ViewFlipper) view(R.id.viewFlipper)).getDisplayedChild());
        Menu bar = ((BottomNavigationView) view(R.id.navigation)).getMenu();
        assertEquals(2, bar.size());
        assertNull(bar.findItem(R.id.navigation_log));
        // Idles so posted main-looper work has run before the action bar and its menu are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportActionBar().isShowing());
        ActionMenuView actions = find(activity.getWindow().getDecorView(), ActionMenuView.class, null);
        assertNotNull(actions.getMenu().findItem(R.id.menu_about));
        ViewGroup ad = view(R.id.ad);
        // Exactly one child is expected: a second AdView would mean the banner was added twice.
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof AdView);
    }

    @Test
    public void navigationSwitchesPages() {
        ViewFlipper flipper = view(R.id.viewFlipper);
        // Bottom-bar items map to flipper pages: Receive shows child 1 and Send shows child 0.
        view(R.id.navigation_receive).performClick();
        assertEquals(1, flipper.getDisplayedChild());
        view(R.id.navigation_send).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void logPageIsPresentButNotInTheBar() {
        // The log page is flipper child 2; code can reach it even though the bar has no item for
        // it.
        ViewGroup logPage = (ViewGroup) ((ViewFlipper) view(R.id.viewFlipper)).getChildAt(2);
        assertSame(view(R.id.recycler_view_log), logPage.findViewById(R.id.recycler_view_log));
        // Clear empties the adapter of the log list.
        logPage.findViewById(R.id.buttonClearLog).performClick();
        assertEquals(0, ((RecyclerView) view(R.id.recycler_view_log)).getAdapter().getItemCount());
    }

    @Test
    public void sendsAndReceivesTextInEveryMode() throws Exception {
        // Titles are listed in picker order, and the odd positions are the 2x modes, so mode % 2
        // == 1 sets the half-rate box to match the sender.
        String[] titles = {"Normal", "Normal 2x", "Near ultrasound", "Near ultrasound 2x"};
        for (int mode = 0; mode < 4; mode++) {
            chooseMode(mode);
            assertEquals(titles[mode], ((Button) view(R.id.buttonSelectMode)).getText().toString());
            // Plays TEXT, feeds the recorded samples to the microphone and expects the decoded
            // text in the first row.
            RecyclerView rows = listen(play(TEXT), mode % 2 == 1);
            assertEquals(TEXT, row(rows, 0));
            // The orange tint appears while listening; turning the toggle off makes it grey and
            // unlocks the half-rate box.
            idleUntil(() -> statusTint() == ORANGE);
            ((ToggleButton) view(R.id.toggleButton)).setChecked(false);
            assertEquals(GREY, statusTint());
            assertTrue(view(R.id.checkbox2x).isEnabled());
            // Clearing the received list lets each mode's row land at position 0 again.
            view(R.id.buttonClearReceived).performClick();
            assertEquals(0, rows.getAdapter().getItemCount());
            view(R.id.navigation_send).performClick();
        }
        // A microphone with a DC offset hears the sound at half volume, raised by 6000.
        chooseMode(1);
        byte[] sound = play(TEXT);
        for (int i = 0; i < sound.length; i += 2) {
            // Rebuilds each little-endian sample as a signed short, halves it and adds 6000. Bytes
            // 0x10, 0xff give -240, which becomes 5880 and is written back as 0xf8, 0x16. The
            // largest result, 32767 / 2 + 6000 = 22383, still fits in 16 bits.
            int sample = (short) ((sound[i] & 0xff) | (sound[i + 1] << 8)) / 2 + 6000;
            sound[i] = (byte) sample;
            sound[i + 1] = (byte) (sample >> 8);
        }
        // Mode 1 is a 2x mode, so listening at half rate must still decode the offset sound.
        assertEquals(TEXT, row(listen(sound, true), 0));
    }

    @Test
    public void halfRateBoxThatDoesNotMatchTheSenderReceivesNothing() throws Exception {
        // Mode 1 plays at 2x, but the box is left clear, so the receiver listens at the wrong
        // rate.
        chooseMode(1);
        RecyclerView rows = listen(play(TEXT), false);
        // Waits until the microphone has passed on the whole sound, then gives decoding 500 ms
        // more and runs posted results before checking that no row appeared, not even an error
        // row.
        idleUntil(Phone::heardAll);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getItemCount());
    }

    @Test
    public void brokenMessagesGiveErrorRows() throws Exception {
        byte[] sound = play(TEXT);
        // Each tone is 2048 16-bit samples, so tone counts bytes, and tones is the number of whole
        // tones that were played.
        int tone = 2 * 2048, tones = sound.length / tone;
        // Payload tones in reverse order: a whole message whose bytes do not decode.
        byte[] reversed = sound.clone();
        // Tones 4 to tones - 5 swap ends, while the first four and last four tones stay where they
        // were.
        for (int t = 4; t < tones - 4; t++)
            System.arraycopy(sound, t * tone, reversed, (tones - 1 - t) * tone, tone);
        RecyclerView rows = listen(reversed, false);
        assertEquals(activity.getString(R.string.error_decode), row(rows, 0));
        // A click on the status icon then shows the error's detail as a toast.
        view(R.id.imageViewStatus).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Decode error : "));
        ((ToggleButton) view(R.id.toggleButton)).setChecked(false);
        // A silent tone within the payload breaks the message off.
        byte[] cut = sound.clone();
        Arrays.fill(cut, 10 * tone, 11 * tone, (byte) 0);
        // Listening restarts with the cut sound; the first error row was not cleared, so the new
        // error lands at row 1.
        rows = listen(cut, false);
        assertEquals(activity.getString(R.string.error_invalid_payload), row(rows, 1));
    }

    @Test
    public void copyPutsReceivedTextOnClipboard() throws Exception {
        RecyclerView rows = listen(play(TEXT), false);
        // row waits for the first row before its copy icon is clicked; getChildAt(0) is that same
        // row while the list has not scrolled.
        row(rows, 0);
        rows.getChildAt(0).findViewById(R.id.imageViewCopy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(TEXT, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Text copied to clipboard", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playRefusesEmptyAndTooLongText() throws Exception {
        Button play = view(R.id.buttonPlayTone);
        // With empty text, Play stays enabled because nothing starts.
        play.performClick();
        assertTrue(play.isEnabled());
        int max = activity.getResources().getInteger(R.integer.send_max_len);
        // Each é takes two bytes in UTF-8, so max / 2 + 1 of them exceed the limit; with a
        // send_max_len of 100 that is 51 characters and 102 bytes.
        char[] text = new char[max / 2 + 1];
        Arrays.fill(text, '\u00e9');
        // Fewer characters than the limit, but more UTF-8 bytes.
        ((TextView) view(R.id.editTextSend)).setText(new String(text));
        play.performClick();
        assertTrue(play.isEnabled());
        assertEquals("Data too long", ShadowToast.getTextOfLatestToast());
        // A second of looper time with no samples written shows that no playback began.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, Phone.played().length);
    }

    @Test
    public void stopEndsPlayback() throws Exception {
        ((TextView) view(R.id.editTextSend)).setText(TEXT);
        Button play = view(R.id.buttonPlayTone), stop = view(R.id.buttonStopPlay);
        play.performClick();
        // Stop is pressed mid-playback, once the speaker has received samples.
        idleUntil(() -> Phone.played().length > 0);
        stop.performClick();
        // Idling runs the posted UI updates, after which the controls are back in their idle
        // state.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.isEnabled());
        assertFalse(stop.isEnabled());
        assertEquals(View.INVISIBLE, view(R.id.progress).getVisibility());
    }

    @Test
    public void aboutShowsDialogWithLinks() {
        // The About item opens an AlertDialog holding the titled text view, with app_description
        // as its message and at least one link span in it; its positive button closes the dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(dialog.getWindow().getDecorView(), TextView.class, "ToneIt! v1.3"));
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.app_description), message.getText().toString());
        assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length > 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void receiveAsksForTheMicrophone() {
        // The permission is revoked after setup, so switching listening on must request
        // RECORD_AUDIO.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        view(R.id.navigation_receive).performClick();
        ((ToggleButton) view(R.id.toggleButton)).setChecked(true);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        String refused = activity.getString(R.string.permissions_not_granted);
        // A denial and an empty result, as after an interrupted request, must both show the
        // refusal text and leave the half-rate box unlocked, meaning listening did not start.
        for (int[] answer : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            activity.onRequestPermissionsResult(request, mic, answer);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(find(activity.getWindow().getDecorView(), TextView.class, refused));
            assertTrue(view(R.id.checkbox2x).isEnabled());
        }
        // Only a grant starts listening, which locks the box.
        activity.onRequestPermissionsResult(request, mic, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(view(R.id.checkbox2x).isEnabled());
    }

    @Test
    @Config(shadows = Phone.BusyMicrophone.class)
    public void busyMicrophoneGivesRecError() throws Exception {
        view(R.id.navigation_receive).performClick();
        ToggleButton toggle = view(R.id.toggleButton);
        toggle.setChecked(true);
        // With the BusyMicrophone shadow the recorder fails to set up, so the toggle turns itself
        // back off. The wait ends when it does, and a Rec error toast and an unlocked box follow.
        idleUntil(() -> !toggle.isChecked());
        assertEquals("Rec error", ShadowToast.getTextOfLatestToast());
        assertTrue(view(R.id.checkbox2x).isEnabled());
    }

    @Test
    public void pauseStopsListeningAndPlaybackAndResumeListensAgain() throws Exception {
        view(R.id.navigation_receive).performClick();
        ((ToggleButton) view(R.id.toggleButton)).setChecked(true);
        idleUntil(() -> statusTint() == ORANGE);
        view(R.id.navigation_send).performClick();
        ((TextView) view(R.id.editTextSend)).setText(TEXT);
        view(R.id.buttonPlayTone).performClick();
        idleUntil(() -> Phone.played().length > 0);
        // Pausing while both listening and playback run must stop each of them: Play is enabled
        // again, the box unlocks and the tint turns grey.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view(R.id.buttonPlayTone).isEnabled());
        assertTrue(view(R.id.checkbox2x).isEnabled());
        assertEquals(GREY, statusTint());
        // Resume restarts listening because the toggle stayed on: the box locks at once and the
        // tint returns to orange.
        controller.resume();
        assertFalse(view(R.id.checkbox2x).isEnabled());
        idleUntil(() -> statusTint() == ORANGE);
    }

    @Test
    public void turnRebuildsBannerAndListeningGoesOn() throws Exception {
        view(R.id.navigation_receive).performClick();
        ((ToggleButton) view(R.id.toggleButton)).setChecked(true);
        // Builds a landscape copy of the current configuration with width and height swapped.
        Configuration turned = new Configuration(activity.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        ViewGroup ad = view(R.id.ad);
        View banner = ad.getChildAt(0);
        // The same activity object must survive the change, while the banner container is refilled
        // with one new AdView and listening carries on with the box still locked.
        controller.configurationChange(turned);
        assertSame(activity, controller.get());
        assertEquals(1, ad.getChildCount());
        assertTrue(ad.getChildAt(0) instanceof AdView);
        assertTrue(ad.getChildAt(0) != banner);
        assertTrue(((ToggleButton) view(R.id.toggleButton)).isChecked());
        assertFalse(view(R.id.checkbox2x).isEnabled());
    }
}
