/*
 * Records the microphone in a foreground service as numbered .m4a files in one folder, starting a
 * new file each time segmentMs of unpaused time has passed. onStartCommand dispatches the actions.
 * startSegment opens a MediaRecorder and schedules cut on the main-thread handler; cut calls
 * closeSegment, which stops the recorder, reports the file to the static listener and lets
 * startSegment begin the next file. recordedMs and runningSince together track the segment's
 * unpaused time, so a resume schedules only what is left. A recorder failure reports an error and
 * ends the service.
 */
package ai.ben.butler;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.io.File;

/**
 * 会议录音的前台服务:把麦克风录进会话文件夹里一段段编号的 .m4a,每段录满 segmentMs 就收尾、报给
 * listener,再接着录下一段。动作:START(dir, segmentMs)、PAUSE、RESUME、STOP。
 */
public class MeetingRecorderService extends Service {
    /**
     * Called on the main thread from onStartCommand and the cut runnable, with the segment's
     * 1-based number, absolute path, unpaused length in ms and MIME type.
     */
    interface Listener {
        void onSegment(int seq, String path, long ms, String mimeType);

        void onError(String message);
    }

    /**
     * Prefix of the four actions; onStartCommand matches the full action against this plus START,
     * PAUSE, RESUME or STOP.
     */
    private static final String ACTION = "ai.ben.butler.meeting.";
    private static final String CHANNEL = "wb_meeting";
    private static final int NOTIFICATION = 4103;
    private static final String MIME_TYPE = "audio/mp4";

    /**
     * Static, so it can be set before the service exists; each use copies it to a local so the
     * null check and the call see the same listener.
     */
    private static volatile Listener listener;
    /**
     * Non-null exactly while a segment records or is paused; closeSegment and onDestroy clear it
     * before releasing, and onStartCommand reads null as no recording.
     */
    private static volatile MediaRecorder recorder;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * If the close fails, fail has already ended the service, so no new segment begins.
     */
    private final Runnable cut = () -> {
        if (closeSegment()) startSegment();
    };
    private File dir;
    private long segmentMs;
    /**
     * Reset to 0 on START and incremented before each file is named, so files run 1.m4a, 2.m4a and
     * on.
     */
    private int seq;
    private File file;
    // The segment's recorded time before its last pause, and when it last started or resumed, by
    // the app's own clock: paused time is in neither.
    private long recordedMs;
    private long runningSince;
    private boolean paused;

    static void setListener(Listener next) {
        listener = next;
    }

    /** The running recording's input level (the peak amplitude since the last ask), 0 when none runs. */
    static int currentLevel() {
        // The recorder may be released between the null check and the call; the catch turns that
        // into 0.
        MediaRecorder current = recorder;
        try {
            return current == null ? 0 : current.getMaxAmplitude();
        } catch (IllegalStateException released) {
            return 0;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null action becomes "null", which matches no action.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        if (action.equals(ACTION + "START")) {
            // A START during a recording first closes and reports the running segment; if that
            // close fails, the service is already ending and nothing new starts.
            if (recorder != null && !closeSegment()) return START_NOT_STICKY;
            dir = new File(intent.getStringExtra("dir"));
            // 600000 ms, ten minutes, when the extra is absent.
            segmentMs = intent.getLongExtra("segmentMs", 10 * 60 * 1000L);
            seq = 0;
            dir.mkdirs();
            startForeground();
            startSegment();
        } else if (recorder == null) {
            // Pause, resume and stop are sent whether or not a recording runs.
            stopSelf();
        } else if (action.equals(ACTION + "PAUSE") && !paused) {
            // Paused time must not count, so the pending cut goes; RESUME schedules only the
            // remainder.
            handler.removeCallbacks(cut);
            recorder.pause();
            // Runs while paused is still false so the running stretch is added: 400 ms in,
            // recordedMs becomes 400.
            recordedMs = recordedMs();
            paused = true;
        } else if (action.equals(ACTION + "RESUME") && paused) {
            recorder.resume();
            paused = false;
            runningSince = SystemClock.elapsedRealtime();
            // With segmentMs 1000 and 400 recorded, the cut fires 600 ms after the resume.
            handler.postDelayed(cut, segmentMs - recordedMs);
        } else if (action.equals(ACTION + "STOP") && closeSegment()) {
            end();
        }
        return START_NOT_STICKY;
    }

    private void startForeground() {
        // Notification channels exist only from Android 8.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "会议录音", NotificationManager.IMPORTANCE_LOW)
            );
        }
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("事务官正在录会议")
            .setOngoing(true)
            .build();
        // The overload that takes a service type exists from Android 10.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
        } else {
            startForeground(NOTIFICATION, notification);
        }
    }

    @SuppressWarnings("deprecation")
    private void startSegment() {
        seq++;
        file = new File(dir, seq + ".m4a");
        // The Context constructor exists from Android 12; older versions use the deprecated one,
        // hence the suppression.
        MediaRecorder next = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? new MediaRecorder(this)
            : new MediaRecorder();
        try {
            // MediaRecorder needs this order: source, format, encoder and file, then prepare and
            // start.
            next.setAudioSource(MediaRecorder.AudioSource.MIC);
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            next.setOutputFile(file.getAbsolutePath());
            next.prepare();
            next.start();
        } catch (Exception error) {
            next.release();
            fail(error);
            return;
        }
        // Published only once recording has started.
        recorder = next;
        recordedMs = 0;
        paused = false;
        runningSince = SystemClock.elapsedRealtime();
        handler.postDelayed(cut, segmentMs);
    }

    private long recordedMs() {
        // Example: 400 ms stored and resumed at 10000, at 10300 this gives 700.
        return paused ? recordedMs : recordedMs + SystemClock.elapsedRealtime() - runningSince;
    }

    /** Closes the running segment and reports it; false when the recorder failed and the service ends. */
    private boolean closeSegment() {
        handler.removeCallbacks(cut);
        // Measured before stop: stopping 300 ms into the second segment reports 300.
        long ms = recordedMs();
        MediaRecorder done = recorder;
        // Cleared before stop so onDestroy can't release this recorder a second time.
        recorder = null;
        try {
            done.stop();
        } catch (RuntimeException error) {
            fail(error);
            return false;
        } finally {
            done.release();
        }
        Listener current = listener;
        if (current != null) current.onSegment(seq, file.getAbsolutePath(), ms, MIME_TYPE);
        return true;
    }

    private void fail(Exception error) {
        Listener current = listener;
        if (current != null) {
            // Uses the exception's simple class name when it has no message.
            current.onError("录音失败:" + (error.getMessage() == null
                ? error.getClass().getSimpleName() : error.getMessage()));
        }
        end();
    }

    @SuppressWarnings("deprecation")
    private void end() {
        stopForeground(true);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // A recorder still set here is released without being stopped or reported.
        handler.removeCallbacks(cut);
        MediaRecorder left = recorder;
        recorder = null;
        if (left != null) left.release();
        super.onDestroy();
    }
}
