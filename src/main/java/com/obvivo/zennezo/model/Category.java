/*
 * Holds one category: its name and id, its subcategories, a list of items and a flag telling
 * whether its data has been fetched. Both lists are kept by reference as passed in.
 */
package com.obvivo.zennezo.model;

import java.util.ArrayList;

public class Category {
	String category_name = "";
	ArrayList<Item> best_selling_items = new ArrayList<Item>();
	ArrayList<SubCategory> subCategory_list = new ArrayList<SubCategory>();
	boolean isDataFetched = false;
	int category_id;
	public Category(){
		
	}
	public Category(String cat_name, int category_id, ArrayList<SubCategory> subCategory_list, ArrayList<Item> items){
		this.category_name = cat_name;
		this.category_id = category_id;
		this.subCategory_list = subCategory_list;
		this.best_selling_items = items;
	}
	public String get_name() {
		return this.category_name;
	}
	public void set_items(ArrayList<Item> items){
		this.best_selling_items = items;
	}
	/**
	 * Collects the subcategory names in list order.
	 */
	public ArrayList<String> subCatName(){
		ArrayList<String> subcatName = new ArrayList<String>();
		for(int s=0; s < subCategory_list.size(); s++){
			subcatName.add(subCategory_list.get(s).get_name()); 
		}
		return subcatName;
	}
	/**
	 * Returns null when no subcategory has the id, so callers must check the result.
	 */
	public SubCategory get_sub_cat(int id){
		for(int i=0; i<subCategory_list.size(); i++){
			if(subCategory_list.get(i).get_id() == id){
				return subCategory_list.get(i);
			}
		}
		return null;
	}
	public int get_id() {
		return this.category_id;
	}
	public ArrayList<Item> get_itemList(){
		return this.best_selling_items;
	}
	public ArrayList<SubCategory> get_subCatList(){
		return this.subCategory_list;
	}
	/**
	 * The fetched flag starts false and changes only through this setter.
	 */
	public void set_isDataFetched(boolean value) {
		isDataFetched = value;
	}
	public boolean get_isDataFetched() {
		return isDataFetched;
	}
}
