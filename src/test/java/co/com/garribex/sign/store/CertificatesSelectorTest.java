/*
 * Drives the certificate selection dialog on the Swing event thread. A key-store provider built
 * from the test settings is registered first, then the dialog is built and shown. Its table is
 * found by walking the component tree. Selecting the single row and pressing aceptar must leave
 * the dialog not cancelled, with alias signer and a private key for it.
 */
package co.com.garribex.sign.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import co.com.garribex.StandIns;

import java.awt.Component;
import java.awt.Container;
import java.security.PrivateKey;
import java.security.Security;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.WindowsKeyStoreProvider;

public class CertificatesSelectorTest {

	/**
	 * Depth-first search that returns the first JTable found, or null when there is none. A nested
	 * container that holds one is searched twice, once to test and once to return.
	 */
	private static JTable table(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTable)
				return (JTable) child;
			if (child instanceof Container && table((Container) child) != null)
				return table((Container) child);
		}
		return null;
	}

	@Test
	public void listsTheSignerAndReturnsItAfterAceptar() throws Exception {
		Security.addProvider(new WindowsKeyStoreProvider(StandIns.SETTINGS));
		final CertificatesSelector[] selector = new CertificatesSelector[1];
		// A one-element array carries the dialog out of the event-thread lambda.
		SwingUtilities.invokeAndWait(() -> {
			try {
				selector[0] = new CertificatesSelector(null, false, "Seleccione su certificado");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			selector[0].setVisible(true);
		});
		final JTable table = table(selector[0].getContentPane());
		assertEquals(1, table.getRowCount());
		assertEquals("signer", table.getValueAt(0, 0));
		SwingUtilities.invokeAndWait(() -> {
			table.setRowSelectionInterval(0, 0);
			selector[0].aceptar.doClick();
		});
		assertFalse(selector[0].isCancel());
		assertEquals("signer", selector[0].getCurrentAlias());
		assertNotNull((PrivateKey) selector[0].getKeystore().getKey(selector[0].getCurrentAlias(), null));
		SwingUtilities.invokeAndWait(selector[0]::dispose);
	}

}
