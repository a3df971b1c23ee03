/*
 * Robolectric tests that drive EvebenchActivity and a bare Win32EmuActivity subclass end to end.
 * They check results through the engine's printed log, files on disk and the views shown. Launch
 * tests cover resource copying, boot paths and the failure dialog, and others send keys, lifecycle
 * steps and rotation. The dialog bridge is driven from a separate engine thread whose calls wait
 * on main-thread work, so the helpers poll the main looper until that thread ends or the expected
 * URL appears.
 */
package jp.zentanex.evebench;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import jp.privara.akiyuki.win32emu.EmuTest;
import jp.privara.akiyuki.win32emu.Win32EmuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EvebenchActivityTest extends EmuTest {

	/** Another game: no title, the base activity's storage lookup. */
	public static class ListFolderGame extends Win32EmuActivity {
		/**
		 * An empty init_settings leaves game_title unset, so the boot key is empty and storage is
		 * found through the list folder, as the last test shows.
		 */
		@Override
		public void init_settings() {}
	}

	/**
	 * Reads a raw resource whole, exactly as packaged, to compare with the copies the activity
	 * writes.
	 */
	private static byte[] raw(EvebenchActivity act, int id) throws Exception {
		InputStream in = act.getResources().openRawResource(id);
		return in.readAllBytes();
	}

	@Test
	public void launchCopiesTheImagesAndBootsTheGame() throws Exception {
		EvebenchActivity act = launch(EvebenchActivity.class);
		int buttons = 0;
		for (Field f : R.raw.class.getFields()) {
			// rom is checked on its own against external storage below, and btn_alt is left out of
			// the copy check.
			if (f.getName().equals("rom") || f.getName().equals("btn_alt")) continue;
			File copy = new File(act.getFilesDir(), f.getName() + ".png");
			assertArrayEquals(f.getName(), raw(act, f.getInt(null)), Files.readAllBytes(copy.toPath()));
			buttons++;
		}
		// Every other raw resource, 18 in all, must have a byte-identical .png copy in the files
		// directory.
		assertEquals(18, buttons);
		assertArrayEquals(raw(act, R.raw.rom), Files.readAllBytes(new File(root() + "evebench/rom.vfs").toPath()));
		assertEquals(root(), act.vfs_path);
		assertTrue(engine(), engine().contains("win32emu: boot key=evebench "));
		// The log line ends after the path, so matching the trailing newline pins the exact vfs
		// path rather than a prefix of it.
		assertTrue(engine(), engine().contains(" vfs=" + root() + "\n"));
		assertNull(dialogMessage());
		assertEquals(0, act.sendCommand(1));
		assertTrue(engine().contains("win32emu: command 1\n"));
	}

	@Test
	public void bootFailsWhenTheGameImageCannotBeWritten() throws Exception {
		// A plain file named evebench sits where the game folder must go, so writing rom.vfs fails
		// and the activity shows the error instead of booting.
		assertTrue(new File(root() + "evebench").createNewFile());
		EvebenchActivity act = launch(EvebenchActivity.class);
		assertEquals("VFSがありません。ゲームをDLしてください(ERROR-4)", dialogMessage());
		assertFalse(engine().contains("boot"));
		pressExit();
		assertTrue(act.isFinishing());
	}

	/** Presses and releases a key through the window, as the system delivers it. */
	private static void press(Win32EmuActivity act, int key) {
		// Down then up go through the decor view, the path the system uses into the activity's key
		// callbacks; idle runs whatever they post.
		act.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		act.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		idle();
	}

	@Test
	public void backKeyReachesTheEngineUnlessADialogShows() {
		EvebenchActivity act = launch(EvebenchActivity.class);
		press(act, KeyEvent.KEYCODE_BACK);
		assertTrue(engine().contains("win32emu: command 3\n"));
		// idle lets the dialog take effect, so the second Back must leave the log length
		// unchanged.
		act.showDialog();
		idle();
		int before = engine().length();
		press(act, KeyEvent.KEYCODE_BACK);
		assertEquals(before, engine().length());
	}

	@Test
	public void lifecycleAndRotationReachTheEngine() {
		ActivityController<EvebenchActivity> controller = Robolectric.buildActivity(EvebenchActivity.class).setup();
		EvebenchActivity act = controller.get();
		// Each step must reach the engine as one log line, in order, with the orientation line
		// directly after.
		controller.pause().resume().pause().stop();
		Configuration rotated = new Configuration(act.getResources().getConfiguration());
		rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(rotated);
		// The same instance proves the activity handles rotation itself rather than being
		// recreated, which is why the orientation reaches the engine.
		assertSame(act, controller.get());
		assertTrue(engine(), engine().contains("win32emu: pause\nwin32emu: resume\nwin32emu: pause\nwin32emu: stop\n"
				+ "win32emu: orientation " + Configuration.ORIENTATION_LANDSCAPE + "\n"));
	}

	/** Runs the engine's side on a thread of its own, as the native engine does. */
	private static Thread engineThread(Runnable r) {
		Thread t = new Thread(r);
		t.start();
		return t;
	}

	private static void await(Thread engine) throws Exception {
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
		// work the engine thread waits on can run.
		for (int i = 0; i < 500 && engine.isAlive(); i++) {
			idle();
			Thread.sleep(10);
		}
		// A thread still alive after the limit fails the test instead of hanging it.
		assertFalse("the engine thread hangs", engine.isAlive());
		idle();
	}

	/**
	 * Calls a bridge method by name via reflection, as the page's JavaScript would; the first
	 * public method with that name is used, so overloads are not told apart.
	 */
	private static Object page(WebView dialog, String method, Object... args) throws Exception {
		Object bridge = shadowOf(dialog).getJavascriptInterface("win32dialog");
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method)) {
				m.setAccessible(true);
				return m.invoke(bridge, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/** Waits for the engine to ask the page for an item, and answers it. */
	private static void answer(WebView dialog, int id, String value) throws Exception {
		// The engine asks for a value by loading this exact javascript: URL. answer waits until it
		// is the last URL loaded, then replies through itemValue as the page would.
		String ask = "javascript:win32dialog.itemValue(" + id + ", document.getElementById(" + id + ").value)";
		for (int i = 0; i < 500 && !ask.equals(shadowOf(dialog).getLastLoadedUrl()); i++) {
			idle();
			Thread.sleep(10);
		}
		page(dialog, "itemValue", id, value);
	}

	@Test
	public void dialogBridgeShowsThePageAndPassesValues() throws Exception {
		final EvebenchActivity act = launch(EvebenchActivity.class);
		// The dialog WebView is held in the static _dialog, read here by reflection.
		WebView dialog = (WebView) getStatic("_dialog");
		ViewGroup content = (ViewGroup) act.findViewById(android.R.id.content);
		// Completes the page load the activity started, reporting it the way a real WebView would.
		shadowOf(dialog).performSuccessfulPageLoadClientCallbacks();

		await(engineThread(() -> { act.writeHtml("<input id=\"7\">"); act.showDialog(); }));
		assertEquals("<input id=\"7\">", shadowOf(dialog).getLastLoadDataWithBaseURL().data);
		// The shown dialog becomes the content's first child; after hideDialog the SurfaceView is
		// back in that place.
		assertSame(dialog, content.getChildAt(0));

		await(engineThread(() -> act.setDialogItemValue(7, "a\"b\\c\nd")));
		// The value is escaped as a JavaScript string: a quote becomes \", a backslash \\ and a
		// newline \n, so a"b\c, newline, d loads as "a\"b\\c\nd".
		assertEquals("javascript:document.getElementById(7).value=\"a\\\"b\\\\c\\nd\"", shadowOf(dialog).getLastLoadedUrl());

		final byte[] buf = new byte[16];
		// getDialogItemValue blocks until the page answers, so it runs on the engine thread while
		// this thread supplies the answer.
		Thread engine = engineThread(() -> act.getDialogItemValue(7, buf, buf.length));
		answer(dialog, 7, "typed");
		await(engine);
		// The five UTF-8 bytes of typed land at the start of buf.
		assertEquals("typed", new String(buf, 0, 5, "UTF-8"));
		// an item without a value answers null
		engine = engineThread(() -> act.getDialogItemValue(8, buf, buf.length));
		// await then shows the waiting engine thread is released even when no value comes back.
		answer(dialog, 8, null);
		await(engine);

		page(dialog, "clickButton", 2);
		// Button clicks are offset from Integer.MIN_VALUE, so button 2 logs as command
		// -2147483646, apart from key commands such as 3 for Back.
		assertTrue(engine().contains("win32emu: command " + (Integer.MIN_VALUE + 2) + "\n"));

		await(engineThread(() -> act.hideDialog()));
		assertTrue(content.getChildAt(0) instanceof SurfaceView);
	}

	@Test
	public void menuKeyOpensTheHelpPage() throws Exception {
		EvebenchActivity act = launch(EvebenchActivity.class);
		press(act, KeyEvent.KEYCODE_MENU);
		Intent help = shadowOf(act).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
		// The menu key starts WebViewActivity with the bundled help page in the URL extra.
		assertEquals("file:///android_asset/evebench.html", help.getStringExtra("URL"));

		// Building from the captured intent checks that the page really shows and loads that URL.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webkitWebView);
		assertTrue(view.isShown());
		assertEquals("file:///android_asset/evebench.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(new String(web.getAssets().open("evebench.html").readAllBytes(), "UTF-8").contains("<html>"));
	}

	@Test
	public void untitledGameBootsFromTheListFolder() throws Exception {
		File folder = new File(root() + "win32e");
		assertTrue(folder.mkdirs());
		// An empty list.txt inside win32e is enough for the lookup to choose root/win32e/ as the
		// vfs path.
		assertTrue(new File(folder, "list.txt").createNewFile());
		ListFolderGame game = launch(ListFolderGame.class);
		assertEquals(root() + "win32e/", game.vfs_path);
		assertTrue(engine(), engine().contains("win32emu: boot key= "));
		assertTrue(engine(), engine().contains(" vfs=" + root() + "win32e/\n"));
		assertNull(dialogMessage());
	}
}
