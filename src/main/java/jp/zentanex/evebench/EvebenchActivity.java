/*
 * Sets up the emulator activity for this app. init_settings sets the layout and screen view ids,
 * passes each bundled button and menu image to copyRawFile under a PNG file name, sets ui_path,
 * and passes the rom resource to copyRawSD with an "evebench" folder and "rom.vfs" name.
 * onConnnectService replaces the storage path it receives with the external storage root. Opening
 * the options menu shows a bundled HTML page in WebViewActivity.
 */
package jp.zentanex.evebench;

import android.content.Intent;
import android.os.Environment;
import android.view.Menu;

import jp.privara.akiyuki.win32emu.Win32EmuActivity;

public class EvebenchActivity extends Win32EmuActivity {

	@Override
	public void init_settings() {
		main_id = R.layout.main;
		screenid = R.id.frameLayoutScreen;
		
		//ui
		copyRawFile(EvebenchActivity.this, R.raw.btn_alt2_p, "btn_alt2_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_alt2, "btn_alt2.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_rmouse_p, "btn_rmouse_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_rmouse, "btn_rmouse.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_rmouse2_p, "btn_rmouse2_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_rmouse2, "btn_rmouse2.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_screenmode_p, "btn_screenmode_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_screenmode, "btn_screenmode.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_screenmode2_p, "btn_screenmode2_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_screenmode2, "btn_screenmode2.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_skip_p, "btn_skip_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_skip, "btn_skip.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_skip2_p, "btn_skip2_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_skip2, "btn_skip2.png");
		copyRawFile(EvebenchActivity.this, R.raw.btn_wait, "btn_wait.png");
		copyRawFile(EvebenchActivity.this, R.raw.menu_list_o, "menu_list_o.png");
		copyRawFile(EvebenchActivity.this, R.raw.menu_list_p, "menu_list_p.png");
		copyRawFile(EvebenchActivity.this, R.raw.menu_list, "menu_list.png");
		
		// The private files directory is built from the package name and ends in a slash, so a
		// file name can be appended directly.
		ui_path = "/data/data/"+this.getPackageName()+"/files/";
		
		// copy files
		copyRawSD(EvebenchActivity.this, R.raw.rom, "evebench", "rom.vfs");
	}

	@Override
	public void onConnnectService(String strage) {
		// use the external storage root instead of the given path
		super.onConnnectService(Environment.getExternalStorageDirectory().getPath()+"/");
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Android calls onPrepareOptionsMenu each time the menu is about to show, so every menu
		// press starts a new WebViewActivity.
		Intent intent = new Intent(EvebenchActivity.this, WebViewActivity.class);
		intent.putExtra("URL", "file:///android_asset/evebench.html");
		startActivity(intent);
		return true;
	}
}
