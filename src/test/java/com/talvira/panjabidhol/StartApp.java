/*
 * Launches the app's launcher activity the way the system would and, in its own test, renders the
 * window to a PNG file. launch registers media info for the algoze_tunes resource URI so the
 * shadow player can handle it, resolves the launch intent through the package manager and runs the
 * activity through setup. loadSamples reports the four sound pool resources as loaded, which
 * sample playback waits for. Other tests call these two helpers; start combines them, idles, draws
 * the window and writes target/screen.png.
 */
package com.talvira.panjabidhol;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.SoundPool;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app with Robolectric as its host, as Android would start it, and saves the screen:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** The host's part: the raw track made known to MediaPlayer, then the manifest's launcher activity started. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> ActivityController<T> launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Registered before the activity is built so the music player finds info for this resource
		// URI; 300 is the duration in milliseconds and 0 the prepare delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + R.raw.algoze_tunes),
				new ShadowMediaPlayer.MediaInfo(300, 0));
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name comes from the manifest's resolved launch intent, so the unchecked cast
		// holds only if the caller's type parameter matches that activity.
		Class<T> launcher = (Class<T>) Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start, post-create, resume and visible.
		return Robolectric.buildActivity(launcher, intent).setup();
	}

	/** The host finishing the sound pool's loads. */
	static void loadSamples(Activity activity) {
		SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
		for (int sample : new int[] { R.raw.dhre_tunes, R.raw.fxfl_tunes, R.raw.fxgng_tunes, R.raw.fxgnr_tunes }) {
			// Each listed resource id is reported as loaded successfully.
			shadowOf(soundPool).notifyResourceLoaded(sample, true);
		}
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch().get();
		loadSamples(activity);
		// Idling runs posted layout work before the window is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		View window = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the draw
		// produce real pixels.
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		File file = new File("target/screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Prints the absolute path so the saved screen can be found.
		System.out.println(file);
	}
}
