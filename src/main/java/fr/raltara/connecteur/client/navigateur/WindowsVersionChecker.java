package fr.raltara.connecteur.client.navigateur;

/**
 * Vérifie que la version de Windows est prise en charge par le navigateur interne.
 */
public class WindowsVersionChecker {

	private WindowsVersionChecker() {
	}

	/** false seulement sous une version de Windows antérieure à 10. */
	public static boolean checkVersionOs() {
		if (!System.getProperty("os.name").toLowerCase().contains("windows")) {
			return true;
		}
		try {
			return Double.parseDouble(System.getProperty("os.version")) >= 10;
		} catch (NumberFormatException e) {
			return true;
		}
	}
}
