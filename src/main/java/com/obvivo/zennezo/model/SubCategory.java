/*
 * Holds one subcategory's name and id, its items, a next_url string and a fetched flag. next_url
 * stays null until set_next_url is called, and set_items replaces the item list rather than adding
 * to it.
 */
package com.obvivo.zennezo.model;

import java.util.ArrayList;

public class SubCategory {
	String subCategory_name = "", next_url;
	int subCategory_id;
	ArrayList<Item> items = new ArrayList<Item>();
	boolean isDataFetched = false;
	
	public SubCategory(String subcat_name, int subcategory_id){
		this.subCategory_name = subcat_name;
		this.subCategory_id = subcategory_id;
	}
	public void set_items(ArrayList<Item> list){
		this.items = list;
	}
	public void set_next_url(String url){
		this.next_url = url;
	}
	public String get_next_url(){
		return this.next_url;
	}
	public String get_name() {
		return this.subCategory_name;
	}
	public int get_id() {
		return this.subCategory_id;
	}
	public ArrayList<Item> get_itemList(){
		return this.items;
	}
	public void set_isDataFetched(boolean isDataFetched) {
		this.isDataFetched = isDataFetched;
	}
	public boolean get_isDataFetched() {
		return isDataFetched;
	}
}
