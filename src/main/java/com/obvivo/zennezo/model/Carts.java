/*
 * Splits the order into one Cart per service, kept in three parallel lists (services, their names,
 * their carts) that share indices. add_amount appends to all three when a service first appears,
 * and minus_amount removes from all three when its cart empties; services are matched by name.
 * Totals, delivery charges and the strings for server calls are summed over the carts. Services
 * whose name contains "offer" are left out of coupon checks, delivery charges and the promo-code
 * string, and each add or remove clears the applied coupon.
 */
package com.obvivo.zennezo.model;

import com.zennezo.Common;

import java.util.ArrayList;

public class Carts {
	ArrayList<Service> services_ordered = new ArrayList<Service>();
	ArrayList<String> services_name_ordered = new ArrayList<String>();
	ArrayList<Cart> carts = new ArrayList<Cart>();
	int coupon_discount = 0;
	
	public Carts(){
	}
	public int get_couponDiscount(){
		return coupon_discount;
	}
	/**
	 * True when at least one ordered service is not an offer service.
	 */
	public boolean can_apply_coupon(){
		for(int i=0; i<carts.size(); i++){
			if(!services_name_ordered.get(i).toLowerCase().contains("offer")){
				return true;
			}
		}
		return false;
	}
	public void setCouponDiscount(int coupon_amount){
		coupon_discount = coupon_amount;
		Common.coupon_applied = false;
	}
	public void update_coupon_discount(){
		
	}
	/**
	 * Returns 0 when any ordered service name contains "offer", otherwise 1.
	 */
	public int is_offer_applied(){
		for(int i=0; i<carts.size(); i++){
			if(services_name_ordered.get(i).toLowerCase().contains("offer")){
				return 0;
			}
		}
		return 1;
	}
	public int get_count_ordered_services(){
		int result = 0;
		for(int i=0; i<services_ordered.size(); i++){
			if(!services_name_ordered.get(i).toLowerCase().contains("offer")){
				result++;
			}
		}
		return result;
	}
	/**
	 * Gives "serviceId:cartTotal" for each non-offer service joined by ";;", such as
	 * "4:150;;7:300".
	 */
	public String services_vs_total_for_promo_code_api(){
		String result = "";
		for(int i=0; i<services_ordered.size(); i++){
			if(!services_name_ordered.get(i).toLowerCase().contains("offer")){
				if(result.equals("")){
					result = services_ordered.get(i).get_id()+":"+carts.get(i).get_total_amount();
				}else{
					result = result + ";;" + services_ordered.get(i).get_id()+":"+carts.get(i).get_total_amount();
				}
			}
		}
		return result;
	}
	public void 
	add_amount(int unit_price, int item_id, int qn, Item item){
		// Any change to the cart resets the coupon: the applied flag is set to false, the id to -1
		// and the discount to 0.
		Common.coupon_applied = false;Common.coupon_id=-1; coupon_discount=0;
		Service service = item.get_service();
		if(services_name_ordered.contains(service.get_name())){
			int index = services_name_ordered.indexOf(service.get_name());
			carts.get(index).add_amount(unit_price, item_id, qn, item);
		}else{
			services_ordered.add(service);
			services_name_ordered.add(service.get_name());
			Cart cart = new Cart();
			cart.add_amount(unit_price, item_id, qn, item);
			carts.add(cart);
		}
		setCouponDiscount(0);
	}
	public void 
	minus_amount(int unit_price, int item_id, int qn, Item item){
		Common.coupon_applied = false;Common.coupon_id=-1; coupon_discount=0;
		Service service = item.get_service();
		int index = services_name_ordered.indexOf(service.get_name());
		Cart cart = carts.get(index);
		cart.minus_amount(unit_price, item_id, qn, item);
		if(cart.get_items_list().size()==0){
			carts.remove(index);
			services_ordered.remove(index);
			services_name_ordered.remove(index);
		}
		setCouponDiscount(0);
	}
	
	public int get_discount(){
		float discount = 0;
		for(int i=0; i<carts.size(); i++){
			discount += (float)carts.get(i).get_discount() ;
		}
		return (int) ( ((float)get_couponDiscount() ) + discount);
	}
	
	public int get_total_amount(){
		float total_amount = 0;
		for(int i=0; i<carts.size(); i++){
			total_amount += (float)carts.get(i).get_total_amount() ;
		}
		return (int)total_amount;
	}
	public int get_total_items(){
		int total_items = 0;
		for(int i=0; i<carts.size(); i++){
			total_items += carts.get(i).get_total_items() ;
		}
		return total_items;
	}
	
	public ArrayList<Cart> get_cart_list(){
		return carts;
	}
	public ArrayList<Service> get_service_list(){
		return services_ordered;
	}
	public ArrayList<String> get_service_name_list(){
		return services_name_ordered;
	}
	public Service get_service(int index){
		Service service = services_ordered.get(index);
		return service;
	}
	/**
	 * Returns the first positive quantity found; when no cart holds the id, the result is 0.
	 */
	public int get_item_qn(int id){
		int result = 0;
		for(int i=0; i<carts.size(); i++){
			result = carts.get(i).get_item_qn(id) ;
			if(result>0){
				break;
			}
		}
		return result;
	}
	/**
	 * Each non-offer service whose cart total is below its delivery minimum adds its delivery
	 * charge; a minimum of 200, a total of 150 and a charge of 20 add 20.
	 */
	public int get_delivery_charges(){
		float result = 0;
		if(services_name_ordered.size() > 0){
			for(int i=0; i<carts.size(); i++){
				if(!services_name_ordered.get(i).toLowerCase().contains("offer")){
					if(services_ordered.get(i).get_delivery_min_amount() > carts.get(i).get_total_amount()){
						result = result + services_ordered.get(i).get_delivery_charge();
					}
				}
			}
			return (int) result;
		}else{
			return (int) result;
		}
	}
	public String get_item_ids_to_string(){
		String result = "";
		for(int i=0; i<carts.size(); i++){
			if(i==0){
				result = carts.get(i).get_item_ids_to_string() ;
			}else{
				result = result + "," + carts.get(i).get_item_ids_to_string() ;
			}
		}
		return result;
	}
	
	/**
	 * Adds the cart totals and delivery charges and subtracts the discounts; totals of 150 and
	 * 300, delivery of 20 and a coupon of 0 give 470.
	 */
	public int get_main_total(){
		float result = 0;
		for(int i=0; i<carts.size(); i++){
			result = result + (float) carts.get(i).get_total_amount();
		}
		return (int) (result + (get_delivery_charges()-get_discount()));
	}
	public ArrayList<Item> get_items_list(){
		ArrayList<Item> result = new ArrayList<Item>();
		for(int i=0; i<carts.size(); i++){
			result.addAll(carts.get(i).get_items_list());
		}
		return result;
	}
}
