// Stand-in for the EaseMob 2.x chat SDK (com.easemob), which no package registry serves.
// Only the members the app calls; see stubs/sdk/com/easemob/chat/EMChatManager.java.
package com.easemob.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Hold-to-talk recorder writing AMR files under PathUtil's voice folder. While recording it posts
 * the microphone level to the handler every 100 ms as msg.what, from 0 to 13.
 */
public class VoiceRecorder {
    /** stopRecoding result when no sound was written, e.g. without the record permission. */
    public static final int FILE_INVALID = -1011;
    private static final int MAX_LEVEL = 13;

    private final Handler handler;
    private MediaRecorder recorder;
    private boolean recording;
    private long startTime;
    private File file;
    private String fileName;

    public VoiceRecorder(Handler handler) {
        this.handler = handler;
    }

    /**
     * Starts recording to a new file named after toChatUsername; returns its path.
     * appKey is not used.
     */
    public String startRecording(String appKey, String toChatUsername, Context context) {
        discardRecording();
        fileName = buildFileName(toChatUsername);
        file = new File(PathUtil.getInstance().getVoicePath(), fileName);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(8000);
        recorder.setAudioEncodingBitRate(64);
        recorder.setOutputFile(file.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (IOException e) {
            recorder.release();
            recorder = null;
            throw new IllegalStateException("recorder prepare failed", e);
        }
        recorder.start();
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        new Thread() {
            @Override
            public void run() {
                while (recording) {
                    MediaRecorder current = recorder;
                    if (current == null) {
                        break;
                    }
                    int level;
                    try {
                        level = current.getMaxAmplitude() * MAX_LEVEL / 0x7FFF;
                    } catch (RuntimeException e) {
                        break;
                    }
                    handler.sendEmptyMessage(Math.max(0, Math.min(MAX_LEVEL, level)));
                    SystemClock.sleep(100);
                }
            }
        }.start();
        return file.getAbsolutePath();
    }

    /**
     * Stops recording and deletes the file.
     */
    public void discardRecording() {
        release();
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * Stops recording; returns the length in whole seconds (0 when shorter than a second, the
     * file being deleted), or FILE_INVALID when no sound was written.
     */
    public int stopRecoding() {
        if (recorder == null) {
            return 0;
        }
        release();
        if (file == null || !file.exists() || file.length() == 0) {
            return FILE_INVALID;
        }
        int seconds = (int) ((SystemClock.elapsedRealtime() - startTime) / 1000);
        if (seconds < 1) {
            file.delete();
        }
        return seconds;
    }

    private void release() {
        recording = false;
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // stop right after start throws; the file then holds no sound
            }
            recorder.release();
            recorder = null;
        }
    }

    public String getVoiceFilePath() {
        return file == null ? null : file.getAbsolutePath();
    }

    /**
     * The name of the file being (or last) recorded; before any recording, a new name for uid.
     */
    public String getVoiceFileName(String uid) {
        return fileName != null ? fileName : buildFileName(uid);
    }

    /**
     * e.g. "9527" + "20261214150000" + ".amr".
     */
    private static String buildFileName(String uid) {
        return uid + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()) + ".amr";
    }
}
