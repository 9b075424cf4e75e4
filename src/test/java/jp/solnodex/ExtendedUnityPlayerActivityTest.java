/*
 * Robolectric tests of ExtendedUnityPlayerActivity and NendController, each building a fresh
 * activity through Example.launch. Most effects are checked through the log lines that ShadowLog
 * records, matched exactly by logged. The remaining checks inspect the content view's children,
 * audio track state and unbound service connections.
 */
package jp.solnodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;

import net.nend.android.NendAdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ExtendedUnityPlayerActivityTest {
	/**
	 * A new host per test instance, so each test has its own activity and MarketBillingService.
	 */
	private final Example host = new Example();

	/**
	 * True only when some log line under the tag equals the message exactly.
	 */
	private static boolean logged(String tag, String message) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
	}

	@Test
	public void startShowsThePlayerAndAsksForBilling() {
		ExtendedUnityPlayerActivity activity = host.launch();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof UnityPlayer);
		assertTrue(logged("UnityPlayer", "init gles_mode=1"));
		assertTrue(activity.isAvaliable());
	}

	@Test
	public void lifecycleReachesThePlayerAndDestroyReleases() {
		ExtendedUnityPlayerActivity activity = host.launch();
		host.controller.pause().resume();
		activity.onConfigurationChanged(new Configuration());
		activity.onWindowFocusChanged(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
		// 29 is the value of KEYCODE_A; orientation=0 is the value an empty Configuration carries.
		for (String told : Arrays.asList("pause", "resume", "configurationChanged orientation=0",
				"windowFocusChanged true", "onKeyDown 29", "onKeyUp 29"))
			assertTrue(told, logged("UnityPlayer", told));
		activity.initAudio(1);
		activity.loadAudio(0, "beep.wav");
		host.controller.destroy();
		assertTrue(logged("UnityPlayer", "quit"));
		// Destroying the activity unbinds exactly one service connection.
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		// After destroy, the track made by initAudio is no longer initialized.
		assertEquals(android.media.AudioTrack.STATE_UNINITIALIZED, activity.audioTracks[0].getState());
	}

	@Test
	public void soundEffectsPlayAndStop() {
		ExtendedUnityPlayerActivity activity = host.launch();
		activity.loadAudio(0, "beep.wav");
		// loadAudio before initAudio only logs.
		assertTrue(logged("loadAudio", "Please call initAudio."));
		activity.initAudio(2);
		activity.loadAudio(0, "beep.wav");
		activity.loadAudio(1, "beep.wav");
		// -1 asks whether any track is playing: false before playAudio(1), true after it, and
		// false again after stopAudio.
		assertFalse(activity.isPlayingAudio(-1));
		activity.playAudio(1, 0.5f);
		assertTrue(activity.isPlayingAudio(1));
		assertFalse(activity.isPlayingAudio(0));
		assertTrue(activity.isPlayingAudio(-1));
		activity.stopAudio();
		assertFalse(activity.isPlayingAudio(-1));
	}

	@Test
	public void musicListGivesExternalThenInternalRows() {
		Example.serveMedia(Arrays.asList("internal|Ring|/system/ring.ogg", "external|Song|/sdcard/a.mp3"));
		// External rows come first even though they were served second; each "title|path" is
		// followed by "*".
		assertEquals("Song|/sdcard/a.mp3*Ring|/system/ring.ogg*", host.launch().getAudioInfo());
		Example.serveMedia(Collections.emptyList());
		// The same activity gives null once no rows are served, so the query runs on each call.
		assertNull(host.controller.get().getAudioInfo());
	}

	@Test
	public void bannerAdIsAddedOncePerActivityAndHidden() {
		// NendController's fields are static and outlive a test, so they are reset first.
		NendController.activity_ = null;
		NendController.setVisibility(true);
		assertTrue(logged("setVisibility", "Please call ahead setInfo()."));
		ExtendedUnityPlayerActivity activity = host.launch();
		// Cleared so init builds a new ad view for this activity.
		NendController.nendAdView_ = null;
		NendController.init(activity, 3174, "key", 81);
		NendController.setVisibility(true);
		NendController.setVisibility(false);
		NendController.setVisibility(true);
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Repeated show and hide leave exactly one ad view beside the player.
		assertEquals(2, content.getChildCount());
		View ad = content.getChildAt(1);
		assertTrue(ad instanceof NendAdView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		NendController.setVisibility(false);
		assertEquals(View.GONE, ad.getVisibility());
		// After recreate, init with the new activity puts the ad into that activity's content.
		ExtendedUnityPlayerActivity recreated = host.controller.recreate().get();
		NendController.init(recreated, 3174, "key", 81);
		NendController.setVisibility(true);
		content = recreated.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(1) instanceof NendAdView);
	}
}
