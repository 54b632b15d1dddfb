package ru.dormelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

public class PlaybackTest extends StandInTest {

    private ConnectivityManager cm;
    private ServiceController<RadioService> service;

    /** The device's part: a network with internet, and an MP3 decoder that gives silence. */
    @Before public void device() {
        cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        MediaFormat mp3 = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_MPEG, 44100, 2);
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName("silent.mp3").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build();
        ShadowMediaCodecList.addCodec(info);
        ShadowMediaCodec.addDecoder("silent.mp3", new ShadowMediaCodec.CodecConfig(4096, 4608, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override public void process(ByteBuffer in, ByteBuffer out) { in.position(in.limit()); out.put(new byte[4608]); }
            @Override public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
            }
        }));
    }

    @After public void stopService() {
        if (service != null) service.destroy();
    }

    private RadioService serve(Intent intent) {
        service = Robolectric.buildService(RadioService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /** Hands the intent that the screen or the notification sent on to the running service, as Android does. */
    private void deliver() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(next).startCommand(0, 2);
    }

    private Intent playUrl(String path) {
        return new Intent(RuntimeEnvironment.getApplication(), RadioService.class).setAction(RadioService.ACTION_PLAY_URL)
                .putExtra(RadioService.EXTRA_URL, "http://127.0.0.1:" + server.port() + path)
                .putExtra(RadioService.EXTRA_TITLE, "Европа Хиты");
    }

    private String status() { return text(a.getWindow().getDecorView(), R.id.ps); }

    private int icon() { return shadowOf(((ImageButton) a.findViewById(R.id.pPlay)).getDrawable()).getCreatedFromResId(); }

    private static void waitForState(int state) { waitFor(() -> RadioService.stateNow() == state); }

    /** Taps the station row with that title and hands the intent on to the service. */
    private RadioService tapStation(String title) {
        start();
        row(titles().indexOf(title)).performClick();
        return serve(shadowOf(a).getNextStartedService());
    }

    @Test public void tappingAStationPlaysIt() {
        start();
        row(0).performClick();
        Intent intent = shadowOf(a).getNextStartedService();
        assertEquals(RadioService.ACTION_PLAY_URL, intent.getAction());
        assertEquals("http://127.0.0.1:" + server.port() + "/stream/europa", intent.getStringExtra(RadioService.EXTRA_URL));
        assertEquals("Европа Хиты", intent.getStringExtra(RadioService.EXTRA_TITLE));
        assertEquals(View.VISIBLE, a.findViewById(R.id.playerBar).getVisibility());
        assertEquals("Европа Хиты", text(a.getWindow().getDecorView(), R.id.pt));
        assertEquals("Подключаюсь…", status());
        assertNotNull(shadowOf(serve(intent)).getLastForegroundNotification());
        waitFor(() -> status().equals("В эфире · 00:01"));
        waitFor(() -> status().equals("В эфире · 00:02"));
        assertEquals(R.drawable.ic_pause, icon());
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.playerBar).getVisibility());
        assertEquals("Европа Хиты", text(a.getWindow().getDecorView(), R.id.pt));
        assertTrue(status().startsWith("В эфире · "));
    }

    @Test public void playerBarPausesResumesAndStops() {
        RadioService playing = tapStation("Европа Хиты");
        waitFor(() -> status().equals("В эфире · 00:01"));
        a.findViewById(R.id.pPlay).performClick();
        deliver();
        waitFor(() -> status().equals("Пауза"));
        assertEquals(R.drawable.ic_play, icon());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        a.findViewById(R.id.pPlay).performClick();
        deliver();
        waitFor(() -> status().equals("В эфире · 00:01"));
        assertEquals(R.drawable.ic_pause, icon());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        a.findViewById(R.id.pStop).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.playerBar).getVisibility());
        deliver();
        assertEquals(RadioService.ST_IDLE, RadioService.stateNow());
        assertTrue(shadowOf(playing).isStoppedBySelf());
    }

    @Test public void notificationShowsAndControlsTheService() throws Exception {
        RadioService playing = serve(playUrl("/stream/europa"));
        waitForState(RadioService.ST_PLAYING);
        NotificationManager nm = playing.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("radio_online", n.getChannelId());
        assertEquals("Европа Хиты", shadowOf(n).getContentTitle().toString());
        assertEquals(RadioService.textForState(RadioService.ST_PLAYING, 0), shadowOf(n).getContentText().toString());
        assertEquals("Пауза", n.actions[0].title.toString());
        assertEquals("Стоп", n.actions[1].title.toString());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(n.contentIntent).isActivity());
        n.actions[0].actionIntent.send();
        deliver();
        assertEquals(RadioService.ST_PAUSED, RadioService.stateNow());
        n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Пауза", shadowOf(n).getContentText().toString());
        assertEquals("Слушать", n.actions[0].title.toString());
        n.actions[0].actionIntent.send();
        deliver();
        waitForState(RadioService.ST_PLAYING);
        n.actions[1].actionIntent.send();
        deliver();
        assertEquals(RadioService.ST_IDLE, RadioService.stateNow());
        assertTrue(shadowOf(playing).isForegroundStopped());
    }

    @Test public void brokenStreamRetriesEvery3sThenGivesUp() {
        tapStation("Old Jazz Archive");
        waitFor(() -> status().equals("Связь прервалась — переподключаюсь…"));
        int tries = 0;
        while (RadioService.stateNow() == RadioService.ST_RETRY) {
            tries++;
            long seen = SystemClock.uptimeMillis();
            idle(2980);
            assertEquals(RadioService.ST_RETRY, RadioService.stateNow());
            waitFor(() -> RadioService.stateNow() != RadioService.ST_RETRY);
            assertTrue(SystemClock.uptimeMillis() - seen <= 3010);
            waitFor(() -> RadioService.stateNow() == RadioService.ST_RETRY || RadioService.stateNow() == RadioService.ST_ERROR);
        }
        assertEquals(15, tries);
        waitFor(() -> status().equals("Ошибка: сервер вернул ошибку (ERROR_CODE_IO_BAD_HTTP_STATUS)"));
        assertEquals(R.drawable.ic_play, icon());
    }

    @Test public void lostNetworkWaitsAndPlaysWhenItReturns() {
        serve(playUrl("/stream/europa"));
        waitForState(RadioService.ST_PLAYING);
        Network network = cm.getActiveNetwork();
        shadowOf(cm).setDefaultNetworkActive(false);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onLost(network);
        waitForState(RadioService.ST_NONET);
        shadowOf(cm).setDefaultNetworkActive(true);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(network);
        waitForState(RadioService.ST_PLAYING);
    }

    @Test public void endedStreamIsRetried() {
        serve(playUrl("/stream/short?frames=20"));
        waitForState(RadioService.ST_RETRY);
        assertEquals("поток завершился на стороне сервера", RadioService.errorDetail());
    }

    @Test public void pauseCancelsAPendingRetry() {
        serve(playUrl("/gone/x"));
        waitForState(RadioService.ST_RETRY);
        service.withIntent(new Intent(RadioService.ACTION_PAUSE)).startCommand(0, 2);
        idle(3500);
        assertEquals(RadioService.ST_PAUSED, RadioService.stateNow());
    }

    @Test public void builtInIndexLeavesTheCustomUrl() {
        serve(playUrl("/stream/europa"));
        waitForState(RadioService.ST_PLAYING);
        service.withIntent(new Intent().putExtra(RadioService.EXTRA_INDEX, 0)).startCommand(0, 2);
        assertEquals(RadioService.ST_IDLE, RadioService.stateNow());
        assertEquals("Радио 360", RadioService.titleNow());
    }
}
