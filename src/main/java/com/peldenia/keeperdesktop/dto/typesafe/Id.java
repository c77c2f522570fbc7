/*
 * Base for string identifiers whose subclasses stay unequal to each other even when they wrap the
 * same string.
 */
package com.peldenia.keeperdesktop.dto.typesafe;

public class Id implements Comparable<Id> {
	
	private final String id;
	
	public Id(String id) {
		this.id = id;
	}
	
	public String get() {
		return id;
	}
	
	@Override
	public String toString() {
		return getClass().getSimpleName()+"="+id;
	}
	
	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
	public boolean equals(Id obj) {
		if (obj == null) return false;
		// Exact class comparison makes RecordUID("a") unequal to TeamUID("a").
		if (obj.getClass() != this.getClass()) return false;
		
		return id.equals(obj.id);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Id) {
			return equals((Id)obj);
		} else {
			return false;
		}
	}

	@Override
	public int compareTo(Id o) {
		// Orders by the string only, ignoring the subclass.
		return id.compareTo(o.id);
	}
	
}
