/*
 * Pairs an Item with its ordered quantity; both are fixed at construction.
 */
package com.obvivo.zennezo.model;

public class Ordered_item {
	Item item;
	int ordered_quantity;
	
	public Ordered_item(Item i, int q){
		this.item = i;
		this.ordered_quantity = q;
	}
	
	public Item get_item(){
		return item;
	}
	
	public int get_ordered_quantity(){
		return ordered_quantity;
	}
}
