/*
 * Plays videos on request from the app: each REQUEST_PLAY_VIDEO payload replaces the static
 * MediaPlayer, sets its stop limit and mute from the JSON, and launches VideoActivity, which
 * supplies the data source and prepares and starts the player. Once the player is prepared, a
 * single-thread scheduler posts a check every 200 ms to a Handler, which ends the video when the
 * elapsed whole seconds reach the stop limit. mediaPlayer and the scheduled task are static so
 * VideoActivity and the static skip and stop methods can reach the current playback.
 */
package org.libsdl.app.Video;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.CommunicationResponder;
import org.libsdl.app.SlateMathV2Activity;

import solrolix.VideoManagerEnums;

public class VideoManager extends CommunicationResponder {

    public static MediaPlayer mediaPlayer;
    private static ScheduledFuture<?> mTimeUpdateScheduledFuture;
    /**
     * One thread that only posts ticks; the checks themselves run on the Handler's thread.
     */
    private ScheduledExecutorService myScheduledExecutorService;

    public VideoManager() {
        myScheduledExecutorService = Executors.newScheduledThreadPool(1);
    }

    @Override
    public boolean handleMessageFromApp(int messageId, String payload) {
        if (messageId == VideoManagerEnums.REQUEST_PLAY_VIDEO.ordinal()) {
            return playVideo(payload);
        }
        // Other message ids are ignored and reported as handled.
        return true;
    }

    public static void skipVideo() {
        // The skip notice reaches the app before the player is stopped and the timer cancelled.
        SlateMathV2Activity.nativeSendMessageToApp("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_SKIP_CLICKED.ordinal(), String.valueOf(1000));
        stopVideo();
    }

    public static void stopVideo() {
        try {
            mediaPlayer.stop();
            // Cancelling ends the 200 ms polling; passing true also interrupts a tick that is
            // already running.
            mTimeUpdateScheduledFuture.cancel(true);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Returns true whether or not the payload parses; on a JSONException the new player stays
     * unconfigured and no video screen opens.
     */
    private boolean playVideo(String payload) {
        // The player is created before parsing, so it is replaced even when the payload turns out
        // to be invalid. The one it replaces is released.
        if (mediaPlayer != null)
            mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            JSONObject json = new JSONObject(payload);
            String videoPath = json.getString("video");
            // "stopAfter" is optional, and -1 means no time limit. "bounds" is required, but its
            // width and height default to VideoActivity's 1024 and 768.
            float stopAfterSeconds = (float) json.optDouble("stopAfter", -1);
            JSONObject boundsJson = json.getJSONObject("bounds");
            int width = boundsJson.optInt("width", 1024);
            int height = boundsJson.optInt("height", 768);
            // isSkippable and isMute are required; if either is missing the parse throws and the
            // screen is not opened.
            boolean isSkippable = json.getBoolean("isSkippable");
            boolean isMute = json.getBoolean("isMute");
            // The prepared listener and the volume are set here, before VideoActivity prepares the
            // player, so the listener is in place when preparation finishes.
            setTimeUpdateListener(mediaPlayer, stopAfterSeconds);
            if (isMute) {
                mediaPlayer.setVolume(0, 0);
            }
            playVideo(videoPath, width, height, isSkippable);
            return true;
        } catch (JSONException e) {
            return true;
        }
    }

    private void playVideo(String videoPath, int videoWidth, int videoHeight, boolean isSkippable) {
        Activity activity = SlateMathV2Activity.getActivity();
        // FLAG_ACTIVITY_NO_ANIMATION opens the screen without a transition; the extras carry what
        // VideoActivity reads in resolveVideoParams and setupSkipButton.
        Intent intent = new Intent(activity, VideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra("video", videoPath);
        intent.putExtra("width", videoWidth);
        intent.putExtra("height", videoHeight);
        intent.putExtra("isSkippable", isSkippable);

        activity.startActivity(intent);
    }

    private void setTimeUpdateListener(MediaPlayer player, final float stopAfter) {
        if (player == null) {
            return;
        }

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A Handler created here is bound to the looper of the thread running onPrepared,
                // so every check runs there rather than on the scheduler thread.
                final Handler monitorHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        try {
                            if (mediaPlayer.isPlaying()) {
                                // Integer division truncates to whole seconds: at 3750 ms the
                                // elapsed time is 3.0, which stops a video whose stopAfter is 2.5
                                // but not one whose stopAfter is 4.
                                float timeElapsedSeconds = mediaPlayer.getCurrentPosition() / 1000;
                                Activity activity = VideoActivity.getActivity();

                                // A stopAfter of -1 turns the limit off, and the polling then goes
                                // on until stopVideo cancels it.
                                if (stopAfter != -1 && timeElapsedSeconds >= stopAfter) {
                                    if (activity != null) {
                                        // The screen is finished, the app gets the elapsed seconds
                                        // and then the player stops; with no VideoActivity
                                        // instance only the polling is cancelled.
                                        activity.finish();
                                        activity.overridePendingTransition(0, 0);
                                        sendMessageToApp(VideoManagerEnums.RESPONSE_VIDEO_TIME_UPDATE.ordinal(), String.valueOf(timeElapsedSeconds));
                                        mediaPlayer.stop();
                                    }
                                    mTimeUpdateScheduledFuture.cancel(true);
                                }
                            }
                        } catch (IllegalStateException e) {
                        }
                    }
                };
                // The first check runs at once, then each one 200 ms after the previous tick ends.
                mTimeUpdateScheduledFuture = myScheduledExecutorService.scheduleWithFixedDelay(new Runnable() {
                            @Override
                            public void run() {
                                monitorHandler.sendMessage(monitorHandler.obtainMessage());
                            }
                        },
                        0,
                        200,
                        TimeUnit.MILLISECONDS);
            }
        });
    }
}
