// Stand-in for the trading application's utility library: only the members this chart uses.
package com.cortalconsors.util;

import java.util.Locale;

public class ClassResolver {

	private ClassResolver() {
	}

	/**
	 * The country of the default locale in lower case, e.g. "de"; empty when the locale has none.
	 */
	public static String getCountrySmall() {
		return Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
	}
}
