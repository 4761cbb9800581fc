/*
 * Holds one service's order lines: a map from item id to quantity, parallel lists of ids and Item
 * objects in the order they were first added, and running totals of units and amount.
 */
package com.obvivo.zennezo.model;

import java.util.ArrayList;
import java.util.HashMap;

public class Cart {
	
    int total_amount = 0, main_total_amount = 0 ,discount = 0;
    ArrayList<Integer> items_id_list = new ArrayList<Integer>();
    ArrayList<Item> Items_list = new ArrayList<Item>();
    int total_items = 0;
    HashMap<Integer, Integer> Items = new HashMap<Integer, Integer>();
    
    /**
     * qn is the new absolute quantity, and the totals move by the difference; going from 2 to 3 at
     * unit price 50 adds 1 to total_items and 50 to total_amount.
     */
    public void 
    add_amount(int unit_price, int item_id, int qn, Item item){
    	int pre_qn = 0;
    	if(Items.containsKey(item_id)){
    		pre_qn = Items.get(item_id);
    	}
    	Items.put(item_id, qn);
    	if(qn > 0 && !items_id_list.contains(item_id)){
    		items_id_list.add(item_id);
    		Items_list.add(item);
    	}
    	total_items = total_items - pre_qn + qn;
    	total_amount = total_amount - pre_qn*unit_price + qn*unit_price;
    }
    public void 
    minus_amount(int unit_price, int item_id, int qn, Item item){
    	int pre_qn = 0;
    	if(Items.containsKey(item_id)){
    		pre_qn = Items.get(item_id);
    	}
    	Items.put(item_id, qn);
    	if( qn==0 ){
    		Items.remove(item_id);
    		// The Item is removed at the id's position before the id itself, because that position
    		// is read from items_id_list.
    		int index = items_id_list.indexOf(item_id);
    		Items_list.remove(index);
    		for(int i=0; i<items_id_list.size(); i++){
    			int temp_id = items_id_list.get(i);
    			if(item_id == temp_id){
    				items_id_list.remove(i);
    				break;
    			}
    		}
    	}
    	total_items = total_items - pre_qn + qn;
    	total_amount = total_amount - pre_qn*unit_price + qn*unit_price;
    }
    
    public int   get_total_amount(){
    	return total_amount;
    }
    
    /**
     * Builds "id::quantity" pairs joined by commas, such as "12::2,15::1". The first id is read
     * before any check, so the cart must hold at least one item.
     */
    public String get_item_ids_to_string(){
    	String result = String.valueOf(items_id_list.get(0)) + "::" + String.valueOf(Items.get(items_id_list.get(0)));
    	for(int i=1; i<items_id_list.size(); i++){
    		result = result + "," + String.valueOf(items_id_list.get(i)) + "::" + String.valueOf(Items.get(items_id_list.get(i))) ;
    	}
    	return result;
    }
    public int get_item_qn(int key){
    	if(Items.containsKey(key)){
    		return Items.get(key);
    	}else{
    		return 0;
    	}
    }
    public ArrayList<Item> get_items_list(){
    	return Items_list;
    }
    public int get_total_items(){
    	return total_items;
    }
    public int get_discount(){
    	return discount;
    }
}
