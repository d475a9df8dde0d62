package me.calvolor.antispam;

/**
 * An int that can be changed in place, so a count kept in a map is updated without a new put.
 */
public class MutableInteger {
	private int value;
	
	public MutableInteger(int value) {
		this.value = value;
	}
	
	/**
	 * Wraps to Integer.MIN_VALUE past Integer.MAX_VALUE, as int arithmetic does.
	 */
	public void increment() {
		value++;
	}
	
	public void decrement() {
		value--;
	}
	
	public int intValue() {
		return value;
	}
}
