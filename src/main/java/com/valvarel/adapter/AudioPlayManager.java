/*
 * Plays the local file of one voice message when its row is tapped. Every instance shares the
 * static isPlaying and currentPlayer, so a tap first stops whichever instance is playing. play
 * then builds a MediaPlayer and registers itself as current. stop is reached by a repeat tap, a
 * tap on another message or playback completion; it releases the player, clears the shared state
 * and refreshes the adapter.
 */
package com.valvarel.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.VoiceMessageBody;
import com.valvarel.ui.message.GroupChatFragment;
import com.valvarel.util.base.EasyLog;

import java.io.File;

/**
 * 语音消息的点击播放:同一时间只放一条,点正在播放的那条则停止。播放中语音图标为 selected。
 */
public class AudioPlayManager implements View.OnClickListener {
    public static boolean isPlaying = false;
    public static AudioPlayManager currentPlayer;

    private EMMessage message;
    private ImageView voiceImg;
    private ChatMessageAdapter2 adapter;
    private GroupChatFragment chatFragment;
    private MediaPlayer mediaPlayer;

    public AudioPlayManager(EMMessage message, ImageView voiceImg, ChatMessageAdapter2 adapter,
                            GroupChatFragment chatFragment) {
        this.message = message;
        this.voiceImg = voiceImg;
        this.adapter = adapter;
        this.chatFragment = chatFragment;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying && currentPlayer != null) {
            // The messages are compared by id, not by instance, so a different listener for the
            // same message still counts as a repeat tap. The result is read before stop clears
            // currentPlayer.
            boolean same = currentPlayer.message.getMsgId().equals(message.getMsgId());
            currentPlayer.stop();
            if (same) {
                return;
            }
        }
        play();
    }

    private void play() {
        String path = ((VoiceMessageBody) message.getBody()).getLocalUrl();
        // Without a local path or an existing file nothing plays, and the shared state stays as
        // the earlier stop left it.
        if (path == null || !new File(path).exists()) {
            return;
        }
        // Uses the view's context when the fragment is detached and getActivity returns null.
        Context context = chatFragment.getActivity() != null ? chatFragment.getActivity() : voiceImg.getContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(true);
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            mediaPlayer.setDataSource(path);
            // prepare loads the file synchronously. If it fails, the player is released and
            // nothing is marked as playing.
            mediaPlayer.prepare();
        } catch (Exception e) {
            EasyLog.logError("语音播放失败");
            mediaPlayer.release();
            mediaPlayer = null;
            return;
        }
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
            }
        });
        isPlaying = true;
        currentPlayer = this;
        mediaPlayer.start();
        voiceImg.setSelected(true);
    }

    /**
     * 停止播放并放开播放器;列表刷新一次,让图标回到未播放状态
     */
    public void stop() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                // 还没开始播放
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        voiceImg.setSelected(false);
        isPlaying = false;
        currentPlayer = null;
        adapter.notifyDataSetChanged();
    }
}
