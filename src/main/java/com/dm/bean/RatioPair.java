/*
 * Holds one value that is either a percentage or a fixed amount, applied to a total by calc; the
 * boxed setters map null to false or 0.
 */
package com.dm.bean;

public class RatioPair {
	private boolean ratio ;
	private float value;
	
	
	public boolean isRatio() {
		return ratio;
	}
	public void setRatio(boolean ratio) {
		this.ratio = ratio;
	}
	/**
	 * null 视为 false
	 */
	public void setRatio(Boolean ratio) {
		this.ratio = ratio==null ? false : ratio;
	}
	public float getValue() {
		return value;
	}
	public void setValue(float value) {
		this.value = value;
	}
	/**
	 * null 视为 0
	 */
	public void setValue(Float value) {
		this.value = value ==null ? 0 : value;
	}
	/**
	 * With ratio true and value 10, calc(250) gives 25; with ratio false it returns 10 whatever
	 * the total.
	 */
	public float calc(float total){
		return ratio ?
				total * value / 100 : value ;
	}	
}
