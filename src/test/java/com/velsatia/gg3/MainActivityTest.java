/*
 * Robolectric tests that start MainActivity in a simulated Android runtime and check what it
 * shows, asks for and releases. Each test gets a fresh activity from launch() and reads the
 * results through Robolectric shadows: the latest AlertDialog, the toast count and text, the
 * WebView's last URL and listeners, and the DownloadManager's queued requests. The private
 * mediaPlayer field is read by reflection. Dialog buttons go through click(), which runs the main
 * looper, so dismissals and finishes posted by the app have happened before a test asserts on
 * them.
 */
package com.velsatia.gg3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Host set-up: Robolectric has no audio device, so it is told what the raw sound is. */
    @Before
    public void describeSound() {
        // MediaInfo(1000, 0) gives every source a 1000 ms duration and no preparation delay, so
        // the activity's player can prepare and start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * setup() takes the activity through create, start, resume and visible, so the dialogs,
     * toasts, permission request and sound from start-up are already in place when a test looks.
     */
    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static void click(AlertDialog dialog, int which) {
        // getButton returns the button for BUTTON_POSITIVE or BUTTON_NEGATIVE, and the visibility
        // check fails the test if the app never set that button.
        Button button = dialog.getButton(which);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Without idling, work the click posts to the main thread would still be queued when the
        // caller checks isShowing or isFinishing.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands a key to the listener the app set on the dialog, as the dialog does first. */
    private static boolean pressKey(AlertDialog dialog, int keyCode) {
        // The dialog keeps its OnKeyListener in the private field mOnKeyListener. A true return
        // from onKey means the listener consumed the key, and the dialog then does none of its own
        // key handling.
        DialogInterface.OnKeyListener listener = ReflectionHelpers.getField(dialog, "mOnKeyListener");
        return listener.onKey(dialog, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void startShowsTheSiteToastAndLoopingSound() {
        MainActivity activity = launch().get();

        WebView webView = activity.findViewById(R.id.webview);
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(shadowOf(webView).getWebViewClient());
        String url = shadowOf(webView).getLastLoadedUrl();
        assertTrue(URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url));
        // The one toast here is the start-up toast, which is why later tests measure their toasts
        // from a saved count and not from zero.
        assertEquals(1, ShadowToast.shownToastCount());
        MediaPlayer sound = ReflectionHelpers.getField(activity, "mediaPlayer");
        assertTrue(sound.isPlaying());
        assertTrue(sound.isLooping());
    }

    @Test
    public void firstRunNoticeShowsOnlyOnFirstLaunchAndItsButtonDismissesIt() {
        launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        click(notice, AlertDialog.BUTTON_POSITIVE);
        assertFalse(notice.isShowing());

        ShadowAlertDialog.reset();
        // The notice must stay hidden on a second launch within the same test, so whatever marks
        // the first run has to persist past the first activity.
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void backKeyDismissesTheNoticeAndOtherKeysPassThrough() {
        launch();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        // KEYCODE_A must come back false and leave the notice open, so the dialog still handles
        // every key except Back.
        assertFalse(pressKey(notice, KeyEvent.KEYCODE_A));
        assertTrue(notice.isShowing());
        assertTrue(pressKey(notice, KeyEvent.KEYCODE_BACK));
        assertFalse(notice.isShowing());
    }

    @Test
    public void storagePermissionIsAskedUntilGrantedAndItsAnswerIsToasted() {
        MainActivity activity = launch().get();
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);

        int toasts = ShadowToast.shownToastCount();
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        String grantedText = ShadowToast.getTextOfLatestToast();
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        String deniedText = ShadowToast.getTextOfLatestToast();
        assertNotEquals(grantedText, deniedText);
        // Empty arrays, as Android sends when the request is cancelled, must give the same toast
        // text as a denial.
        activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
        assertEquals(deniedText, ShadowToast.getTextOfLatestToast());
        // Three answers with the matching request code give three toasts: granted, denied and
        // empty.
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        // An answer carrying another request code must produce no toast at all.
        activity.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, granted);
        assertEquals(toasts + 3, ShadowToast.shownToastCount());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Once the permission is granted, a new launch must request nothing, so the activity
        // checks the grant before it asks.
        assertNull(shadowOf(launch().get()).getLastRequestedPermission());
    }

    @Test
    public void pageDownloadsGoToDownloadManagerUnderTheirFileName() {
        MainActivity activity = launch().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        String bare = "https://example.org/";
        // The expected name is the last path segment. The backslash case expects only "b.apk", so
        // the backslash counts as a separator too. A URL with no file name falls back to whatever
        // URLUtil.guessFileName returns.
        String[][] cases = {
            {"https://example.org/files/app.apk", "app.apk"},
            {"https://example.org/files/a\\b.apk", "b.apk"},
            {bare, URLUtil.guessFileName(bare, null, null)},
        };
        for (String[] urlAndName : cases) {
            page.getDownloadListener().onDownloadStart(urlAndName[0], "", "", "", 0);
            // Requests are indexed from zero in the order they are queued, so count minus one is
            // the request this case just made.
            int id = shadowOf(downloads).getRequestCount() - 1;
            String destination = shadowOf(shadowOf(downloads).getRequest(id)).getDestination().getPath();
            // The destination is passed as the assertion message, so a failure prints the actual
            // path.
            assertTrue(destination, destination.startsWith(folder + "/"));
            assertTrue(destination, destination.endsWith("/" + urlAndName[1]));
        }
        assertEquals(cases.length, shadowOf(downloads).getRequestCount());

        int toasts = ShadowToast.shownToastCount();
        // A data: URL has no server to fetch from, so it must add no request and show exactly one
        // toast.
        page.getDownloadListener().onDownloadStart("data:text/plain;base64,SGk=", "", "", "text/plain", 2);
        assertEquals(cases.length, shadowOf(downloads).getRequestCount());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
    }

    @Test
    public void backKeyWalksPageHistoryThenAsksBeforeClosing() {
        MainActivity activity = launch().get();
        ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.webview));
        // Clearing the start-up notice means the next latest dialog can only be the exit question.
        ShadowAlertDialog.reset();

        page.setCanGoBack(true);
        activity.onBackPressed();
        // With history available, Back calls goBack once and raises no dialog.
        assertEquals(1, page.getGoBackInvocations());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        page.setCanGoBack(false);
        activity.onBackPressed();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        click(question, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(question.isShowing());
        // The negative button only closes the question, and the activity keeps running.
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingStopsAndReleasesTheSound() {
        ActivityController<MainActivity> controller = launch();
        MediaPlayer sound = ReflectionHelpers.getField(controller.get(), "mediaPlayer");
        controller.destroy();
        // END is the state a MediaPlayer reaches after release(), so destroy must release the
        // player and not just stop it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
    }
}
