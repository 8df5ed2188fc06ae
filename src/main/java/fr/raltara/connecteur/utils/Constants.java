/*
 * Holds the version string and the release label; the private constructor prevents instances.
 */
package fr.raltara.connecteur.utils;

public class Constants {

	public static final String VERSION = "1.0.0";
	public static final String DATERELEASE = "18/12/2026";

	private Constants() {

	}
}
