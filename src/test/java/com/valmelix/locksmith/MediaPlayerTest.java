package com.valmelix.locksmith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valmelix.locksmith.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

/** Job 3: a wrapped VIEW of encrypted media is decrypted into memory and played from the local stream proxy. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    /**
     * Ten-second timeouts make a stalled proxy fail the test rather than hang it; a null range
     * sends no Range header.
     */
    private static HttpURLConnection get(String url, String range) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        if (range != null) {
            connection.setRequestProperty("Range", range);
        }
        return connection;
    }

    /**
     * The wrapped VIEW action must resolve to the player screen, which is then built with that
     * intent.
     */
    private static Activity view(File file, String type) {
        Intent wrapped = new Intent("valmelix.android.intent.action.VIEW").setDataAndType(Uri.fromFile(file), type);
        assertEquals(ExternalMediaPlayerActivity.class.getName(),
                AppDriver.app().getPackageManager().resolveActivity(wrapped, 0).activityInfo.name);
        return Robolectric.buildActivity(ExternalMediaPlayerActivity.class, wrapped).setup().get();
    }

    @Test
    public void encryptedSongIsServedFromTheProxyToThePlatformPlayer() throws Exception {
        AppDriver.createPassword();
        // AsyncTask work runs inline on the calling thread until the executor is reset further
        // down.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This platform app handles audio over http, the kind of intent the player screen starts.
        AppDriver.install("com.player", AppDriver.filter(Intent.ACTION_VIEW, "audio/*", "http"));
        // The lockdown policy turns STREAMINGMEDIA on; it is turned off near the end.
        AppDriver.sendPolicy("set_lockdown_policy", "STREAMINGMEDIA", "true");
        // Two whole blocks: no empty block is written after them.
        byte[] song = new byte[8192];
        for (int i = 0; i < song.length; i++) {
            // i * 7 is cast to a byte, so values wrap modulo 256 and the bytes are not all equal.
            song[i] = (byte) (i * 7);
        }
        // The song goes into the app's Music folder with the ._ac suffix.
        File file = AppDriver.encrypt(new File(Util.appConnectDir, "Music/song.mp3._ac"), null, song);

        Activity screen = view(file, "audio/mpeg");
        assertEquals(screen.getString(R.string.external_media_player_message), Screens.text(screen, R.id.ok_cancel_message));
        // OK on the confirmation leads to the player intent read below.
        screen.findViewById(R.id.ok_cancel_ok).performClick();
        // Only the main looper: the proxy's thread has a looper that never runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The URL keeps the file name without "._ac".
        assertEquals("http://127.0.0.1:8899/song.mp3", play.getDataString());
        assertEquals("audio/mpeg", play.getType());
        // Played again: the proxy keeps serving from its one accept thread.
        view(file, "audio/mpeg").findViewById(R.id.ok_cancel_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Connections run on AsyncTask's own executors from here on; a player's first connection stays open
        // (its request not yet complete) while the next ones are served.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The request line is sent without the blank line that ends the headers, so this
        // connection stays incomplete.
        Socket first = new Socket("127.0.0.1", 8899);
        first.getOutputStream().write("GET /song.mp3 HTTP/1.1\r\n".getBytes());
        HttpURLConnection whole = get(play.getDataString(), null);
        assertEquals(200, whole.getResponseCode());
        try (InputStream in = whole.getInputStream()) {
            assertArrayEquals(song, in.readAllBytes());
        }
        // From byte 4000 to the end: 206, a Content-Range of 4000-8191 out of 8192, and 4192
        // bytes.
        HttpURLConnection part = get(play.getDataString(), "bytes=4000-");
        assertEquals(206, part.getResponseCode());
        assertEquals("bytes 4000-8191/8192", part.getHeaderField("Content-Range"));
        try (InputStream in = part.getInputStream()) {
            assertArrayEquals(Arrays.copyOfRange(song, 4000, 8192), in.readAllBytes());
        }
        // A start past the 8192-byte song cannot be met, so the response is 416.
        assertEquals(416, get(play.getDataString(), "bytes=20000-").getResponseCode());
        first.close();
        // Exactly one thread has StreamProxy.run on its stack, so the second view did not start a
        // second proxy.
        assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(
                frame -> frame.getClassName().equals(StreamProxy.class.getName()) && frame.getMethodName().equals("run"))).count());

        screen = view(AppDriver.encrypt(new File(Util.appConnectDir, "Music/tune.ogg._ac"), null, song), "audio/ogg");
        // An ogg file gets the format-not-supported message.
        assertEquals(screen.getString(R.string.media_format_not_supported_message), Screens.text(screen, R.id.ok_cancel_message));
        // (Sent without AppDriver.run(), which would idle the proxy's looper.)
        AppDriver.fromMdmClient("set_lockdown_policy", AppDriver.policy("STREAMINGMEDIA", false)).close();
        screen = view(file, "audio/mpeg");
        // With streaming off, the same mp3 now gets the disabled message.
        assertEquals(screen.getString(R.string.media_player_disabled_message), Screens.text(screen, R.id.ok_cancel_message));
    }
}
