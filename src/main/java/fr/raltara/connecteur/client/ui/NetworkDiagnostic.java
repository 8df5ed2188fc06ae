/*
 * Toggles the network tracking when its menu item is clicked, using the TEST_RESEAU property as
 * the switch. When it is "0", tracking is stopped: the count from TEST_RESEAU_NB is written into
 * TEST_RESEAU, readerClient starts the diagnostic with it, and the label offers to stop. For any
 * other value, TEST_RESEAU is reset to "0", tracking stops and the label offers to launch. Any
 * exception is only logged.
 */
package fr.raltara.connecteur.client.ui;

import fr.raltara.connecteur.client.ReaderClient;
import fr.raltara.connecteur.utils.Properties;

import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkDiagnostic implements ActionListener {

	private static final Logger log = LogManager.getLogger(NetworkDiagnostic.class);
	private ReaderClient readerClient;
	private MenuItem menu;

	public NetworkDiagnostic(ReaderClient readerClient, MenuItem networkDiagnostic) {
		this.readerClient = readerClient;
		this.menu = networkDiagnostic;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		try {
			String testReseau = Properties
					.getClientPropertiesFile("TEST_RESEAU");
			Integer nb = Properties.getClientIntegerPropertiesFile("TEST_RESEAU_NB");
			// A missing or empty TEST_RESEAU is not "0", so a click then takes the stop branch and
			// writes "0".
			if("0".equals(testReseau))
			{
				Properties.setClientPropertiesFile("TEST_RESEAU", nb);
				readerClient.launchNetworkDiagnostic(nb);
				menu.setLabel("Arrêter le suivi du réseau");
			}else
			{
				Properties.setClientPropertiesFile("TEST_RESEAU", "0");
				readerClient.stopNetworkDiagnostic();
				menu.setLabel("Lancer le suivi du réseau");
			}
		} catch (Exception ex) {
			log.error(ex);
		}
	}
}
