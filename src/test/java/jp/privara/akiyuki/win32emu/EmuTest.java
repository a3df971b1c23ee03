package jp.privara.akiyuki.win32emu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Resets the emulator's statics for each test and records what the engine prints. */
public abstract class EmuTest {
	private PrintStream stdout;
	private ByteArrayOutputStream engine;

	@Before
	public void resetEmulator() throws Exception {
		setStatic("_this", null);
		setStatic("_dialog", null);
		stdout = System.out;
		engine = new ByteArrayOutputStream();
		System.setOut(new PrintStream(engine, true) {
			@Override
			public void println(String line) {
				super.println(line);
				stdout.println(line);
			}
		});
	}

	@After
	public void restoreStdout() {
		System.setOut(stdout);
	}

	/** What the engine has printed in this test. */
	protected String engine() {
		return engine.toString();
	}

	/** Launches the activity as the system would: created, started, resumed and shown. */
	protected static <T extends Activity> T launch(Class<T> type) {
		T activity = Robolectric.buildActivity(type).setup().get();
		idle();
		return activity;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Field staticField(String name) throws Exception {
		Field f = Win32EmuActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	protected static Object getStatic(String name) throws Exception {
		return staticField(name).get(null);
	}

	private static void setStatic(String name, Object value) throws Exception {
		staticField(name).set(null, value);
	}

	/** The external storage root, with the trailing slash the app adds. */
	protected static String root() {
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	/** The message of the dialog that shows now, or null when none does. */
	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Presses the showing dialog's Exit button. */
	protected static void pressExit() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}
}
