/*
 * Describes one service: name, id, minimum delivery time, a delivery charge and the order amount
 * below which Carts adds that charge, an image, a coming-soon value and its categories.
 */
package com.obvivo.zennezo.model;

import java.util.ArrayList;

public class Service {
	String service_name;
	int service_id, delivery_time_min;
	float delivery_charge, delivery_min_amount;
	boolean isDataFetched = false;
	ArrayList<Category> list = new ArrayList<Category>();
	String image;
	int isComingSoon;
	public Service(){
		
	}
	public Service(String name, int id, int min, float dc, float dma, String image, int isComingSoon) {
		this.service_name = name;
		this.service_id = id;
		this.delivery_time_min = min;
		this.delivery_charge = dc;
		this.delivery_min_amount = dma;
		this.image = image;
		this.isComingSoon = isComingSoon;
	}
	public String get_name() {
		return service_name;
	}
	public int get_id() {
		return service_id;
	}
	public void set_categoryList(ArrayList<Category> list){
		this.list = list;
	}
	public ArrayList<Category> get_categoryList(){
		return this.list;
	}
	public float get_delivery_charge(){
		return this.delivery_charge;
	}
	public int get_delivery_time_min(){
		return this.delivery_time_min;
	}
	public float get_delivery_min_amount(){
		return this.delivery_min_amount;
	}
	public String get_image(){
		return image;
	}
	/**
	 * Returns the isComingSoon integer widened to float.
	 */
	public float get_status(){
		return isComingSoon;
	}
	public void set_isDataFetched(boolean isDataFetched) {
		this.isDataFetched = isDataFetched;
	}
	public boolean get_isDataFetched() {
		return isDataFetched;
	}
	/**
	 * When no category matches the id, returns a new empty Category rather than null, so callers
	 * get an empty name and no subcategories.
	 */
	public Category get_category_id(int id) {
		Category category = new Category();
		for(int i=0; i<list.size(); i++){
			if(list.get(i).get_id() == id){
				category = list.get(i);
				break;
			}
		}
		return category;
	}
}
