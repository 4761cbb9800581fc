/*
 * Holds one product: name, image path and size text, with price and discount as strings that the
 * list adapter parses into whole numbers. It also holds the item's id, the service it belongs to
 * and its stock limit.
 */
package com.obvivo.zennezo.model;

public class Item {
	String item_name = "";
	String image = "";
	String price = "";
	String discount = "";
	String quantity = "";
	/**
	 * The 10 is always overwritten, because the constructor sets max_stock.
	 */
	int item_id = 0, max_stock = 10;
	Service service;
	public Item(String i_n, String image, String price, int id, String quantity, String discount, Service service, int ms){
		this.item_name = i_n;
		this.price = price;
		this.image = image;
		this.item_id = id;
		this.quantity = quantity;
		this.discount = discount;
		this.service = service;
		this.max_stock = ms;
	}
	public String get_item_name() {
		return item_name;
	}
	public String get_image() {
		return image;
	}
	public String get_price() {
		return price;
	}
	public String get_discount() {
		return discount;
	}
	public int get_item_id() {
		return item_id;
	}
	public String get_quantity(){
		return this.quantity;
	}
	public Service get_service(){
		return this.service;
	}
	public int get_max_stock(){
		return max_stock;
	}
}
