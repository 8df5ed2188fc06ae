package fr.raltara.connecteur.utils;

import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/**
 * Boîtes de dialogue du connecteur ; les types sont ceux de JOptionPane.
 */
public class DialogUtils {

	private DialogUtils() {

	}

	public static void ShowMessage(String title, Object message, int type) {
		JOptionPane.showMessageDialog(null, message, title, type);
	}

	/** Renvoie le texte saisi, ou la valeur donnée si la saisie est annulée. */
	public static String ShowMessageTextEdit(String title, String value, String message, int type) {
		Object saisie = JOptionPane.showInputDialog(null, message, title, type, null, null, value);
		return saisie == null ? value : saisie.toString();
	}

	/** Demande un code secret de la longueur donnée ; null si la saisie est annulée. */
	public static char[] InputPassword(String title, String message, int length) {
		JPasswordField field = new JPasswordField(length);
		int choix = JOptionPane.showConfirmDialog(null, new Object[] { message, field }, title,
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		return choix == JOptionPane.OK_OPTION ? field.getPassword() : null;
	}
}
