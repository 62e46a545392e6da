/*
 * Full-screen video screen launched by VideoManager: it plays an asset file through the static
 * VideoManager.mediaPlayer, which VideoManager has already created and configured. onCreate reads
 * the intent extras, sizes the SurfaceView to the video's aspect ratio inside the screen, sets the
 * player's data source and sets up the skip button or the end-of-video handler. Playback starts
 * only once the surface exists, in surfaceCreated. The instance is kept in a static field so
 * VideoManager's timer can finish it when the stop limit is reached.
 */
package org.libsdl.app.Video;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

import org.libsdl.app.R;
import org.libsdl.app.SlateMathV2Activity;

import solrolix.VideoManagerEnums;

public class VideoActivity extends Activity implements SurfaceHolder.Callback {

    private boolean isPaused;
    private String mVideoPath;
    private int mWidth;
    private int mHeight;
    private SurfaceView mVideoView;
    /**
     * Set by the constructor and never cleared, so it refers to the most recently created
     * instance.
     */
    private static Activity activity;

    public VideoActivity() {
        activity = this;
    }

    public static Activity getActivity() {
        return activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order matters: resolveVideoParams fills the path and size that setupVideoSurface and
        // setupPlayer read, and the data source must be set before the surface callback prepares
        // the player.
        setContentView(R.layout.video_activity);
        resolveVideoParams();
        setupVideoSurface();
        setupPlayer();
        setupSkipButton();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-applied on every resume so that returning to the screen hides the status and
        // navigation bars again; sticky immersive mode lets a swipe show them only briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            // The flag is set before pausing so that the next surfaceCreated resumes with start()
            // instead of preparing again; an IllegalStateException from a player that cannot pause
            // is only printed.
            isPaused = true;
            VideoManager.mediaPlayer.pause();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Attaches the display and starts or resumes playback each time a surface is created.
        VideoManager.mediaPlayer.setDisplay(surfaceHolder);
        play();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Detaches the player from the surface that is going away.
        VideoManager.mediaPlayer.setDisplay(null);
    }

    /**
     * On the first call isPaused is false, so the player is prepared synchronously before start;
     * after onPause it is true and start resumes from the paused position. Preparing triggers
     * VideoManager's onPrepared listener, which starts the stop-limit timer.
     */
    void play() {
        try {
            if (!isPaused) {
                VideoManager.mediaPlayer.prepare();
                isPaused = false;
            }
            VideoManager.mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void resolveVideoParams() {

        Intent intent = this.getIntent();
        mVideoPath = intent.getStringExtra("video");
        // Used only when the extras are absent. VideoManager always sends width and height, with
        // these same values for missing bounds.
        mWidth = intent.getIntExtra("width", 1024);
        mHeight = intent.getIntExtra("height", 768);
    }

    private void setupVideoSurface() {
        getWindow().setFormat(PixelFormat.UNKNOWN);
        mVideoView = (SurfaceView) findViewById(R.id.video_view);
        ViewGroup.LayoutParams layoutParams = mVideoView.getLayoutParams();

        DisplayMetrics metrics = new DisplayMetrics();
        // Screen size is read from SlateMathV2Activity's window manager, not from this activity's.
        Display display = SlateMathV2Activity.getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Fits the video inside the screen while keeping its ratio: for a 1920x1080 screen (1.78)
        // and a 1024x768 video (1.33) the else branch gives 1440x1080, leaving bars at the sides;
        // a video wider than the screen fills the width instead.
        float screenRatio = (float) screenWidth / screenHeight;
        float videoRatio = (float) mWidth / mHeight;

        if (videoRatio > screenRatio) {
            layoutParams.width = screenWidth;
            layoutParams.height = (int) ((float) screenWidth / videoRatio);
        } else {
            layoutParams.width = (int) (videoRatio * (float) screenHeight);
            layoutParams.height = screenHeight;
        }

        mVideoView.setLayoutParams(layoutParams);
        mVideoView.getHolder().addCallback(this);
    }

    private void setupPlayer() {
        try {
            // mVideoPath names a file in the app's assets; if opening it throws an IOException the
            // player gets no source, and the later prepare and start errors are only printed.
            AssetFileDescriptor fileDescriptor = getResources().getAssets().openFd(mVideoPath);
            VideoManager.mediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // The descriptor is closed once the player has taken the source.
            fileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void setupSkipButton() {
        Intent intent = this.getIntent();
        // A missing extra means the video cannot be skipped.
        boolean isSkippable = intent.getBooleanExtra("isSkippable", false);

        if (isSkippable) {
            View button = findViewById(R.id.skip_button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passing 0, 0 suppresses the closing animation, matching the no-animation
                    // launch.
                    overridePendingTransition(0, 0);
                    // skipVideo reports the skip to the app and stops the player before this
                    // screen closes.
                    VideoManager.skipVideo();
                    finish();
                }
            });
        } else {
            // Without the skip button the video's end closes this screen, reported as the stop
            // notice with the elapsed whole seconds.
            VideoManager.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    overridePendingTransition(0, 0);
                    // Integer division gives whole seconds, so a position of 12750 ms is sent as
                    // "12.0".
                    SlateMathV2Activity.nativeSendMessageToApp("VideoManager", VideoManagerEnums.RESPONSE_VIDEO_TIME_UPDATE.ordinal(), String.valueOf((float) (mediaPlayer.getCurrentPosition() / 1000)));
                    VideoManager.stopVideo();
                    finish();
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The system back button is ignored; the video is left via the skip button, the stop
        // limit or its end
    }
}
