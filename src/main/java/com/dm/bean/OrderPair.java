/*
 * Parses sort specifications such as "name:asc,age:desc" into an ordered list of field and
 * direction pairs, with direction held as ASCENDING 0 or DESCENDING 1.
 */
package com.dm.bean;

import java.util.ArrayList;
import java.util.List;

public class OrderPair {
	public  static final int ASCENDING = 0 ;
	public static final int DESCENDING = 1 ; 
	protected String field;
	public int direction;
	
	public OrderPair(){
		
	}
	
	public OrderPair(String field, int direction){
		this.field = field;
		this.direction = direction;
	}

	/**
	 * Only the exact, case-sensitive text "asc" gives ASCENDING; "ASC" or "desc" both give
	 * DESCENDING, and a null string throws NullPointerException.
	 */
	public OrderPair(String field, String string) {
		this.field = field;
		if (string.equals("asc")){
			this.direction = ASCENDING;
		}else{
			this.direction = DESCENDING;
		}
	}

	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public int getDirection() {
		return direction;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	/**
	 * Splits on ":" and trims each side, so " name : asc " works; text without a colon throws
	 * ArrayIndexOutOfBoundsException, and anything after a second colon is ignored.
	 */
	public static OrderPair generate(String orderPair){
		String[] twoSections = orderPair.split(":");
		return new OrderPair( twoSections[0].trim()  , twoSections[1].trim());
	}
	
	/**
	 * A null input returns null, not an empty list; "a:asc,b:desc" yields two pairs in input
	 * order.
	 */
	public static List<OrderPair> generateAll (String orderPairs){
		List<OrderPair> result = new ArrayList<>();
		if( null == orderPairs){
			return null;
		}else{
			String[] everyOrderPairs = orderPairs.split(",");
			for(String orderPair : everyOrderPairs){
				result.add( OrderPair.generate(orderPair) );
			}
		}
		return result;
	}

}
