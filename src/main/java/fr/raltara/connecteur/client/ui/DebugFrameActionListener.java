/*
 * Opens a modal Options dialog each time its action fires. The dialog sets whether windows are
 * forced to the front, for how long, and, on Windows, whether administrator shortcuts exist.
 * showFrame rebuilds every component from stored Properties values, stacks five panels and shows
 * the dialog. The Valider button writes the choices back, and for the admin option it creates or
 * deletes manifest files through FilesUtils.
 */
package fr.raltara.connecteur.client.ui;

import fr.raltara.connecteur.utils.FilesUtils;
import fr.raltara.connecteur.utils.Properties;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DebugFrameActionListener implements ActionListener {
	private static Logger log = LogManager.getLogger(DebugFrameActionListener.class);

	/**
	 * The two arrays are parallel, so index i saves OPTIONS_VALUE[i] as FORCE_MODE: "5 secondes"
	 * at index 2 saves 5, and "En permanence" saves 0.
	 */
	private static final String[] OPTIONS = new String[] { "En permanence", "1 seconde", "5 secondes", "10 secondes" };
	private static final int[] OPTIONS_VALUE = new int[] { 0, 1, 5, 10 };

	private JCheckBox checkWindow;
	private JCheckBox checkAdmin;
	private JLabel label;
	private JComboBox<String> dropdown;
	private JPanel panel;
	private JPanel panel1;
	private JPanel panel2;
	private JPanel panel3;
	private JPanel panel4;
	private JPanel panel5;
	private JButton button;

	private JDialog dlg;

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			showFrame();
		} catch (IOException ex) {
			// An IOException while reading stored values means no Options window opens; only this
			// error message is shown.
			log.error("Erreur lors de l'ouverture de la fenetre option", ex);
			JOptionPane.showMessageDialog(null, "Erreur lors de l'ouverture de la fenêtre Options : " + ex.getMessage(),
					"Options", JOptionPane.ERROR_MESSAGE);

		}

	}

	/**
	 * addActions must attach the button listener before addDialog, because showing the modal
	 * dialog blocks. dlg is assigned before it becomes visible, so the listener always finds it
	 * set.
	 */
	private void showFrame() throws IOException {
		button = new JButton("Valider");

		panel = new JPanel();
		panel1 = new JPanel();
		panel2 = new JPanel();
		panel3 = new JPanel();
		panel4 = new JPanel();
		panel5 = new JPanel();

		/* option fenêtre au premier plan */
		addOptionWindow();

		/* option administrateur */
		addOptionAdmin();

		/* Assemblage des panneaux */
		addPanels();

		/* action du bouton validé */
		addActions();

		addDialog();
	}

	private void addActions() {
		panel5.add(button, BorderLayout.CENTER);

		/* action du bouton "valider" */
		button.addActionListener(e -> {
			// The mode is saved before the admin option. If either write throws, the error is
			// shown and the dialog stays open. A failure in the mode step leaves FORCE_ADMIN and
			// the manifests untouched.
			try {
				actionPerformedMode();
				actionPerformedAdmin();
			} catch (IOException e1) {
				log.error("impossible d'ecrire dans le fichier de configuration");
				JOptionPane.showMessageDialog(dlg, "Impossible d'écrire dans le fichier de configuration : "
						+ e1.getMessage(), "Options", JOptionPane.ERROR_MESSAGE);
				return;
			}
			dlg.dispose();
		});
	}

	private void addPanels() {
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		panel.add(panel1);
		panel.add(panel2);
		panel.add(panel3);
		panel.add(panel4);
		panel.add(panel5);
	}

	/**
	 * Outside Windows the checkbox is never shown and stays unselected, so saving stores
	 * FORCE_ADMIN false and takes the delete branch.
	 */
	private void actionPerformedAdmin() throws IOException {
		Properties.setClientPropertiesFile("FORCE_ADMIN", checkAdmin.isSelected());

		if (checkAdmin.isSelected()) {
			FilesUtils.createManifestForLecteurSV();
			FilesUtils.createManifestForLecteurDMP();
		} else {
			FilesUtils.deleteManifestFileForLecteurSV();
			FilesUtils.deleteManifestFileForLecteurDMP();
		}
	}

	private void actionPerformedMode() throws IOException {
		if (dropdown.getSelectedIndex() >= 0) {
			Properties.setClientPropertiesFile("FORCE_MODE", OPTIONS_VALUE[dropdown.getSelectedIndex()]);
		}
		// FORCE_MODE and FORCE_TO_FRONT are both written even while the dropdown is hidden because
		// the box is unchecked.
		Properties.setClientPropertiesFile("FORCE_TO_FRONT", checkWindow.isSelected());
	}

	private void addDialog() {
		/* ajout de la JOptionPane */
		JOptionPane op = new JOptionPane(panel, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null,
				new Object[] {});

		dlg = op.createDialog("Options");

		dlg.setLocationRelativeTo(null);
		dlg.setAlwaysOnTop(true);

		if (FilesUtils.getSystemWindows()) {
			dlg.setSize(300, 200);
		} else {
			op.setSize(500, 400);
			dlg.setSize(500, 400);
		}

		dlg.setIconImage(Toolkit.getDefaultToolkit()
				.getImage(ClassLoader.getSystemResource("connecteur vert 16.png")));
		// createDialog returns a modal dialog, so this blocks until Valider disposes it or the
		// user closes it.
		dlg.setVisible(true);
		dlg.dispose();
	}

	private void addOptionAdmin() throws IOException {
		checkAdmin = new JCheckBox("Creer les raccourcis administrateur.");
		if (FilesUtils.getSystemWindows()) {
			panel3.add(checkAdmin, BorderLayout.CENTER);
			checkAdmin.setSelected(Properties.getClientBooleanPropertiesFile("FORCE_ADMIN"));
		}

	}

	private void addOptionWindow() throws IOException {
		checkWindow = new JCheckBox("Forcer les fenêtres à s'afficher devant");

		panel1.add(checkWindow);
		checkWindow.setSelected(Properties.getClientBooleanPropertiesFile("FORCE_TO_FRONT"));

		label = new JLabel("Choix du mode de forçage:");
		dropdown = new JComboBox<String>(OPTIONS);
		// If the stored FORCE_MODE is not in OPTIONS_VALUE, indexOf returns -1 and no option is
		// selected. Saving then keeps the stored FORCE_MODE.
		dropdown.setSelectedIndex(ArrayUtils.indexOf(OPTIONS_VALUE, Properties.getClientIntegerPropertiesFile("FORCE_MODE")));

		/* affichage du choix du mode selon l'etat de la case a cocher */
		checkWindow.addActionListener(e -> {
			label.setVisible(checkWindow.isSelected());
			dropdown.setVisible(checkWindow.isSelected());
			panel.repaint();
		});

		panel2.add(label, BorderLayout.WEST);
		panel2.add(dropdown, BorderLayout.CENTER);

		// The initial visibility follows the stored checkbox state, and the listener above keeps
		// it in sync afterwards.
		label.setVisible(checkWindow.isSelected());
		dropdown.setVisible(checkWindow.isSelected());
	}

}
