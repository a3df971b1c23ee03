/*
 * Base SDL activity that finds the game data, boots the native side through JNI, and connects a
 * WebView dialog to native calls. onCreate does its setup only for the first instance in the
 * process: init_settings, supplied by subclasses, runs before game_title is checked. A non-empty
 * title starts an activation service binding plus a two-second timeout thread, while an empty
 * title goes straight to onConnnectService. onConnnectService checks candidate storage paths with
 * checkVfsJNI, or searches known external paths for list.txt, then calls onCreateJNICallback and
 * sets jni_boot, which gates every later lifecycle call into native code. The dialog methods post
 * their work to the UI thread, and getDialogItemValue blocks its caller until a JavaScript
 * callback stores the value in a shared map.
 */
package jp.privara.akiyuki.win32emu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.zalnonix.gameapp.Activation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.libsdl.app.SDLActivity;

public abstract class Win32EmuActivity extends SDLActivity {
	
	public int main_id;
	public String game_title = "";
	/**
	 * Set by onConnnectService to the last storage path tried or the root where list.txt was
	 * found.
	 */
	public String vfs_path;
	/**
	 * Assigned in this file only in the list.txt branch, where it equals vfs_path.
	 */
	public String ui_path;
	
	Activation activation = null;

	private static final String TAG = "MainActivity";
	
	/**
	 * Static, so it outlives a single instance; onCreate uses it to run setup once per process.
	 */
	private static Win32EmuActivity _this = null;
	private static Win32DialogView _dialog = null;
	private PowerManager.WakeLock wakeLock = null;
	private FrameLayout _screen = null;
	/**
	 * Makes the body of onConnnectService run at most once per instance, whether it succeeds or
	 * fails.
	 */
	private boolean create = false;
	private boolean jni_boot = false;
	/**
	 * Written by onConnnectService and read by ConnnectTimeout on its own thread.
	 */
	private boolean connect = false;
	private Handler handler = new Handler();

    int height, width;
    public int screenid;    

	public int sendCommand(int command) {return (command(command)); }
	
    /**
     * Streams a raw resource into the app's private files in 4096-byte chunks. Any exception
     * closes the streams that were opened and is otherwise swallowed, so the caller gets no sign
     * of failure.
     */
    public static void copyRawFile(Context act, int id, String file) {
    	InputStream is = null;
    	OutputStream os = null;
    	int length = 0;
    	try {
        	is = act.getResources().openRawResource(id);  
        	os = act.openFileOutput(file, Context.MODE_PRIVATE);
             
        	byte[] buff = new byte[4096];
        	while (true) { 
        		length = is.read(buff); 
        		// read returns -1 at end of stream; a zero-length read just loops again.
        		if (length < 0) break;
        		os.write(buff, 0, length); 
        	} 
        	os.flush();
        	os.close();
        	is.close(); 
    	} catch (Exception e) {
    		try {
    			if (os != null)
    				os.close();
    			if (is != null)
    				is.close();
    		} catch (Exception e2) {}
    	}
    }
    
    /**
     * Same copy loop, but into dir under the external storage root, which is created first.
     */
    public static void copyRawSD(Context act, int id, String dir, String file) {
    	InputStream is = null;
    	OutputStream os = null;
    	int length = 0;
    	try {
        	is = act.getResources().openRawResource(id);  
        	String path = Environment.getExternalStorageDirectory().getPath()+"/"+ dir + "/";
        	File p = new File(path);
        	// The mkdirs result is ignored; if the directory is still missing, FileOutputStream
        	// throws and the catch below handles it.
        	p.mkdirs();
        	os = new FileOutputStream(path + file);
             
        	byte[] buff = new byte[4096];
        	while (true) { 
        		length = is.read(buff); 
        		if (length < 0) break;
        		os.write(buff, 0, length); 
        	} 
        	os.flush();
        	os.close();
        	is.close(); 
    	} catch (Exception e) {
    		try {
    			if (os != null)
    				os.close();
    			if (is != null)
    				is.close();
    		} catch (Exception e2) {}
    	}
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// A second instance in the same process skips init_settings, display sizing and activation
		// entirely.
		if(_this == null)
		{
			init_settings();
	        _this = this;
	        _dialog =  new Win32DialogView(this);

			// display size
		    WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay();
			// Kept in fields for the onCreateJNICallback call made later from onConnnectService.
			height = d.getHeight();
			width = d.getWidth();
			Log.e(TAG, "height="+height);
			Log.e(TAG, "width="+width);
			
			if(game_title.length() > 0) {				
				activation = new Activation(this, game_title);
				// Started after the bind request, so the service has two seconds to reach
				// onConnnectService.
				new ConnnectTimeout().start();
			}
			else {
				// A null storage string selects the list.txt search instead of checkVfsJNI.
				onConnnectService(null);
			}
		}
	}
	
	/**
	 * Sleeps two seconds, then reports failure only if connect is still false. A connection that
	 * arrives after the dialog still goes through onConnnectService.
	 */
	private class ConnnectTimeout extends Thread {
		public void run() {
			try {
				Thread.sleep(2 * 1000);
			} catch (InterruptedException e) {}
			if(!connect){
				Log.e(TAG, "Activation connect timeout");
				checkConnnectError();
			}
			else {
				Log.d(TAG, "Activation connect ok");
			}
		}
	}

	private void checkConnnectError(){
		// handler was created with the activity on the UI thread, so the dialog is built there and
		// not on the timeout thread.
		handler.post(new Runnable() {
			@Override
			public void run() {			
				 AlertDialog.Builder builder = new AlertDialog.Builder(Win32EmuActivity.this);
				 builder.setMessage("マーケットアプリに接続できません");
				 builder.setCancelable(false);
				 builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int id) {
				                Win32EmuActivity.this.finish();
				            }
				 });
				 AlertDialog alert = builder.create();
				 alert.show();
			}
		});
	}
	
	public void onConnnectService(String strage) {
		// Set before validation, so the timeout thread sees a connection even when the checks
		// below fail; failures get their own dialog.
		connect = true;
		int rc = 1;
		if(!create) {	
			if(strage != null){
				// Example: for "a,b", if a returns -4 and b returns 0, the game boots from b; if a
				// returned -8, b is never tried.
				for(String path : strage.split(",")){					
					vfs_path = path;
					if(activation != null) {
						// The model's uuid and id and the title go in as the device, member and
						// mail arguments.
						rc = checkVfsJNI(game_title, ui_path, vfs_path, activation.getVfsDEVICE(), activation.getVfsID(), activation.getVfsNAME());
					}
					else {
						// Without an Activation, fixed values are used and game_title is
						// overwritten.
						game_title = "evebench";
						rc = checkVfsJNI(game_title, ui_path, vfs_path, "test", "test", game_title);
					}					
					if(rc == 0){
						onCreateJNICallback(width, height, game_title, ui_path, vfs_path);
						break;
					}
					// only -4 moves on to the next storage path
					if(rc != -4) break;
				}	
			}
			else {								
				// Tries three roots in order; the first that has list.txt becomes vfs_path.
				FileInputStream is = null;				
				try {
				    vfs_path = Environment.getExternalStorageDirectory().getPath() + "/" + "win32e" + "/";
				    is = new FileInputStream(vfs_path +  "/" + "list.txt");
				} catch (FileNotFoundException e) {
					try {
						vfs_path = Environment.getExternalStorageDirectory().getPath() + "/" + "external_sd" + "/" + "win32e" + "/";
						is = new FileInputStream(vfs_path +  "/" + "list.txt");
					} catch (FileNotFoundException f) {
						try {
							vfs_path = "/mnt" + "/" + "extSdCard" + "/" + "win32e" + "/";
							is = new FileInputStream(vfs_path +  "/" + "list.txt");
						} catch (FileNotFoundException g) {}
					}
				}	
				// The stream only tests that the file exists, so it is closed at once.
				if(is != null) {
					try { is.close(); } catch (IOException e) {}
					ui_path = vfs_path;
					onCreateJNICallback(width, height, "", ui_path, vfs_path);
					rc = 0;
				}
				else rc = -3;
	        }
			
			if(rc == 0){	
				jni_boot = true;
			}
			else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Each listed negative code selects a message; any other nonzero code falls to the
				// default.
				switch(rc){
					case -2:
						builder.setMessage("商用異常(ERROR"+ rc +")");
						break;
					case -5:
					case -6:
					case -7:
						builder.setMessage("VFSが異常です。ゲームを再度DLしてください(ERROR"+ rc +")");
						break;
						
					case -8:
						builder.setMessage("VFSの認証に失敗しました。ゲームを再度DLしてください(ERROR"+ rc +")");
						break;
					
					case -9:
						builder.setMessage("VFSが途中で切れています。ゲームを再度DLしてください(ERROR"+ rc +")");
						break;
						
					case -1:
						builder.setMessage("必要なメモリが足りません(ERROR"+ rc +")");
						break;
					case -4:
					case -3:
						builder.setMessage("VFSがありません。ゲームをDLしてください(ERROR"+ rc +")");
						break;					
					default:
						builder.setMessage("予期しないエラー(ERROR"+ rc +")");
						break;
				}
				 builder.setCancelable(false);
				 builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
				     public void onClick(DialogInterface dialog, int id) {
				                Win32EmuActivity.this.finish();
				        }
				 });
				 AlertDialog alert = builder.create();
				 alert.show();
			}
			// Also set on failure, so a later service callback cannot retry the boot.
			create = true;
		}		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Before a successful boot, lifecycle events never reach native code.
		if(jni_boot)onResumeJNICallback();
	}
	
	@Override
	protected void onPause() {
		// Native code pauses before the superclass does.
		if(jni_boot)onPauseJNICallback();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(jni_boot)onStopJNICallback();
	}
	
	@Override
	protected void onDestroy() {
		if(jni_boot)onDestroyJNICallback();
		super.onDestroy();
		// Ending the process also discards the static _this, so the next launch runs the full
		// onCreate setup.
		System.exit(0);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("ActivityStatus", "onConfigurationChanged new orientation" + newConfig.orientation);
		if(jni_boot)onOrientationJNICallback(newConfig.orientation);
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Changed only inside the posted show and hide runnables, so it lags behind the calls that
	 * schedule them.
	 */
	boolean dialog_mode = false;
	
	public abstract void init_settings();

	private native int checkVfsJNI(String key, String ui, String vfs, String device, String member, String mail);
	private native void onCreateJNICallback(int width, int height, String key, String ui, String vfs);
	private native int command(int param);
	private native void onOrientationJNICallback(int type);
	private native void onResumeJNICallback();
	private native void onPauseJNICallback();
	private native void onStopJNICallback();
	private native void onDestroyJNICallback();


	/**
	 * Back is consumed on both down and up, so the default Back handling never runs; when no
	 * dialog is showing, the down event sends command 3.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (dialog_mode == false) {
					command(3);
				}
				return true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}

		return super.dispatchKeyEvent(event);
	}
	
	/**
	 * The overridden loadDataWithBaseURL clears page_finished, so later loading_wait calls wait
	 * for this page; returns before the load is even scheduled.
	 */
	public int writeHtml(final String html) {	
		Log.d("Win32EmuActivity", "writeHtml()");  	
		mHandler.post(new Runnable() {
            public void run() {
            	_dialog.loadDataWithBaseURL("about:blank", html, "text/html", "UTF-8", null);
            }
        });	
		return 0;
	}
	
	public int showDialog() {		
		mHandler.post(new Runnable() {
            public void run() {
            	_dialog.setVerticalScrollbarOverlay(true);
            	// Replaces the SDL view with the WebView; hideDialog swaps it back.
            	setContentView(_dialog);
            	_dialog.show();
            	_dialog.requestFocus(View.FOCUS_DOWN);
            	dialog_mode = true;
            }
        });		
		return 0;
	}
	
	/**
	 * Waits for the page load on the calling thread before scheduling the swap back to mSurface.
	 */
	public int hideDialog() {
		_dialog.loading_wait();
		mHandler.post(new Runnable() {
            public void run() {  
        		InputMethodManager im;
        		im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            	im.hideSoftInputFromWindow(_dialog.getWindowToken(), 0);
            	_dialog.hide();
            	setContentView(mSurface);
            	dialog_mode = false;
            }
        });	
		return 0;
	}
	
	public int setDialogItemValue(final int id, final String value) {
		_dialog.loading_wait();
		// escape the value so it stays inside the JavaScript string literal
		final String escaped = (value == null) ? null : value.replace("\\", "\\\\").replace("\"", "\\\"")
				.replace("\n", "\\n").replace("\r", "\\r");
		mHandler.post(new Runnable() {
            public void run() {
            	Log.d("Win32EmuActivity", "setDialogItemValue("+id+", \""+value +"\")");  
            	_dialog.loadUrl("javascript:document.getElementById("+ id + ").value=\"" + escaped + "\"");           	
            }
        });
		return 0;
	}
	
	/**
	 * Copies at most buf_len bytes of the value's default-charset bytes into buf, stopping after a
	 * zero byte. Example: for "abc" and buf_len 2, buf gets 'a','b'; with buf_len 10 it gets three
	 * bytes and no terminator is added.
	 */
	public int getDialogItemValue(final int id, byte[] buf, final int buf_len) {
		_dialog.loading_wait();
		// Marks the id as pending, so a value left from an earlier read cannot satisfy the wait
		// below.
		_dialog.html_elements.put(id, null);
	    
        mHandler.post(new Runnable() {
            public void run() {
            	_dialog.loadUrl("javascript:win32dialog.itemValue("+id+", document.getElementById(" + id + ").value)");
            }
        });
        
	    // wait until the JavaScript callback has delivered the value
	    synchronized (_dialog.html_elements) {
	    	// The loop covers spurious wakeups and notifications meant for other ids.
	    	while(_dialog.html_elements.get(id) == null) {try { _dialog.html_elements.wait(); } catch (InterruptedException e) { e.printStackTrace(); }}
	    }
	    byte[] wk_buf = _dialog.html_elements.get(id).getBytes();
	    int len = buf_len;
	    if (len > wk_buf.length) {
	    	len = wk_buf.length;
	    }
	    
	    for (int i = 0; i < len; i++) {
	    	buf[i] = wk_buf[i];
	    	if (wk_buf[i] == '\0') {
	    		break;
	    	}
	    }
	    Log.d("Win32EmuActivity", "getDialogItemValue("+id+")=\""+_dialog.html_elements.get(id) +"\"");
	    return 0;
	}
   
	Handler mHandler = new Handler();
		
    class Win32DialogView extends WebView {
	    private Handler requestFocusHandler = new Handler();
    	/**
    	 * Shared between the waiting caller and the JavaScript bridge; both lock the map itself,
    	 * which lets notifyAll in itemValue wake the waiter.
    	 */
    	Map<Integer,String> html_elements = Collections.synchronizedMap(new HashMap<Integer,String>());
	    /**
	     * Written by the client callbacks and polled by loading_wait from other threads.
	     */
	    volatile boolean page_finished = false;
	    
	    public Win32DialogView(Context context) {
			super(context);
			getSettings().setJavaScriptEnabled(true);
			// The bridge name matches the win32dialog object used in getDialogItemValue's script.
			// The bridge and the page client are separate instances, but both write the outer
			// page_finished.
			this.addJavascriptInterface(new Win32DialogViewClient(), "win32dialog");
			setWebViewClient(new Win32DialogViewClient());
		}
	    
	    @Override
	    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
	    	page_finished = false;
	    	super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	    }
	    
	    /**
	     * Polls every 10 ms until onPageFinished, which WebViewClient delivers on the UI thread,
	     * so callers must run on another thread.
	     */
	    public void loading_wait() {
	    	while(page_finished == false) {try { Thread.sleep(10); } catch (InterruptedException e) { e.printStackTrace(); }}
	    	requestFocusHandler.post(new Runnable() {
                public void run() {
                	requestFocus(View.FOCUS_DOWN);
                }
			});			
	    }
	    
	    private boolean _shown = false;
	    
	    public void show() {
	    	_shown = true;
	    }
	    
	    public void hide() {
	    	_shown = false;
	    }
	    
	    /**
	     * Reports only the show/hide flag, not real view visibility.
	     */
	    @Override
	    public boolean isShown() {
	    	return _shown;
	    }	    

	    class Win32DialogViewClient extends WebViewClient {
	    	@Override
	    	public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    		Log.d("Win32DialogViewClient", "onPageStarted");
	    		page_finished = false;
	    	}
	    	@Override
			public void onPageFinished(WebView view, String url) {
				Log.d("Win32DialogViewClient", "onPageFinished");
				page_finished = true;
			}
	    	
	    	public void clickButton(int id) {
	    		Log.d("Win32DialogViewClient", "clickButton("+id+") !!!");
	    		// For non-negative ids the argument is negative, apart from the 3 sent for Back;
	    		// for example id 5 gives -2147483643.
	    		command(Integer.MIN_VALUE + id);
	    	}
	    	
	    	/**
	    	 * Runs on the JavaScript bridge thread and wakes any getDialogItemValue waiting on the
	    	 * map.
	    	 */
	    	public void itemValue(int id, String value) {
	    		synchronized (html_elements) {
	    			// an item without a value reads as empty
	    			html_elements.put(id, value == null ? "" : value);
	    			html_elements.notifyAll();
	    		}
	    	}
	    }
	}
}
