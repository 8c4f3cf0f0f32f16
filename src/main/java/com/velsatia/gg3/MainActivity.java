/*
 * Runs a one-screen app that plays a looping background sound, shows a WebView on a start page and
 * hands each download the page starts to the system DownloadManager. onCreate sets things up in a
 * fixed order: the sound, a toast, a welcome dialog remembered in SharedPreferences, a storage
 * permission request on API 23 and up, and then the WebView. The texts, preference names and
 * addresses are rebuilt at run time by decode from slices of one shared XOR table. Back first
 * walks the WebView history and only then asks whether to leave. onDestroy releases the player
 * that onCreate created.
 */
package com.velsatia.gg3;

import adrt.ADRTLogCatReader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends Activity {

    /**
     * Packed slices of text read only through decode. The slices that the calls in this class use
     * sit back to back from index 0 to 633, and each slice has its own key, so changing one string
     * means re-encoding its slice and shifting every later start and end index.
     */
    private static short[] encodedChars = {-17225, -17220, -17244, -17219, -17217, -17220, -17230, -17225, -30477, -30507, -30503,
            -30511, -30477, -30522, -30507, -30528, -30499, -30521, -30585, -30585, -30572, -30506, -30515, -30572,
            -30507, -30506, -30499, -30523, -30465, -30482, -30565, 23652, 23664, 23638, 23673, 23675, 23660, 23663,
            23674, 24099, 24110, 24102, 24107, 24104, 24096, 24084, 24111, 24104, 24112, 24105, 23419, 23407, 23369,
            23398, 23396, 23411, 23408, 23397, 23050, 23047, 23055, 23042, 23041, 23049, 23101, 23046, 23041, 23065,
            23040, -11549, -11561, -11584, -11584, -11550, -11580, -11576, -11584, -11562, -11626, -11626, -11638,
            -11550, -11580, -11576, -11584, -11550, -11561, -11580, -11567, -11572, -11562, -11626, -11626, -9343,
            -9302, -9294, -9301, -9303, -9302, -9308, -9311, -9243, -9323, -9338, -9238, -9306, -9302, -9304, -9291,
            -9296, -9295, -9312, -9289, -9243, -9310, -9308, -9304, -9312, -9290, -9243, -9300, -9301, -9243, -9293,
            -9308, -9289, -9300, -9302, -9296, -9290, -9243, -9306, -9308, -9295, -9312, -9310, -9302, -9289, -9300,
            -9312, -9290, -9243, -9299, -9312, -9289, -9312, -9244, -9243, -9332, -9246, -9293, -9312, -9243, -9295,
            -9289, -9300, -9312, -9311, -9243, -9300, -9295, -9243, -9308, -9301, -9311, -9243, -9300, -9295, -9246,
            -9290, -9243, -9291, -9289, -9302, -9293, -9312, -9301, -9243, -9295, -9299, -9308, -9295, -9243, -9295,
            -9299, -9312, -9289, -9312, -9243, -9308, -9289, -9312, -9243, -9301, -9302, -9243, -9293, -9300, -9289,
            -9296, -9290, -9312, -9290, -9243, -9308, -9295, -9243, -9308, -9303, -9303, -9239, -9243, -9299, -9300,
            -9310, -9299, -9303, -9284, -9243, -9289, -9312, -9306, -9302, -9304, -9304, -9312, -9301, -9311, -9312,
            -9311, -9244, -15262, -15290, -15284, -15276, -15347, -15281, -15265, -15294, -13426, -13384, -13397,
            -13385, -13392, -13385, -13378, -13341, -13319, -13420, -13396, -13398, -13392, -13382, -13319, -13426,
            -13392, -13395, -13391, -13379, -13397, -13384, -13394, -13384, -13387, -13319, -13430, -13408, -13388,
            -13399, -13395, -13386, -13388, -13398, -13319, -13416, -13391, -13380, -13384, -13379, -13320, -7424,
            -7373, -7388, -7327, -7368, -7378, -7372, -7327, -7374, -7372, -7373, -7388, -7327, -7368, -7378, -7372,
            -7327, -7370, -7392, -7377, -7371, -7327, -7371, -7378, -7327, -7379, -7388, -7392, -7369, -7388, -7327,
            -7371, -7383, -7388, -7327, -7380, -7372, -7374, -7384, -7390, -7327, -7389, -7388, -7383, -7384, -7377,
            -7387, -7298, -7327, -7400, -7378, -7372, -7373, -7327, -7388, -7392, -7373, -7374, -7327, -7380, -7384,
            -7386, -7383, -7371, -7327, -7380, -7384, -7374, -7374, -7327, -7384, -7371, -7328, -14490, -14502, -14516,
            -14573, -14561, -14474, -14568, -14510, -14561, -14498, -14561, -14510, -14518, -14516, -14506, -14500,
            -14561, -14505, -14498, -14517, -14502, -14515, -10663, -10632, -10693, -10697, -10658, -10697, -10629,
            -10632, -10655, -10638, -10697, -10630, -10654, -10652, -10626, -10636, -10698, 28207, 28195, 28193, 28258,
            28205, 28197, 28200, 28201, 28258, 28217, 28197, 32411, 32432, 32436, 32433, 32423, 32510, 32426, 32438,
            32439, 32429, 32510, 32435, 32427, 32429, 32439, 32445, 32510, 32412, 32428, 32433, 32511, 22970, 24654,
            24641, 24651, 24669, 24640, 24646, 24651, 24577, 24671, 24650, 24669, 24642, 24646, 24668, 24668, 24646,
            24640, 24641, 24577, 24696, 24701, 24678, 24699, 24682, 24688, 24682, 24695, 24699, 24682, 24701, 24673,
            24686, 24675, 24688, 24700, 24699, 24672, 24701, 24686, 24680, 24682, 25590, 25593, 25587, 25573, 25592,
            25598, 25587, 25529, 25575, 25586, 25573, 25594, 25598, 25572, 25572, 25598, 25592, 25593, 25529, 25536,
            25541, 25566, 25539, 25554, 25544, 25554, 25551, 25539, 25554, 25541, 25561, 25558, 25563, 25544, 25540,
            25539, 25560, 25541, 25558, 25552, 25554, 21708, 21712, 21712, 21716, 21719, 21662, 21643, 21643, 21699,
            21701, 21705, 21697, 21699, 21718, 21701, 21712, 21709, 21719, 21655, 21655, 21642, 21703, 21707, 21705,
            29763, 29808, 29795, 29796, 29738, 29818, 29807, 29796, 29811, 29795, 29799, 29818, 29803, 29796, 29803,
            29796, 29738, 29800, 29807, 29816, 29794, 29803, 29817, 29795, 29798, 29738, 29806, 29795, 29800, 29807,
            29816, 29795, 29793, 29803, 29796, 29739, 19638, 19589, 19606, 19601, 19679, 19599, 19610, 19601, 19590,
            19606, 19602, 19599, 19614, 19601, 19614, 19601, 19679, 19611, 19606, 19613, 19614, 19595, 19614, 19603,
            19604, 19614, 19601, 19665, 19679, 19628, 19606, 19603, 19614, 19604, 19614, 19601, 19679, 19612, 19600,
            19613, 19614, 19679, 19603, 19614, 19608, 19606, 19665, -5739, -5736, -5744, -5731, -5730, -5738, -5726,
            -5735, -5730, -5754, -5729, -32493, -32505, -32479, -32498, -32500, -32485, -32488, -32499};

    private WebView webView;
    /**
     * Tags the permission request so onRequestPermissionsResult can tell its answer from any other
     * request.
     */
    private static final int REQUEST_STORAGE = 100;
    /**
     * Fetched again on every download and overwritten each time. No state is kept between
     * downloads.
     */
    private DownloadManager downloadManager;
    /**
     * Static initializers run in textual order, so encodedChars must stay declared above this
     * line, or decode would read a null table while the class loads.
     */
    private static String PREFS_NAME = decode(625, 633, -32386);
    private static String KEY_DIALOG_SHOWN = decode(614, 625, -5647);
    /**
     * Created in onCreate and released in onDestroy. After release it cannot be played again.
     */
    private MediaPlayer mediaPlayer;
   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, decode(392, 403, 28236));
        super.onCreate(savedInstanceState);
        // Must come before findViewById, which looks for the webview id in this layout.
        setContentView(R.layout.activity_main);
		mediaPlayer = MediaPlayer.create(this, R.raw.backsound);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();

        // Toast notification
        Toast.makeText(this, decode(403, 425, 32478), Toast.LENGTH_LONG).show();

        // Show dialog if not shown before
        if (!isDialogShown()) {
            // The flag is saved as soon as the dialog is shown, not when it is dismissed, so
            // closing the app with the dialog still open keeps it from appearing on later
            // launches.
            showDialog();
            setDialogShown(true);
        }

        // Request runtime permission on Android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The check and the request each decode their own slice. The request runs
            // asynchronously, so onCreate goes on to load the page before the user answers.
            if (checkSelfPermission(decode(425, 466, 24623)) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{decode(466, 507, 25495)}, REQUEST_STORAGE);
            }
        }

        webView = findViewById(R.id.webview);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        
        // Enable DOM storage and caching
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        // LOAD_DEFAULT uses cached copies as the HTTP cache headers allow.
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // Set high priority for rendering
        
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an outside browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setDownloadListener(new DownloadStarter());
        // Loads the start page last, after JavaScript, storage and the download listener are set,
        // so the first page already has them.
        webView.loadUrl(decode(507, 531, 21668));
    }

    private void downloadFile(String url) {
        downloadManager = (DownloadManager) getSystemService(decode(0, 8, -17197));
        Uri uri = Uri.parse(url);
        try {
            DownloadManager.Request request = new DownloadManager.Request(uri);
            // The file lands in the public Downloads folder under a decoded prefix followed by the
            // name from fileNameOf. When a download finishes, the system shows a completion
            // notification.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, decode(8, 31, -30540) + fileNameOf(url, uri));
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            downloadManager.enqueue(request);
        } catch (IllegalArgumentException | SecurityException e) {
            // DownloadManager takes only http and https addresses, and on Android 6 to 9 it refuses
            // the public Downloads folder while the storage permission is refused. The download is
            // dropped and the reason is shown instead of closing the app.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Picks the file name for a download. Uri.getLastPathSegment returns the decoded segment, so
     * an encoded slash can still show up: a last segment of a%2Fb.zip becomes a/b.zip and is cut
     * to b.zip. When neither separator is found, max(-1, -1) + 1 = 0 and the whole name is kept.
     */
    private static String fileNameOf(String url, Uri uri) {
        String name = uri.getLastPathSegment();
        if (name != null) {
            name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        }
        // A missing or empty name, or one that is just . or .., would name the Downloads folder
        // itself or its parent. In those cases URLUtil guesses a name from the URL alone, with no
        // content-disposition and no MIME type to go on.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return URLUtil.guessFileName(url, null, null);
        }
        return name;
    }

    /**
     * The OK button and the back key both just dismiss the dialog. Nothing else depends on which
     * one closed it.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(decode(69, 93, -11611))
                .setMessage(decode(93, 231, -9275))
                .setPositiveButton(decode(231, 239, -15315), new DialogDismissListener())
                .setOnKeyListener(new BackKeyListener())
                .show();
    }

    private boolean isDialogShown() {
        // The read and the write each decode their own slice for the file and key names. The
        // stored flag is only found again if both pairs decode to the same strings.
        SharedPreferences prefs = getSharedPreferences(decode(31, 39, 23561), MODE_PRIVATE);
        // Defaults to false, so the dialog shows on first launch or after the app data is cleared.
        return prefs.getBoolean(decode(39, 50, 24135), false);
    }

    private void setDialogShown(boolean shown) {
        SharedPreferences prefs = getSharedPreferences(decode(50, 58, 23318), MODE_PRIVATE);
        prefs.edit().putBoolean(decode(58, 69, 23150), shown).apply();
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            // Reached only when the WebView has no earlier page. Exit finishes the activity, and
            // the other button just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(decode(239, 280, -13351))
                    .setMessage(decode(280, 353, -7359))
                    .setPositiveButton(decode(353, 375, -14529), new ExitClickListener())
                    .setNegativeButton(decode(375, 392, -10729), new StayClickListener())
                    .show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_STORAGE) {
            // Only one permission is requested, so index 0 is its answer. An empty array means the
            // request was interrupted and is treated as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, decode(531, 567, 29706), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, decode(567, 614, 19711), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stop comes before release. The player is not used again after this.
        mediaPlayer.stop();
        mediaPlayer.release();
    }

    // Rebuilds a string from encodedChars[start, end) by XOR with the given key
    private static String decode(int start, int end, int key) {
        // Expects 0 <= start <= end <= table length. A reversed range throws
        // NegativeArraySizeException, and an end past the table throws
        // ArrayIndexOutOfBoundsException.
        char[] chars = new char[end - start];
        for (int i = 0; i < end - start; i++) {
            // Each short is sign-extended to int and XORed with the key, and the char cast keeps
            // the low 16 bits. For example, element -200 (0xFF38) with key -256 (0xFF00) gives
            // 0x0038, the character 8.
            chars[i] = (char) (encodedChars[start + i] ^ key);
        }
        return new String(chars);
    }

    /**
     * An inner class, not a static one, so it can call the activity's downloadFile. The user
     * agent, content disposition, MIME type and length it receives are ignored.
     */
    class DownloadStarter implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
            downloadFile(url);
        }
    }

    class DialogDismissListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    class BackKeyListener implements DialogInterface.OnKeyListener {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dialog.dismiss();
                return true;
            }
            return false;
        }
    }

    class ExitClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ends the activity without dismissing the dialog first. The dialog goes away with the
            // activity's window.
            finish();
        }
    }

    class StayClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }
}
