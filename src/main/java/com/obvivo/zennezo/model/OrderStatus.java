/*
 * Holds the state of one order: its id, address, final amount, status text, ordered items, a map
 * from integer key to service string, a list of service ids and a popup flag. Only the popup flag
 * can change after construction, through setPopup.
 */
package com.obvivo.zennezo.model;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderStatus {
	ArrayList<Ordered_item> oItems = new ArrayList<Ordered_item>();
	HashMap<Integer, String> services = new HashMap<Integer, String>();
	boolean show_popup = false;
	ArrayList<Integer> service_id;
	String id, address, status;
	int final_amount;
	
	public OrderStatus(){
		
	}
	
	public OrderStatus(String id, String a, int f_amount, String s, ArrayList<Ordered_item> i, HashMap hMap, ArrayList<Integer> sId, boolean show_popup){
		this.id = id;
		address = a;
		final_amount = f_amount;
		status = s;
		oItems = i;
		services = hMap;
		service_id = sId;
		this.show_popup = show_popup;
	}
	
	public String get_id(){
		return id;
	}
	public String get_address(){
		return address;
	}
	public int get_final_amount(){
		return final_amount;
	}
	public String get_status(){
		return status;
	}
	public ArrayList<Ordered_item> get_items(){
		return oItems;
	}
	public boolean getPopup(){
		return this.show_popup;
	}
	public void setPopup(boolean value){
		this.show_popup = value;
	}
	public ArrayList<Integer> get_service_id(){
		return this.service_id;
	}
	public HashMap<Integer,String> get_services(){
		return this.services;
	}
}
