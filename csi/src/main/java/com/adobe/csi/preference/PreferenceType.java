/*
 * Single-constant enum for a stored preference's value type, parsed from text without regard to
 * case.
 */
package com.adobe.csi.preference;

public enum PreferenceType {
	
	String;
	
	public static PreferenceType toPreferenceType(final java.lang.String preferenceTypeString){
		
		PreferenceType preferenceType=null;
		// Null or any other text returns null.
		if(String.toString().equalsIgnoreCase(preferenceTypeString))
		{
			preferenceType=String;
		}
		return preferenceType;
	}

}
