/*
 * String helpers: a null-or-empty test, and an error's message followed by a line separator and
 * its printed stack trace.
 */
package fr.raltara.connecteur.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StringUtils {

	private StringUtils() {

	}

	public static boolean isEmptyOrNull(String value) {
		return value == null || value.isEmpty();
	}

	/** Message et pile d'appels d'une erreur. */
	public static String getFullErrorToString(Throwable error) {
		StringWriter writer = new StringWriter();
		error.printStackTrace(new PrintWriter(writer));
		return error.getMessage() + System.lineSeparator() + writer;
	}
}
