/*
 * Robolectric tests of the activation check a titled game passes before it boots. Each test either
 * registers a MarketActivationService object for the activation action, so binding reaches it in
 * process, or makes that action unbindable. The record returned then decides whether the game
 * boots or a dialog shows, and the tests judge this by the engine log and the dialog message. The
 * last test checks that an ActivationModel comes back from a Parcel only when its version and hash
 * match.
 */
package com.zalnonix.gameapp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcel;

import com.zalnonix.service.ActivationModel;
import com.zalnonix.service.MarketActivationService;

import java.io.File;

import jp.privara.akiyuki.win32emu.EmuTest;
import jp.privara.akiyuki.win32emu.Win32EmuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest extends EmuTest {

	/** A titled game: it goes through the activation service before it boots. */
	public static class TitledGame extends Win32EmuActivity {
		@Override
		public void init_settings() {
			// The title is the folder searched for under each storage path and the key printed at
			// boot.
			game_title = "titled";
		}
	}

	private static final String ACTION = "com.zalnonix.service.ActivationServiceInterface";

	private static MarketActivationService market() {
		MarketActivationService market = new MarketActivationService();
		// Any bindService call with an Intent carrying this action now connects straight to this
		// object, with no separate app installed.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(ACTION), new ComponentName("com.zalnonix.market", "ActivationService"), market);
		return market;
	}

	@Test
	public void unpaidGameShowsInactiveAndDoesNotBoot() throws Exception {
		market();
		TitledGame game = launch(TitledGame.class);
		assertEquals("認証状態が不活性です", dialogMessage());
		pressExit();
		assertTrue(game.isFinishing());
		assertFalse(engine().contains("boot"));
		Thread.sleep(2100); // let the connection timeout run out within this test
		idle();
	}

	@Test
	public void activeGameBootsFromTheFirstStorageThatHoldsIt() throws Exception {
		String a = root() + "A/";
		String b = root() + "B/";
		assertTrue(new File(b + "titled").mkdirs());
		assertTrue(new File(b + "titled/rom.vfs").createNewFile());
		// Only B holds titled/rom.vfs, and A comes first in the comma-separated list, so the
		// lookup must skip A and settle on B.
		market().setModel(new ActivationModel(true, "device", "member", a + "," + b));
		TitledGame game = launch(TitledGame.class);
		assertEquals(b, game.vfs_path);
		assertTrue(engine(), engine().contains("win32emu: boot key=titled "));
		assertNull(dialogMessage());
	}

	@Test
	public void missingMarketAppShowsConnectionErrorAfterTwoSeconds() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(ACTION);
		TitledGame game = launch(TitledGame.class);
		// With the action unbindable, no dialog appears at launch; the error shows only after the
		// two-second wait has run out.
		assertNull(dialogMessage());
		Thread.sleep(2100);
		idle();
		assertEquals("マーケットアプリに接続できません", dialogMessage());
		pressExit();
		assertTrue(game.isFinishing());
	}

	/**
	 * Writes six strings in the order CREATOR reads them: version, uuid, id, a fourth string,
	 * storage, hash. This lets a test forge a record with any version and hash.
	 */
	private static ActivationModel unparcel(String version, String hash) {
		Parcel p = Parcel.obtain();
		p.writeString(version);
		p.writeString("device");
		p.writeString("member");
		p.writeString("T");
		p.writeString("/sd/");
		p.writeString(hash);
		p.setDataPosition(0);
		return ActivationModel.CREATOR.createFromParcel(p);
	}

	@Test
	public void recordCrossesAParcelOnlyWhenVersionAndHashMatch() {
		ActivationModel record = new ActivationModel(true, "device", "member", "/sd/");
		Parcel p = Parcel.obtain();
		record.writeToParcel(p, 0);
		p.setDataPosition(0);
		ActivationModel whole = ActivationModel.CREATOR.createFromParcel(p);
		assertTrue(whole.getStatuse());
		assertEquals("device", whole.getUuid());
		assertEquals("member", whole.getId());
		assertEquals("/sd/", whole.getStrage());
		// One record has a hash altered by a leading 0, the other an older version; each must read
		// back inactive with empty uuid and id.
		for (ActivationModel bad : new ActivationModel[] { unparcel(ActivationModel.version, "0" + record.getHash()), unparcel("V0.9.9", record.getHash()) }) {
			assertFalse(bad.getStatuse());
			assertEquals("", bad.getUuid());
			assertEquals("", bad.getId());
		}
	}
}
