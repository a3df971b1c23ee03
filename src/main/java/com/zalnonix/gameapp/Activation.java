/*
 * Binds to a separate activation service on construction and, once it connects, reads an
 * ActivationModel from it over the binder interface. If the model's status is true, control passes
 * to the activity's onConnnectService with the model's storage string. Otherwise a dialog that
 * cannot be cancelled offers only Exit, which finishes the activity. Until the connection delivers
 * a model, the getters read the default model made by ActivationModel's no-argument constructor,
 * so their values depend on the connection having completed first.
 */
package com.zalnonix.gameapp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.zalnonix.service.ActivationModel;
import com.zalnonix.service.ActivationServiceInterface;

import jp.privara.akiyuki.win32emu.Win32EmuActivity;

public class Activation {
	static final String LOG_TAG = "Activation";
	private Win32EmuActivity act;
	
	private ActivationServiceInterface activationServiceInterface_ = null;
	/**
	 * Placeholder until onServiceConnected replaces it with the model read from the service.
	 */
	private ActivationModel activationModel = new ActivationModel();
	private String resultStr = "";
	private String name;
	
	private ServiceConnection serviceConnection = new ServiceConnection(){
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(LOG_TAG, "onServiceDisconnected");
			activationServiceInterface_ = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(LOG_TAG, "onServiceConnected");
			activationServiceInterface_ = ActivationServiceInterface.Stub.asInterface(service);
			
			try {
				// The getters below return whatever this call produced, including a record that
				// the Parcel constructor reset after a hash mismatch.
				activationModel = activationServiceInterface_.read(); 
				
				if(activationModel.getStatuse()){
					act.onConnnectService(activationModel.getStrage());
					return;
				}
				else {
					 AlertDialog.Builder builder = new AlertDialog.Builder(act);
					 builder.setMessage("認証状態が不活性です");
					 builder.setCancelable(false);
					 builder.setPositiveButton("Exit", new DialogInterface.OnClickListener() {
					            public void onClick(DialogInterface dialog, int id) {
					                act.finish();
					            }
					 });
					 AlertDialog alert = builder.create();
					 alert.show();					 
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} 
			
			return;
		}
	};	

	public Activation(Win32EmuActivity act, String name) {
		this.act = act;
		this.name = name;
		// The service is located by its action string, and the binding result only decides whether
		// a failure is logged.
		Intent intent = new Intent("com.zalnonix.service.ActivationServiceInterface");        
        if(!act.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
        	Log.d(LOG_TAG, "bindService error");         
	}
	
	public boolean getStatuse(){
		return activationModel.getStatuse();
	}

	public String getVfsDEVICE(){
		return activationModel.getUuid();
	}
	
	public String getVfsID(){
		return activationModel.getId();
	}
	
	/**
	 * Comes from the constructor argument, not from the service.
	 */
	public String getVfsNAME(){
		return name;
	}

	@Override
	public String toString(){
		return resultStr;
	}

}
