/*
 * Holds a placed order: total amount, item count, date text, address and the ordered items with
 * their quantities. Only the constructor sets these fields, and total_items has no getter here.
 */
package com.obvivo.zennezo.model;

import java.util.ArrayList;

public class Order {
	ArrayList<Ordered_item> items = new ArrayList<Ordered_item>();
	int total_amount, total_items;
	String date_of_order;
	String address;
	
	public Order(){
		
	}
	
	public Order(int t, String date, int total_items, ArrayList<Ordered_item> i, String a){
		total_amount = t;
		date_of_order = date;
		this.total_items = total_items;
		items = i;
		address = a;
	}
	public String get_address(){
		return address;
	}
	public int get_total_amount(){
		return total_amount;
	}
	public ArrayList<Ordered_item> get_items(){
		return items;
	}
	public String get_date(){
		return date_of_order;
	}
}
