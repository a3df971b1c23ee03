/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLActivity), which no registry serves.
 * It holds only what this app calls: the activity loads the engine's native library
 * (here the Win32 emulator engine's stand-in, stubs/win32emu.c) and shows mSurface.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class SDLActivity extends Activity {

	protected SurfaceView mSurface;

	static {
		System.loadLibrary("win32emu");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSurface = new SurfaceView(this);
		setContentView(mSurface);
	}
}
