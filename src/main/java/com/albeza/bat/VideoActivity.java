/*
 * Plays a video stored in the app's assets full screen, then closes when the video ends, fails, is
 * tapped, Back is pressed, or the activity leaves the foreground. onCreate opens the asset named
 * by the "url" intent extra, prepares the player synchronously and registers the activity as the
 * surface callback. Playback starts only in surfaceCreated, once there is a surface to draw on.
 * Every exit path goes through quit(), which releases the player and reports completion to the
 * native side.
 */
package com.albeza.bat;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;

public class VideoActivity extends android.app.Activity implements Callback
        , OnClickListener {

    private SurfaceView surfaceView;
    /**
     * Set to null by quit() once released; surfaceCreated checks for null so a surface that
     * appears after release does not start a dead player.
     */
    private MediaPlayer mediaPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SurfaceView built here is the whole content view, so the video fills the window.
        surfaceView = new SurfaceView(this);
        setContentView(surfaceView);

        try {
            mediaPlayer = new MediaPlayer();
            // The "url" extra is used as a path inside the assets, not a network address; openFd
            // fails for assets stored compressed, and any failure here ends in the catch below.
            AssetFileDescriptor afd = getAssets().openFd(
                    getIntent().getExtras().getString("url"));
            mediaPlayer.setDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength());
            // The descriptor is only needed for setDataSource, and the caller may close it as soon
            // as that call returns.
            afd.close();

            SurfaceHolder holder = surfaceView.getHolder();
            holder.addCallback(this);

            mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    quit();
                }
            });

            mediaPlayer.setOnErrorListener(new OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    quit();
                    return true;
                }
            });

            // prepare() blocks until the player is ready; start() waits for surfaceCreated because
            // the display must be set first.
            mediaPlayer.prepare();

            surfaceView.setOnClickListener(this);

            Util.hideStatusBar(this);

        } catch (Throwable t) {
            // Catching Throwable means a missing extra, a missing asset or a failed prepare closes
            // the activity and notifies native instead of crashing.
            quit();
        }
    }

    /**
     * Can run several times, for example onPause followed by onStop. The null check releases the
     * player only once; reset() rather than stop(), as stop() throws on a player that is not
     * prepared or has failed. The isFinishing() check lets finish() and Native.videoOnCompleted() run
     * only once.
     */
    private void quit() {

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            surfaceView = null;
        }

        if (!isFinishing()) {
            finish();
            Native.videoOnCompleted();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
            mediaPlayer.start();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onClick(View view) {
        quit();
    }

    @Override
    public void onBackPressed() {
        // quit() runs first: after super finishes the activity, it would not tell native.
        quit();
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the foreground ends the video for good; onPause and onStop both call quit, and
        // nothing resumes playback.
        quit();
    }

    @Override
    protected void onPause() {
        super.onPause();
        quit();
    }


}
