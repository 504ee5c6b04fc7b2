/*
 * Holds one project's values in memory and names the database columns they map to, which DBHelper
 * uses to build the table and to read and write rows. Only code in the same package can set the
 * id, so callers elsewhere get ids from the database and cannot assign them.
 */
package com.prironex.wey_tek.model;

import android.provider.BaseColumns;

public class Project implements BaseColumns{

	public final static String NAME = "name";
	public final static String AMOUNT_TRANSFERRED = "amountTransferred";
	public final static String AMOUNT_TRANSFERRED_UNIT = "amountTransferredUnit";
	public final static String AMOUNT_TRANSFERRED_COMBINED_LB = "amountTransferredCombinedLb";
	public final static String AMOUNT_TRANSFERRED_TIME = "amountTransferredTime";
	/**
	 * The column name differs from the constant's name: the duration is stored under
	 * "timeDuration".
	 */
	public final static String AMOUNT_TRANSFERRED_DURATION = "timeDuration";
	public final static String NOTES = "notes";
	
	private String mName;
	private double mAmountTransferred;
	private int mAmountTransferredUnit;
	private long mAmountTransferredTime;
	private String mTimeDuration;
	String mNotes;

	/**
	 * Stays 0 until DBHelper sets it from the row's _ID.
	 */
	private int _id;
	
	public int getId(){
		return _id;
	}
	
	void setId(int id){
		_id = id;
	}
	
	public String getName(){
		return mName;
	}
	
	public void setName(String name){
		mName = name;
	}
	
	public double getAmountTransferred() {
		return mAmountTransferred;
	}
	
	public int getAmountTransferredUnit(){
		return mAmountTransferredUnit;
	}

	/**
	 * The amount and unit are set together, so the stored amount always carries the unit it was
	 * given with.
	 */
	public void setAmountTransferred(double amount, int unit) {
		mAmountTransferred = amount;
		mAmountTransferredUnit = unit;
	}

	public long getAmountTransferredTime() {
		return mAmountTransferredTime;
	}

	public void setAmountTransferredTime(long timeStamp) {
		mAmountTransferredTime = timeStamp;
	}
	
	public void setTimeDuration(String duration){
		mTimeDuration = duration;
	}
	
	public String getTimeDuration(){
		return mTimeDuration;
	}
	
	public void setNotes(String notes){
		mNotes = notes;
	}
	
	public String getNotes(){
		return mNotes;
	}
}
