/*
 * Plays a video from the launcher activity and runs the VideoActivity that playVideo starts. It
 * checks that playback ends on completion, a tap, Back, a player error or a missing asset. In
 * every case native must hear videoOnCompleted exactly once. The media player shadow fails the
 * test if the player is called in a state that does not allow it.
 */
package com.albeza.bat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The intent playVideo started, captured before each test and reused to build VideoActivity.
     */
    private Intent videoIntent;
    /**
     * Shadow of the player VideoActivity creates. The create listener sets it, so the error case
     * can be triggered on it.
     */
    private ShadowMediaPlayer player;

    @Before
    public void playVideo() {
        // Robolectric's media player decodes nothing: it is told the video lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // A device throws when a player is called in a state that does not allow it; here that fails the test.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            player = shadow;
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        Activity activity = App.start().get();
        // playVideo only starts the activity. The intent is then taken from the shadow, and the
        // log is cleared so calls made during start are not counted.
        activity.playVideo("placeholder.mp4");
        videoIntent = shadowOf(activity).getNextStartedActivity();
        ShadowLog.clear();
    }

    /** Starts the video and shows its surface, then ends it with the given step and closes it. */
    private void assertEndsOnceWith(java.util.function.Consumer<VideoActivity> end) {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, videoIntent).setup();
        VideoActivity video = controller.get();
        SurfaceView surface = (SurfaceView) shadowOf(video).getContentView();
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(surface)).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself, so surfaceCreated is sent by hand to
        // let playback begin.
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        assertFalse(video.isFinishing());
        end.accept(video);
        assertTrue(video.isFinishing());
        // Tearing down after the video has already ended checks that pause, stop and destroy add
        // no second videoOnCompleted.
        controller.pause().stop().destroy();
        assertEquals(Collections.singletonList("videoOnCompleted()"), App.logged("Native"));
        ShadowLog.clear();
    }

    @Test
    public void videoEndsOnCompletionTapBackOrErrorAndTellsNativeOnce() {
        // Idling 1100 ms runs past the one-second length given to the player, so completion fires.
        assertEndsOnceWith(video -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)));
        assertEndsOnceWith(video -> shadowOf(video).getContentView().performClick());
        assertEndsOnceWith(video -> video.onBackPressed());
        // Error code 1 with extra 0 is only passed to the player's error listener.
        assertEndsOnceWith(video -> player.invokeErrorListener(1, 0));
    }

    @Test
    public void missingAssetClosesAtOnce() {
        // Only create runs, with the url extra replaced by an asset that does not exist, so the
        // activity finishes during create and still reports completion.
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(videoIntent).putExtra("url", "missing.mp4")).create().get();
        assertTrue(video.isFinishing());
        assertEquals(Collections.singletonList("videoOnCompleted()"), App.logged("Native"));
    }
}
