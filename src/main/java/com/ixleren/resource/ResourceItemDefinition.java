/*
 * Base for definitions read from XML elements. parse stores the element's "name" attribute, and
 * subclasses call it first before reading their own attributes with the helpers below. The helpers
 * turn an absent attribute, which DOM returns as an empty string, into 0 or false.
 */
package com.ixleren.resource;

import org.w3c.dom.Element;

public abstract class ResourceItemDefinition
{
	public String name;

	public boolean parse( Element item ) {
		name = item.getAttribute("name");

	    return true;
	}
	
	public String toFrameName(String name) {
		if(name == null) return "";
		return name;
	}
	
	public int parseInt( String stringValue ) {
		if( stringValue == null || stringValue.length() == 0 ) {
			return 0;
		} else {
			return Integer.parseInt(stringValue);
		}
	}
	
	/**
	 * "undefined" maps to Float.MAX_VALUE; any other non-numeric text throws
	 * NumberFormatException.
	 */
	public static float parseFloat( String stringValue ) {
		if( stringValue == null || stringValue.length() == 0 ) {
			return 0;
		} else if( stringValue.equals("undefined") ) {
			return Float.MAX_VALUE;
		} else {
			return Float.parseFloat(stringValue);
		}
	}
	
	/**
	 * "yes" and "no" match in any case; anything else goes to Boolean.parseBoolean, so only "true"
	 * in any case also gives true.
	 */
	public static boolean parseBoolean( String stringValue ) {
		if( stringValue == null || stringValue.length() == 0 ) {
			return false;
		} else if( stringValue.equalsIgnoreCase("yes") ) {
			return true;
		} else if( stringValue.equalsIgnoreCase("no") ) {
			return false;
		} else {
			return Boolean.parseBoolean(stringValue);
		}
	}
}
