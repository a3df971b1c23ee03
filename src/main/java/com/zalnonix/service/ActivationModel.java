/*
 * Holds an activation record (a status flag, two identifier strings and a storage string) and
 * carries it across processes as a Parcelable. writeToParcel writes a version tag, uuid, id,
 * status as "T" or "F", storage and a hash, and the Parcel constructor reads them back in that
 * same order. The record is kept only when the version tag matches and the recomputed hash equals
 * the one read; otherwise init resets every field. The hash covers status, uuid and id plus a
 * fixed key, but not the storage string.
 */
package com.zalnonix.service;

import android.os.Parcel;
import android.os.Parcelable;

public class ActivationModel implements Parcelable {
	static final String LOG_TAG = "ActivationModel";

    public boolean trsflag = false;
    
    private boolean statuse;
    private String uuid;
    private String id;
    private String strage;
    
    public static final String version = "V1.0.0";
    
    public ActivationModel() {
    	init();
	}

    private ActivationModel(Parcel in) {
    	init();
    	
    	String rc = in.readString();
    	// On a version mismatch nothing more is read and the defaults from init remain.
    	if(rc.equals(version)){
	    	setUuid(in.readString());
	    	setId(in.readString());
	    	setStatuse((in.readString().equals("T")) ? true : false);
	    	setStrage(in.readString());
	    	String hash = getHash();
	    	String rep_hash = in.readString();
	    	// A mismatch discards the whole record, so the receiver sees status false.
	    	if(!hash.equals(rep_hash))
	    		init();

    	}
    } 
        
    public ActivationModel(boolean statuse, String uuid, String id, String strage) {
    	setUuid(uuid);
		setId(id);
		setStatuse(statuse);
		setStrage(strage);
	}

    private void init() {
		setUuid("");
		setId("");
		setStatuse(false);
		setStrage("");
	}
    
    public void setStatuse(boolean statuse) {
		this.statuse = statuse;
	}

    public boolean getStatuse() {
		return statuse;
	}

    public String getUuid() {
		return uuid;
	}

    public void setUuid(String uuid) {
		this.uuid = uuid;
	}
    
    public String getId() {
		return id;
	}

    public void setId(String id) {
		this.id = id;
	}
    
    public void setStrage(String strage) {
		this.strage = strage;
	}

    public String getStrage() {
		return strage;
	}
    
    public String getHash(){
		final String key = "HASH_KEY_PLACEHOLDER";
		String tmp = "";
		// Appending a boolean adds "true" or "false", unlike the "T"/"F" form used in the parcel.
		tmp += getStatuse();
		tmp += getUuid();
		tmp += getId();
		tmp += key;
		return HashUtils.createHashHex(tmp);   
    }
    
    public static final Creator<ActivationModel> CREATOR = new Creator<ActivationModel>(){
		@Override
		public ActivationModel createFromParcel(Parcel source) { return new ActivationModel(source); }
		@Override		
		public ActivationModel[] newArray(int size) { return new ActivationModel[size]; }
	};

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(version);
		dest.writeString(getUuid());
		dest.writeString(getId());
		dest.writeString((getStatuse()) ? "T" : "F");
		dest.writeString(getStrage());
		dest.writeString(getHash());
	}
}
