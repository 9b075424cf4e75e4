/*
 * Robolectric harness that the other tests reuse and that also runs alone. launch binds the
 * market's BIND intent to a new MarketBillingService and builds the activity. serveMedia installs
 * MediaRows under the "media" authority. run replays a call file, invoking each line by
 * reflection, idling the main looper after it, and printing one "> line = result" line.
 */
package jp.solnodex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore.Audio.Media;

import com.android.vending.billing.MarketBillingService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part: Robolectric stands in for Android, the market's stand-in is registered, the
 * MediaStore serves audio rows from the file named by -Dmedia, and ExtendedUnityPlayerActivity is
 * launched; then the calls of the file named by -Dcalls are made as a game's scripts make them.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * Exposed so tests can call grantNextPurchase; replaced on each launch.
	 */
	MarketBillingService market;
	ActivityController<ExtendedUnityPlayerActivity> controller;

	/** Serves MediaStore's audio rows, each "external|title|path" or "internal|title|path". */
	public static class MediaRows extends ContentProvider {
		List<String> rows;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { Media.DATA, Media.TITLE });
			for (String line : rows) {
				// The limit of 3 keeps any '|' inside the path. For example,
				// "external|Song|/sdcard/a.mp3" under a URI whose first segment is "external" adds
				// the row (path, title). Lines with fewer fields are skipped.
				String[] row = line.split("\\|", 3);
				if (row.length == 3 && row[0].equals(uri.getPathSegments().get(0)))
					cursor.addRow(new Object[] { row[2], row[1] });
			}
			return cursor;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static void serveMedia(List<String> rows) {
		Robolectric.buildContentProvider(MediaRows.class).create("media").get().rows = rows;
	}

	ExtendedUnityPlayerActivity launch() {
		Application app = RuntimeEnvironment.getApplication();
		market = new MarketBillingService(app);
		// Registered before the activity is built, so that its billing bind succeeds during setup.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		controller = Robolectric.buildActivity(ExtendedUnityPlayerActivity.class).setup();
		// Runs the posted callbacks, so billing results are in place when launch returns.
		idle();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes one call of a call file and gives its result. */
	Object call(String line) throws Exception {
		// Splitting on whitespace means no argument can contain spaces.
		List<String> words = Arrays.asList(line.trim().split("\\s+"));
		String name = words.get(0);
		if (name.equals("pause") || name.equals("resume")) {
			if (name.equals("pause")) controller.pause(); else controller.resume();
			return "(void)";
		}
		// "NendController.x" calls a static method; any other name is an activity method. With no
		// '.', indexOf gives -1 and the whole name is kept.
		Class<?> target = name.startsWith("NendController.") ? NendController.class : ExtendedUnityPlayerActivity.class;
		name = name.substring(name.indexOf('.') + 1);
		for (Method method : target.getMethods()) {
			// Matching is by name and argument count only, so the first such method in getMethods
			// order wins.
			if (method.getName().equals(name) && method.getParameterCount() == words.size() - 1) {
				Object[] args = new Object[words.size() - 1];
				for (int i = 0; i < args.length; i++)
					args[i] = argument(method.getParameterTypes()[i], words.get(i + 1));
				// The null receiver is used for NendController's static methods.
				Object result = method.invoke(target == NendController.class ? null : controller.get(), args);
				return method.getReturnType() == void.class ? "(void)" : result;
			}
		}
		throw new NoSuchMethodException(line);
	}

	private Object argument(Class<?> type, String word) {
		// An Activity parameter gets the running activity; its word is still required but ignored.
		if (type == Activity.class) return controller.get();
		if (type == int.class) return Integer.parseInt(word);
		if (type == float.class) return Float.parseFloat(word);
		if (type == boolean.class) return Boolean.parseBoolean(word);
		// Any other parameter type receives the word as a String.
		return word;
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		String media = System.getProperty("media");
		serveMedia(media == null ? Collections.emptyList() : Files.readAllLines(Paths.get(media)));
		launch();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			Object result;
			try {
				result = call(line);
			} catch (InvocationTargetException e) {
				result = "threw " + e.getCause();
			}
			// Idling before printing lets posted callbacks finish before the next line.
			idle();
			System.out.println("> " + line.trim() + " = " + result);
		}
		controller.destroy();
	}
}
