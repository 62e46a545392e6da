/*
 * Plays an app raw resource in a VideoView overlay and switches the activity's rendering surface
 * opposite to the video. The surface is hidden half a second after the video is shown, and shown
 * again when the video is hidden. Completion and an optional timed auto-hide are reported to the
 * manager through videoEvent. A polling thread shares the volatile keepPlaying flag with the UI
 * thread and with remove(), and clearing that flag ends the polling loop.
 */
package org.libsdl.app.Adapters;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import org.json.JSONException;
import org.json.JSONObject;
import org.libsdl.app.NativeOverlayManager;
import org.libsdl.app.SlateMathV2Activity;

import solrolix.NativeOverlayManagerEnums;

public class VideoAdapter extends SMBaseAdapter {
    protected ButtonAdapter mButtonAdapter;

    public VideoAdapter(final NativeOverlayManager manager, ViewGroup container, String tag, JSONObject ctrlDesc) throws JSONException {
        super(manager, container, tag, ctrlDesc, new VideoView(manager.getActivity()));

        final VideoView video = (VideoView)_ctrl;
        // getBoolean sits outside the try block, so a missing hideOnCompletion makes construction
        // throw; failures inside the try are only printed.
        final boolean hideOnCompletion = ctrlDesc.getBoolean("hideOnCompletion");
        String videoFile = ctrlDesc.optString("video");

        try {
            // The URI is built from the package name and the raw folder, so a "video" value of
            // intro resolves to the raw resource named intro.
            video.setVideoURI(Uri.parse("android.resource://" + manager.getActivity().getPackageName() + "/raw/" + videoFile));
            video.start();
            setVideoVisibility(true);


            // On completion the manager receives VIDEO_FINISHED_PLAYING; with hideOnCompletion
            // the view also hides and the surface returns.
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (hideOnCompletion)
                        setVideoVisibility(false);

                    mManager.videoEvent(NativeOverlayManagerEnums.VIDEO_FINISHED_PLAYING);
                }
            });

            // A missing value throws here and is caught below; the completion listener is already
            // set by then, but no auto-hide polling starts.
            final int autoHideVideoTimeMilliSeconds = ctrlDesc.getInt("autoHideVideoTimeMilliSeconds");
            if(autoHideVideoTimeMilliSeconds > 0)
            {
                keepPlaying = true;
                // The thread wakes every 100 ms and posts the position check to the UI thread,
                // where the VideoView is read. Once the position passes the limit, it stops the
                // loop, shows the surface and sends VIDEO_HIDDEN.
                Thread thread = new Thread(new Runnable(){
                    @Override
                    public void run() {
                        while (keepPlaying) {

                            try {

                                SlateMathV2Activity.mInstance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int pos = video.getCurrentPosition();

                                        if(pos > autoHideVideoTimeMilliSeconds)
                                        {
                                            keepPlaying = false;
                                            mManager.getActivity().setSurfaceVisibility(View.VISIBLE);
                                            mManager.videoEvent(NativeOverlayManagerEnums.VIDEO_HIDDEN);
                                        }
                                    }
                                });

                                Thread.sleep(100);
                            } catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                        }
                    }
                });

                thread.start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Volatile so that the polling thread sees writes made on the UI thread and by remove().
     */
    volatile boolean keepPlaying = false;

    public void setButtonAdapter(ButtonAdapter buttonAdapter)
    {
        // The button adapter is only stored here.
        mButtonAdapter = buttonAdapter;
    }

    void setVideoVisibility(final boolean visible)
    {
        VideoView video = (VideoView)_ctrl;
        // The view changes visibility at once. The surface switch happens on a background thread
        // that posts back to the UI thread, and a show waits 500 ms first while a hide does not
        // wait.
        video.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try
                {
                    // Delay hiding the surface while the video starts.
                    if(visible) Thread.sleep(500);

                    SlateMathV2Activity.mInstance.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mManager.getActivity().setSurfaceVisibility(visible ? View.INVISIBLE : View.VISIBLE);
                        }
                    });
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

        thread.start();
    }

    @Override
    public void setVisibility(boolean visible) {
        // The base visibility call is routed through the same toggle, so the surface always flips
        // too.
        setVideoVisibility(visible);
    }

    @Override
    public void remove() {
        // The flag is cleared first so the polling thread stops, and the surface is restored
        // before playback stops and the view is removed.
        keepPlaying = false;
        setVideoVisibility(false);
        VideoView video = (VideoView)_ctrl;
        video.stopPlayback();
        super.remove();
    }
}
