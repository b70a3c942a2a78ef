/*
 * Holds one search result as plain fields with getters and setters and no validation; each setter
 * stores its value as given and each getter returns it.
 */
package com.vallenor.adhoc;

public class adhoc_SearchResults {
	
	/**
	 * Stays 0 until setID is called; cur_mood likewise starts at 0.
	 */
	private int id;
	/**
	 * String fields start as "" so their getters return empty text, not null, unless a setter is
	 * given null.
	 */
	private String name = "";
	private String devtype = "";
	private String fixid = "";
	private String distance = "";
	private String locage = "";
	/**
	 * Kept exactly as given; nothing in this class unscrambles it.
	 */
	private String scrambled = "";
	private String label1 = "";
	private String label2 = "";
	private String label3 = "";
	private int cur_mood = 0;
	/**
	 * Read back through getBtntxt rather than a getButton method.
	 */
	private String button = "";
	private String checkboxmenu = "";
	/**
	 * Starts unchecked; written by setchecked and read by getchecked.
	 */
	private boolean checked = false;
	
	public void setName(String value){
		this.name = value;
	}
	
	public void setDevType(String value){
		this.devtype = value;
	}
	
	public void setFixID(String value){
		this.fixid = value;
	}
	
	public void setlabel1(String value){
		this.label1 = value;
	}
	
	public void setID(int value){
		this.id = value;
	}
	
	public void setchecked(boolean value){
		this.checked = value;
	}

	public void setlabel2(String value){
		this.label2 = value;
	}

	public void setlabel3(String value){
		this.label3 = value;
	}
	
	public void setMood(int value){
		this.cur_mood = value;
	}
	
	public void setButton(String value){
		this.button = value;
	}
	
	public void setcheckboxmenu(String value){
		this.checkboxmenu = value;
	}
	
	public String getName(){
		return this.name;
	}
	
	public String getDevType(){
		return this.devtype;
	}
	
	public String getFixID(){
		return this.fixid;
	}
	
    public int getID() {
        return this.id;
    }
    
    public boolean getchecked() {
        return this.checked;
    }
    
	public String getlabel1(){
		return this.label1;
	}
	
	public String getlabel2(){
		return this.label2;
	}

	public String getlabel3(){
		return this.label3;
	}
	
	public String getcheckboxmenu(){
		return this.checkboxmenu;
	}
	
	public String getBtntxt(){
		return this.button;
	}
	
	public String getScrambled(){
		return this.scrambled;
	}

	public void setdistance(String value){
	this.distance = value;
}

	public void setScrambled(String value) { this.scrambled = value; }

	public String getdistance(){
	return this.distance;
}
	
	public void setlocage(String value){
		this.locage = value;
	}
	
	public String getlocage(){
		return this.locage;
	}
	
	public int getmood(){
		return this.cur_mood;
	}
	
}
