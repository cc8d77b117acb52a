/*
 * Drives the main drum activity under Robolectric by dispatching touches and key events to its
 * views, then checks the drawables, padding, players and beat state that follow. Each test gets a
 * fresh activity from StartApp.launch. Tests that need samples first call StartApp.loadSamples so
 * the sound pool treats its resources as loaded. Touch helpers idle the main looper after each
 * dispatch so posted work runs before the asserts. The beat timer runs in real time, so beat tests
 * sleep before idling.
 */
package com.talvira.panjabidhol;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Dh_MainActivityTest {
	/**
	 * Total bytes written to any AudioTrack, filled by the listener set up before launch and read
	 * once a tab player thread has ended.
	 */
	private final AtomicInteger streamed = new AtomicInteger();
	private ActivityController<Dh_MainActivity> controller;
	private Dh_MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Registered before the activity is built so every audio write in the test is counted.
		ShadowAudioTrack.addAudioDataListener((track, bytes, format) -> streamed.addAndGet(bytes.length));
		controller = StartApp.launch();
		activity = controller.get();
	}

	@After
	public void tearDown() {
		// Skips the controller's destroy when the test has already destroyed the activity, as
		// backFinishesAndDestroyStopsMusicAndBeat does.
		if (!activity.isDestroyed()) {
			controller.destroy();
		}
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time, event time and meta state are all 0, so only the action and coordinates
		// matter; idling then runs whatever the view posted to the main thread before the caller
		// asserts.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		shadowOf(getMainLooper()).idle();
	}

	private View press(int id) {
		View view = activity.findViewById(id);
		// Touches the centre, e.g. (50, 30) for a 100 by 60 view, so the press lands on the drawn
		// part of an image rather than a transparent corner.
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		return view;
	}

	private int image(int id) {
		// Gives the resource id the ImageView's current drawable was created from, so view state
		// is compared by drawable id.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int openFiles() {
		// Counts this process's open file descriptors through /proc, so a test can compare the
		// count before and after playback.
		return new File("/proc/self/fd").list().length;
	}

	private static void sleep(long millis) throws InterruptedException {
		// A real sleep lets the activity's real-time beat timer advance; idling then delivers what
		// it posted to the main looper.
		Thread.sleep(millis);
		shadowOf(getMainLooper()).idle();
	}

	/** The beat timer runs in real time: no step may come after a wait. */
	private void assertNoMoreSteps() throws InterruptedException {
		// The first wait lets a step already scheduled land before the index is sampled; over the
		// next 300 ms the index must not move.
		sleep(150);
		int index = activity.beatIndex;
		sleep(300);
		assertEquals(index, activity.beatIndex);
	}

	private void assertStationsShow(int drawable) {
		for (int id : new int[] { R.id.btMacro2, R.id.btMacro3, R.id.btMacro4, R.id.btMacro5, R.id.btMacro6 }) {
			assertEquals(drawable, image(id));
		}
	}

	@Test
	public void startShowsStationsTwoToSixLocked() {
		assertStationsShow(R.drawable.beat_station_locked);
		assertEquals(R.drawable.beat_station_normal, image(R.id.btMacro1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btUnlockbts).getVisibility());
	}

	@Test
	public void tabTouchStreamsItsAssetAndFlashesItsGroup() throws InterruptedException {
		StartApp.loadSamples(activity);
		View group = activity.findViewById(R.id.relativeLayout1);
		// Counted before the press so the later check can spot a descriptor left open by the
		// player.
		int files = openFiles();
		press(R.id.tab1);
		// Padding 0 right after the press and 5 after 80 ms shows the group drawn pressed and then
		// restored.
		assertEquals(0, group.getPaddingLeft());
		((Thread) activity.tabPlayers[0]).join(5000);
		// Checked only after the tab player thread is joined for up to 5 s, so its whole stream
		// has been written.
		assertTrue(streamed.get() > 0);
		// Robolectric keeps one descriptor of its own per openFd; the player closes the one it gets.
		assertTrue(openFiles() <= files + 1);
		// Advances the looper clock 80 ms so the delayed restore of the padding runs.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(80));
		assertEquals(5, group.getPaddingLeft());
	}

	@Test
	public void tabTouchOnTransparentCornerPlaysNothing() {
		StartApp.loadSamples(activity);
		Thread idlePlayer = activity.tabPlayers[3];
		// (2, 2) is near the top-left corner of tab4; the same thread stays in slot 3 and
		// relativeLayout2 keeps padding 5, so the touch started nothing.
		touch(activity.findViewById(R.id.tab4), MotionEvent.ACTION_DOWN, 2, 2);
		assertSame(idlePlayer, activity.tabPlayers[3]);
		assertEquals(5, activity.findViewById(R.id.relativeLayout2).getPaddingLeft());
	}

	@Test
	public void fxPlaysItsSampleOnceLoaded() {
		// soundPool is private, so it is read by reflection to reach its shadow.
		SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
		press(R.id.btFx1);
		// Before loads are reported, a press must not play the sample.
		assertFalse(shadowOf(soundPool).wasResourcePlayed(R.raw.dhre_tunes));
		StartApp.loadSamples(activity);
		View fx = press(R.id.btFx1);
		assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.dhre_tunes));
		assertEquals(R.drawable.btn_fx_active, image(R.id.btFx1));
		// Releasing the button restores the normal image.
		touch(fx, MotionEvent.ACTION_UP, 1, 1);
		assertEquals(R.drawable.btn_fx_normal, image(R.id.btFx1));
	}

	@Test
	public void tanpuraTogglesLoopingMusic() {
		// Captured once so both presses are checked against the same MediaPlayer.
		MediaPlayer player = activity.musicPlayer;
		press(R.id.btTanpura);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		assertEquals(R.drawable.music_active, image(R.id.btTanpura));
		press(R.id.btTanpura);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.music_normal, image(R.id.btTanpura));
	}

	@Test
	public void stationStepsItsPatternUntilPressedAgain() throws InterruptedException {
		StartApp.loadSamples(activity);
		Thread idlePlayer = activity.tabPlayers[0];
		press(R.id.btMacro1);
		// After 350 ms of real time the station has stepped at least once and put a new tab player
		// thread in slot 0.
		sleep(350);
		assertEquals(R.drawable.beat_station_active, image(R.id.btMacro1));
		assertTrue(activity.beatIndex > 0);
		assertNotSame(idlePlayer, activity.tabPlayers[0]);
		press(R.id.btMacro1);
		assertEquals(R.drawable.beat_station_normal, image(R.id.btMacro1));
		assertNoMoreSteps();
	}

	@Test
	public void lockedStationIgnoresPresses() {
		// Stations two to six start locked, so no beat starts and beatRunning stays 0.
		press(R.id.btMacro2);
		assertEquals(0, activity.beatRunning);
		assertEquals(R.drawable.beat_station_locked, image(R.id.btMacro2));
	}

	@Test
	public void freeUnlockUnlocksStations() {
		press(R.id.btUnlockbts);
		assertTrue(activity.unlockPopup.isShowing());
		touch(activity.freeUnlockButton, MotionEvent.ACTION_DOWN, 1, 1);
		assertFalse(activity.unlockPopup.isShowing());
		assertStationsShow(R.drawable.beat_station_normal);
		assertEquals(View.GONE, activity.findViewById(R.id.btUnlockbts).getVisibility());
		// Once unlocked, the same press starts a beat and beatRunning holds 1.
		press(R.id.btMacro2);
		assertEquals(1, activity.beatRunning);
		assertEquals(R.drawable.beat_station_active, image(R.id.btMacro2));
	}

	@Test
	public void freeUnlockWithoutNetworkWarnsAndCloseTextClosesPopup() {
		ShadowConnectivityManager network = shadowOf(activity.getSystemService(ConnectivityManager.class));
		// Wifi, mobile and the active network are all cleared so the activity finds no connection.
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setActiveNetworkInfo(null);
		press(R.id.btUnlockbts);
		touch(activity.freeUnlockButton, MotionEvent.ACTION_DOWN, 1, 1);
		// The warning is found by its title, and the stations stay locked.
		assertEquals("No Internet !!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertStationsShow(R.drawable.beat_station_locked);
		touch(activity.closeText, MotionEvent.ACTION_DOWN, 1, 1);
		assertFalse(activity.unlockPopup.isShowing());
	}

	@Test
	public void backFinishesAndDestroyStopsMusicAndBeat() throws InterruptedException {
		// A full back press, down then up, finishes the activity.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// Starting a beat after finishing gives destroy both music and a beat to stop.
		press(R.id.btMacro1);
		MediaPlayer player = activity.musicPlayer;
		controller.pause().stop().destroy();
		// END is the state a MediaPlayer reaches after release.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertNoMoreSteps();
	}
}
