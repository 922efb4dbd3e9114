/*
 * Exposes two JavaScript-callable setters that check a targeting value and, only when it passes,
 * store it on the AdModel as a string parameter under the Key name; a value that fails the check
 * is dropped without any error reaching the page.
 */
package com.braneria.sdk.core.jsinterface;

import android.webkit.JavascriptInterface;

import com.braneria.sdk.core.AdModel;

public class AdRequestInterface {
	
	private AdModel adModelDelegate;
	
	public static enum Key {
		
		GENDER("gender"), AGE("age");
		
		final String name;
		Key(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}
	
	public AdRequestInterface(AdModel adModel) {
		this.adModelDelegate = adModel;
	}
	
	@JavascriptInterface
	public void setGender(String gender) {
		if (isValidGender(gender)) {
			adModelDelegate.setParameter(Key.GENDER.getName(), gender);
		}
	}
	
	@JavascriptInterface
	public void setAge(int age) {
		if (isValidAge(age)) {
			adModelDelegate.setParameter(Key.AGE.getName(), Integer.toString(age));
		}
	}
	
	private boolean isValidAge(int age) {
		// The range is inclusive, so 1 and 130 are stored as "1" and "130", while 0 and 131 are
		// ignored.
		return 1 <= age && age <= 130;
	}

	private boolean isValidGender(String gender) {
		// The match is case-sensitive: "Male" is rejected. A null gender returns false without
		// throwing, because equals is called on the literal.
		return "male".equals(gender) || "female".equals(gender);
	}
}
