/*
 * Runs a foreground service that plays one internet audio source at a time through ExoPlayer.
 * Incoming intents choose the source by station index, option or a direct URL, and the action
 * decides whether to play, pause, toggle or stop. Player events, a 5-second watchdog and
 * connectivity changes all lead into onStreamProblem, which retries every 3 s, may switch to
 * another option on the third failure, and ends in an error state after 15 retries. Every state
 * change goes to one static listener and is mirrored in the ongoing notification. Timers and
 * network callbacks post onto a main-looper handler, so they change state on the main thread.
 */
package ru.dormelin.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy;

public class RadioService extends Service
{
    /**
     * Called from notifyState on every state change, and once per second while playing, with the
     * current state code, station index and elapsed seconds.
     */
    public interface Listener { void onRadioState(int state, int stationIndex, int elapsedSec); }

    public static final String ACTION_PLAY     = "ru.dormelin.app.PLAY";
    public static final String ACTION_PAUSE    = "ru.dormelin.app.PAUSE";
    public static final String ACTION_TOGGLE   = "ru.dormelin.app.TOGGLE";
    public static final String ACTION_STOP     = "ru.dormelin.app.STOP";
    public static final String ACTION_PLAY_URL = "ru.dormelin.app.PLAY_URL";
    public static final String EXTRA_INDEX     = "extra_index";
    public static final String EXTRA_OPTION    = "extra_option";
    public static final String EXTRA_URL       = "extra_url";
    public static final String EXTRA_TITLE     = "extra_title";

    /**
     * STATION_NAMES and STATION_OPTIONS are indexed in parallel by station index, and each option
     * row is a [label, url] pair; onStartCommand accepts only indices below
     * STATION_OPTIONS.length.
     */
    public static final String[] STATION_NAMES = {
            "Радио 360",
    };
    // Варианты: [название, url].
    public static final String[][][] STATION_OPTIONS = {
        { {"поток", ""}, }, };

    /**
     * State codes shared with the listener and textForState; CONNECTING, PLAYING and RETRY count
     * as active for the toggle action and the notification buttons.
     */
    public static final int ST_IDLE = 0;
    public static final int ST_CONNECTING = 1;
    public static final int ST_PLAYING = 2;
    public static final int ST_PAUSED = 3;
    public static final int ST_RETRY = 4;
    public static final int ST_NONET = 5;
    public static final int ST_ERROR = 6;

    private static final String CH_ID = "radio_online";
    private static final int NOTIF_ID = 4211;
    private static final long RETRY_DELAY_MS = 3000;
    /**
     * onStreamProblem gives up when retries exceeds this, so the 16th consecutive failure without
     * reaching READY ends in ST_ERROR.
     */
    private static final int MAX_RETRIES = 15;
    private static final String UA =
            "Mozilla/5.0 (Linux; Android 14; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Mobile Safari/537.36";

    /**
     * Set in onCreate and cleared in onDestroy; the static accessors read it so callers can query
     * state without binding, and they fall back to idle defaults when no service exists.
     */
    private static RadioService sInstance;
    /**
     * Static, so it outlives the service instance; it is replaced only through setListener.
     */
    private static Listener sListener;

    private ExoPlayer player;
    private int state = ST_IDLE;
    private int stationIndex = 0;
    private int optionIndex = 0;

    /**
     * When non-null, this overrides the station table for both URL and title; ACTION_PLAY_URL sets
     * it and any accepted station index clears it.
     */
    private String customUrl = null;
    private String customTitle = null;

    /**
     * retries counts consecutive problems since the last READY and is reset by READY, a new
     * selection or the network coming back; noAudioChecks counts consecutive watchdog passes in
     * PLAYING with no audio format.
     */
    private int retries = 0;
    private int noAudioChecks = 0;
    /**
     * The user's wish to play; pending retries, the ticker, the watchdog and the network callback
     * all check it, so a pause or stop makes an already-posted reconnect do nothing.
     */
    private boolean wantPlay = false;
    private boolean foregroundStarted = false;
    /**
     * Limits the switch to another option to once per run of failures; READY or a new selection
     * clears it.
     */
    private boolean switchedToBackup = false;

    /**
     * Seconds spent in PLAYING; it survives retries on the same source and is reset only when the
     * source actually changes.
     */
    private int elapsedSec = 0;
    /**
     * Zero means no connection attempt is being timed; the watchdog measures its 30-second limit
     * from this value.
     */
    private long connectingSince = 0;
    private long readySince = 0;
    private String lastError = "";
    private final Handler handler = new Handler(Looper.getMainLooper());

    private PowerManager.WakeLock wakeLock;
    private ConnectivityManager cm;
    private ConnectivityManager.NetworkCallback netCb;

    public static int stateNow() { return sInstance == null ? ST_IDLE : sInstance.state; }
    public static int indexNow() { return sInstance == null ? 0 : sInstance.stationIndex; }
    public static int optionNow() { return sInstance == null ? 0 : sInstance.optionIndex; }
    public static String titleNow() { return sInstance == null ? STATION_NAMES[0] : sInstance.currentTitle(); }
    public static String errorDetail() { return sInstance == null ? "" : sInstance.lastError; }

    public static String textForState(int state, int stationIdx)
    {
        switch (state) {
        case ST_CONNECTING: return "Подключаюсь…";
        // The title is appended after a dot only when it is non-empty; idle and unknown codes show
        // just the title.
        case ST_PLAYING:    return "В эфире" + (titleNow().isEmpty() ? "" : " · " + titleNow());
        case ST_PAUSED:     return "Пауза";
        case ST_RETRY:      return "Связь прервалась — переподключаюсь…";
        case ST_NONET:      return "Нет интернета";
        case ST_ERROR:      return "Не удалось подключиться — нажмите «Слушать»";
        case ST_IDLE:
        default:            return titleNow();
        }
    }

    private String currentUrl()
    {
        return customUrl != null ? customUrl : STATION_OPTIONS[stationIndex][optionIndex][1];
    }

    private String currentTitle()
    {
        // A custom URL with a missing or empty title is labelled "Архив".
        if (customUrl != null)
            return (customTitle != null && !customTitle.isEmpty()) ? customTitle : "Архив";
        return STATION_NAMES[stationIndex];
    }

    private int optionCount() { return STATION_OPTIONS[stationIndex].length; }

    /**
     * Caps text at 70 characters plus an ellipsis, so a 100-character title becomes 71 characters;
     * null gives an empty string.
     */
    private static String shortTitle(String s)
    {
        if (s == null) return "";
        if (s.length() > 70) return s.substring(0, 70) + "…";
        return s;
    }

    // ---------------- Жизненный цикл сервиса ----------------

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onCreate()
    {
        super.onCreate();
        sInstance = this;
        // The channel must exist before startForegroundCompat builds a notification on it.
        createChannel();
        cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null) {
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dormelin:efir");
            // Not reference-counted, so one release frees the lock no matter how many acquires
            // came before it.
            wakeLock.setReferenceCounted(false);
        }
        registerNetCallback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Entering the foreground comes before any command handling; after the first success this
        // call returns at once.
        startForegroundCompat();

        // -1 marks an absent extra; the hasExtra checks keep a missing extra apart from a supplied
        // value.
        int requestedIndex = -1;
        if (intent != null && intent.hasExtra(EXTRA_INDEX))
            requestedIndex = intent.getIntExtra(EXTRA_INDEX, -1);
        int requestedOption = -1;
        if (intent != null && intent.hasExtra(EXTRA_OPTION))
            requestedOption = intent.getIntExtra(EXTRA_OPTION, -1);
        String action = intent == null ? null : intent.getAction();

        // A non-empty URL overrides every other extra and restarts playback; a missing or empty
        // URL falls through to the checks below.
        if (ACTION_PLAY_URL.equals(action)) {
            String url = intent.getStringExtra(EXTRA_URL);
            if (url != null && !url.isEmpty()) {
                customUrl = url;
                customTitle = intent.getStringExtra(EXTRA_TITLE);
                retries = 0; noAudioChecks = 0; switchedToBackup = false; lastError = ""; elapsedSec = 0;
                restartStream();
                return START_STICKY;
            }
        }
        if (requestedIndex >= 0 && requestedIndex < STATION_OPTIONS.length) {
            // changed is also true when leaving a custom URL for the same index, so the stream
            // restarts and the timer resets.
            boolean changed = requestedIndex != stationIndex || customUrl != null;
            stationIndex = requestedIndex;
            customUrl = null; customTitle = null; optionIndex = 0;
            retries = 0; noAudioChecks = 0; switchedToBackup = false; lastError = "";
            if (changed) elapsedSec = 0;
            // If playback is not wanted, the new selection is only stored and control falls
            // through to the action handling below.
            if (wantPlay) {
                if (!changed && state == ST_PLAYING) notifyState();
                else restartStream();
                return START_STICKY;
            }
        }
        // This runs after the station block, which reset optionIndex to 0. With wantPlay false, an
        // intent carrying index 0 and option 1 ends with option 1 of station 0 selected.
        if (requestedOption >= 0 && requestedOption < optionCount()) {
            boolean changed = requestedOption != optionIndex;
            optionIndex = requestedOption;
            retries = 0; noAudioChecks = 0; switchedToBackup = false; lastError = "";
            if (changed) elapsedSec = 0;
            if (wantPlay) {
                if (!changed && state == ST_PLAYING) notifyState();
                else restartStream();
                return START_STICKY;
            }
        }
        // START_NOT_STICKY keeps the system from recreating the service after an explicit stop.
        if (ACTION_STOP.equals(action)) { shutdown(); return START_NOT_STICKY; }
        if (ACTION_PAUSE.equals(action)) { pause(); return START_STICKY; }
        if (ACTION_TOGGLE.equals(action)) {
            // Connecting and retrying count as active, so a toggle also cancels a pending
            // reconnect.
            if (state == ST_PLAYING || state == ST_CONNECTING || state == ST_RETRY) pause();
            else play();
            return START_STICKY;
        }
        // Any other intent, including ACTION_PLAY and the null intent of a sticky restart, starts
        // playback only when it isn't already wanted, so a second PLAY while connecting does
        // nothing.
        if (!wantPlay) play();
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Clearing the handler first keeps a queued retry, tick or watchdog pass from running
        // after the player and wake lock are released.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseWakeLock();
        if (netCb != null && cm != null) {
            try { cm.unregisterNetworkCallback(netCb); } catch (Exception ignored) {}
            netCb = null;
        }
        sInstance = null;
        super.onDestroy();
    }

    // ---------------- Воспроизведение ----------------

    private void play()
    {
        // With no URL to play, the service goes idle and stops wanting playback.
        if (currentUrl() == null || currentUrl().isEmpty()) {
            wantPlay = false; state = ST_IDLE; notifyState(); return;
        }
        if (!hasInternet()) {
            // wantPlay stays true so the network callback's onAvailable can resume once the
            // connection returns.
            state = ST_NONET; wantPlay = true; notifyState(); updateNotification(); return;
        }
        wantPlay = true;
        // Each attempt builds a fresh player, and releasePlayer also cancels the ticker and
        // watchdog left by the previous attempt.
        releasePlayer();
        state = ST_CONNECTING;
        connectingSince = System.currentTimeMillis();
        noAudioChecks = 0;
        notifyState(); updateNotification();
        acquireWakeLock();

        try {
            // Connect and read timeouts are 15 s and 20 s; cross-protocol redirects let an http
            // URL lead to https and the reverse.
            DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                    .setUserAgent(UA)
                    .setConnectTimeoutMs(15000)
                    .setReadTimeoutMs(20000)
                    .setAllowCrossProtocolRedirects(true);
            ProgressiveMediaSource.Factory media = new ProgressiveMediaSource.Factory(http)
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy(3));

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();

            LoadControl loadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(20000, 60000, 1500, 3000)
                    .build();

            player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(media)
                    .setAudioAttributes(attrs, true)
                    .setHandleAudioBecomingNoisy(true)
                    .setLoadControl(loadControl)
                    .build();

            player.addListener(playerListener);
            player.setMediaSource(media.createMediaSource(MediaItem.fromUri(currentUrl())));
            player.setVolume(1.0f);
            player.setPlayWhenReady(true);
            player.prepare();
            handler.removeCallbacks(watchdog);
            // The watchdog's first pass comes 5 s after prepare, and it then reposts itself every
            // 5 s.
            handler.postDelayed(watchdog, 5000);
        } catch (Exception e) {
            // A failure while building the player takes the same retry path as a playback error,
            // with the exception class name as the reason.
            onStreamProblem(e.getClass().getSimpleName());
        }
    }

    /**
     * Used when the source changes: it drops the current stream and timers, then connects to
     * whatever currentUrl now returns.
     */
    private void restartStream()
    {
        releasePlayer();
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(watchdog);
        play();
    }

    /**
     * The player is released rather than paused, so resuming reconnects from scratch; the service
     * stays in the foreground with a Слушать button.
     */
    private void pause()
    {
        wantPlay = false;
        releasePlayer();
        releaseWakeLock();
        state = ST_PAUSED;
        notifyState(); updateNotification();
    }

    @SuppressWarnings("deprecation")
    private void shutdown()
    {
        wantPlay = false;
        // Removes every pending callback, including retry lambdas that the targeted
        // removeCallbacks calls elsewhere cannot name.
        handler.removeCallbacksAndMessages(null);
        releasePlayer();
        releaseWakeLock();
        state = ST_IDLE;
        notifyState();
        // The notification is removed as the service leaves the foreground, then stopSelf ends the
        // service.
        if (Build.VERSION.SDK_INT >= 24) stopForeground(STOP_FOREGROUND_REMOVE);
        else stopForeground(true);
        foregroundStarted = false;
        stopSelf();
    }

    /**
     * All failure sources come here: the player listener, watchdog and build exceptions. The
     * reason text is kept for errorDetail.
     */
    private void onStreamProblem(String reason)
    {
        lastError = reason == null ? "" : reason;
        releasePlayer();
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(watchdog);
        // If playback is no longer wanted, this stops quietly and leaves the state that pause or
        // stop set.
        if (!wantPlay) return;
        // Offline failures don't count toward retries; the network callback restarts playback when
        // a connection returns.
        if (!hasInternet()) {
            state = ST_NONET;
            notifyState(); updateNotification();
            return;
        }
        retries++;
        // После 3 неудачных попыток — попробуем запасной поток.
        if (retries == 3 && !switchedToBackup && customUrl == null && optionCount() > 1) {
            switchedToBackup = true;
            optionIndex = (optionIndex + 1) % optionCount();
            elapsedSec = 0;
        }
        if (retries > MAX_RETRIES) {
            wantPlay = false;
            state = ST_ERROR;
            releaseWakeLock();
            notifyState(); updateNotification();
            return;
        }
        state = ST_RETRY;
        notifyState(); updateNotification();
        // The retry lambda checks wantPlay again because pause or stop may happen during the
        // 3-second delay.
        handler.postDelayed(() -> { if (wantPlay) play(); }, RETRY_DELAY_MS);
    }

    private void releasePlayer()
    {
        handler.removeCallbacks(ticker);
        handler.removeCallbacks(watchdog);
        if (player != null) {
            // The listener is removed before stop, so the stopping player no longer reports back
            // into this service; any exception is swallowed and the reference is dropped anyway.
            try { player.removeListener(playerListener); player.stop(); player.release(); }
            catch (Exception ignored) {}
            player = null;
        }
    }

    /**
     * Adds one second per tick only while PLAYING and wanted, and stops rescheduling itself
     * otherwise; the READY handler starts it again.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (state == ST_PLAYING && wantPlay) {
                elapsedSec++;
                notifyState();
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final Runnable watchdog = new Runnable() {
        @Override public void run() {
            if (!wantPlay) return;
            long now = System.currentTimeMillis();
            // A connection still unresolved after 30 s is treated as a failure.
            if (state == ST_CONNECTING && connectingSince > 0
                    && now - connectingSince > 30000) {
                onStreamProblem("сервер не отвечает (30 с)");
                return;
            }
            if (state == ST_PLAYING && player != null) {
                // Playing with no audio format on two consecutive passes, about 10 s, counts as a
                // failure; one pass with a format clears the count.
                if (player.getAudioFormat() == null) {
                    noAudioChecks++;
                    if (noAudioChecks >= 2) {
                        onStreamProblem("звуковая дорожка не открылась");
                        return;
                    }
                } else {
                    noAudioChecks = 0;
                }
            }
            handler.postDelayed(this, 5000);
        }
    };

    private final Player.Listener playerListener = new Player.Listener()
    {
        @Override public void onPlaybackStateChanged(int s) {
            if (s == Player.STATE_BUFFERING) {
                // Only the first move into buffering records the start time, so repeated buffering
                // events don't restart the 30-second limit.
                if (state != ST_CONNECTING) {
                    state = ST_CONNECTING;
                    connectingSince = System.currentTimeMillis();
                    notifyState(); updateNotification();
                }
            } else if (s == Player.STATE_READY) {
                // Reaching READY proves the source works, so the failure counters, the option
                // switch and the error text are reset before the ticker starts.
                connectingSince = 0;
                readySince = System.currentTimeMillis();
                retries = 0;
                switchedToBackup = false;
                lastError = "";
                state = ST_PLAYING;
                notifyState(); updateNotification();
                handler.removeCallbacks(ticker);
                handler.postDelayed(ticker, 1000);
            } else if (s == Player.STATE_ENDED) {
                // An ended stream goes through the retry path so that playback reconnects.
                onStreamProblem("поток завершился на стороне сервера");
            }
        }

        @Override public void onPlayerError(PlaybackException error) {
            onStreamProblem(describe(error));
        }
    };

    /**
     * Groups ExoPlayer error codes into a few Russian messages and appends the code name when
     * present; a connection timeout gives "нет связи с сервером
     * (ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT)".
     */
    private String describe(PlaybackException e)
    {
        String base;
        switch (e.errorCode) {
        case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS: base = "сервер вернул ошибку"; break;
        case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
        case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT: base = "нет связи с сервером"; break;
        case PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED:
        case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
        case PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED: base = "формат потока не распознан"; break;
        case PlaybackException.ERROR_CODE_DECODER_INIT_FAILED:
        case PlaybackException.ERROR_CODE_DECODING_FAILED: base = "сбой декодера звука"; break;
        case PlaybackException.ERROR_CODE_IO_UNSPECIFIED: base = "сбой сети"; break;
        default: base = "сбой воспроизведения"; break;
        }
        String name = e.getErrorCodeName();
        if (name != null) base += " (" + name + ")";
        return base;
    }

    // ---------------- Сеть и состояние ----------------

    private boolean hasInternet()
    {
        // Without a ConnectivityManager the device is assumed online so that playback is still
        // tried. API 23+ checks the active network's internet capability, and older versions use
        // NetworkInfo.
        if (cm == null) return true;
        if (Build.VERSION.SDK_INT >= 23) {
            Network active = cm.getActiveNetwork();
            if (active == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(active);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnected();
    }

    private void registerNetCallback()
    {
        // The default-network callback is registered only on API 24+; older devices rely on the
        // retry loop alone.
        if (cm == null || Build.VERSION.SDK_INT < 24) return;
        netCb = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                // Posted to the main-looper handler so it changes state on the same thread as the
                // timers.
                handler.post(() -> {
                    // A wanted stream waiting on the network reconnects at once with fresh
                    // counters; otherwise the listener just gets the current state again.
                    if (wantPlay && (state == ST_NONET || state == ST_RETRY || state == ST_ERROR)) {
                        retries = 0; noAudioChecks = 0;
                        state = ST_RETRY;
                        notifyState();
                        play();
                    } else {
                        notifyState();
                    }
                });
            }
            @Override public void onLost(Network network) {
                handler.post(() -> {
                    // The default network may already have been replaced, so the stream is dropped
                    // only when no network with internet is left. Paused or idle playback keeps its
                    // state.
                    if (wantPlay && !hasInternet()) {
                        releasePlayer();
                        state = ST_NONET;
                        notifyState(); updateNotification();
                    }
                });
            }
        };
        try { cm.registerDefaultNetworkCallback(netCb); } catch (Exception ignored) {}
    }

    // ---------------- WakeLock ----------------

    @SuppressWarnings("deprecation")
    private void acquireWakeLock()
    {
        if (wakeLock == null || wakeLock.isHeld()) return;
        // The 6-hour timeout of 21,600,000 ms bounds how long the lock can stay held without a
        // release.
        try { wakeLock.acquire(6 * 60 * 60 * 1000L); } catch (Exception ignored) {}
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null && wakeLock.isHeld()) {
            try { wakeLock.release(); } catch (Exception ignored) {}
        }
    }

    // ---------------- Уведомление ----------------

    private void createChannel()
    {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        // The channel is created only when missing; low importance keeps updates silent.
        if (nm.getNotificationChannel(CH_ID) == null) {
            NotificationChannel ch = new NotificationChannel(
                    CH_ID, "Радиоэфир", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("Управление воспроизведением станции");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
    }

    private Notification buildNotification()
    {
        // Decides whether the first button sends PAUSE or PLAY and whether the notification is
        // ongoing.
        boolean playing = state == ST_PLAYING || state == ST_CONNECTING || state == ST_RETRY;
        Intent open = new Intent(this, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_UPDATE_CURRENT replaces the stored intent, so the button's action follows the
        // state. Request codes 0, 1 and 2 keep the three PendingIntents separate.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent openPi = PendingIntent.getActivity(this, 0, open, flags);
        PendingIntent pausePi = PendingIntent.getService(this, 1,
                new Intent(this, RadioService.class).setAction(playing ? ACTION_PAUSE : ACTION_PLAY), flags);
        PendingIntent stopPi = PendingIntent.getService(this, 2,
                new Intent(this, RadioService.class).setAction(ACTION_STOP), flags);

        return new NotificationCompat.Builder(this, CH_ID)
                .setSmallIcon(R.drawable.ic_stat_radio)
                .setContentTitle(shortTitle(currentTitle()))
                .setContentText(textForState(state, stationIndex))
                .setContentIntent(openPi)
                .setOngoing(playing)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, playing ? "Пауза" : "Слушать", pausePi)
                .addAction(0, "Стоп", stopPi)
                .build();
    }

    private void startForegroundCompat()
    {
        // On failure the exception class name goes to lastError and the flag stays false, so
        // updateNotification does nothing and the next command tries again.
        if (foregroundStarted) return;
        try {
            Notification n = buildNotification();
            if (Build.VERSION.SDK_INT >= 29)
                startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else
                startForeground(NOTIF_ID, n);
            foregroundStarted = true;
        } catch (Throwable t) {
            foregroundStarted = false;
            lastError = t.getClass().getSimpleName();
        }
    }

    private void updateNotification()
    {
        if (!foregroundStarted) return;
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Posting under the same NOTIF_ID replaces the foreground notification in place.
        if (nm != null) nm.notify(NOTIF_ID, buildNotification());
    }

    private void notifyState()
    {
        // The local copy means a setListener call between the null check and the call cannot swap
        // the listener mid-call.
        final Listener l = sListener;
        if (l != null) l.onRadioState(state, stationIndex, elapsedSec);
    }

    /**
     * Only one listener is kept; each call replaces the previous one, and null detaches it.
     */
    public static void setListener(Listener l) { sListener = l; }
}
