/*
 * Shows a modal Swing dialog that lists the current user's Windows certificates that have not yet
 * expired and lets the user pick one. During construction, createUI calls getInformacionKeyStore,
 * which loads the Windows-MY store and runs fixAliases to rename aliases through reflection. It
 * then keeps two parallel row arrays: datos holds display names and datosGlobales holds the real
 * aliases. The Aceptar and Cancelar buttons and the window-close events hide the dialog and record
 * the outcome in alias and isCancel. The caller reads that outcome, and the loaded KeyStore,
 * through the getters.
 */
package co.com.garribex.sign.store;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;


public class CertificatesSelector extends JDialog implements ActionListener,
		WindowListener {
	private static final long serialVersionUID = 1L;

	private JTable tableCertificados;
	private OverrideTableModel modelo;
	/**
	 * Rows hold the full suffixed alias, the expiry date and the issuer. Row order matches the
	 * table rows, so a selected table index maps directly to a row here.
	 */
	private String[][] datosGlobales;
	private JPanel panelTabla;
	public JButton aceptar;
	private JButton cancelar;
	private JPanel panelBotones;
	/**
	 * Stays null until Aceptar is pressed with a row selected.
	 */
	private String alias;
	/**
	 * Defaults to false. The Cancelar button and both close events set it to true.
	 */
	private boolean isCancel;
	/**
	 * This is the store that was loaded and whose aliases were rewritten, so the aliases returned
	 * by getCurrentAlias resolve against it.
	 */
	private KeyStore keystore;

	/**
	 * Returning false for every cell keeps the table read-only, so a double-click selects a row
	 * instead of editing it.
	 */
	class OverrideTableModel extends DefaultTableModel {
		private static final long serialVersionUID = 1L;

		public boolean isCellEditable(int rowIndex, int mColIndex) {
			return false;
		}
	};

	public CertificatesSelector(Frame owner, boolean modal, String titulo)
			throws Exception {
		super(owner, modal);
		// With a null layout, each panel and button is placed by its own setBounds values.
		this.setLayout(null);
		this.setSize(690, 260);
		this.addWindowListener(this);
		this.setResizable(false);
		this.setLocationRelativeTo(null);
		this.setTitle(titulo);
		// May throw when the store holds no unexpired certificate. In that case no dialog content
		// is built for the caller.
		this.createUI();
	}

	public void createUI() throws Exception {
		try {
			// This changes the look and feel for the whole application, not only for this dialog.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			String[][] datos = this.getInformacionKeyStore();

			modelo = new OverrideTableModel();
			modelo.addColumn("Emitido a");
			modelo.addColumn("Vencimiento");
			modelo.addColumn("Emitido por");

			boolean existe = false;
			String[] fila;

			// Only the first three cells of each row are copied. A row is added when any of those
			// cells is non-null. Filled rows are contiguous from index 0, so table row k matches
			// datosGlobales row k.
			for (int i = 0, longitud = datos.length; i < longitud; i++) {
				existe = false;
				fila = new String[3];

				for (int j = 0; j < 3; j++) {
					if (datos[i][j] != null) {
						fila[j] = datos[i][j];
						existe = true;
					}
				}

				if (existe)
					modelo.addRow(fila);
			}

			tableCertificados = new JTable(modelo);
			tableCertificados.setBounds(1, 5, 650, 200);
			tableCertificados.setPreferredScrollableViewportSize(new Dimension(
					600, 70));
			// With auto-resize off, the three 200-pixel minimum columns (600 in total) may extend
			// past the viewport. The always-visible horizontal scroll bar is what reaches them.
			tableCertificados.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			TableColumn columna1 = tableCertificados.getColumn("Emitido a");
			columna1.setMinWidth(200);
			TableColumn columna2 = tableCertificados.getColumn("Vencimiento");
			columna2.setMinWidth(200);
			TableColumn columna3 = tableCertificados.getColumn("Emitido por");
			columna3.setMinWidth(200);

			JScrollPane scrollPane = new JScrollPane(tableCertificados);
			scrollPane
					.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
			panelTabla = new JPanel();
			panelTabla.setBounds(10, 10, 650, 150);
			panelTabla.add(scrollPane);
			panelTabla.setBorder(BorderFactory
					.createTitledBorder("Seleccione el certificado"));
			this.add(panelTabla);

			panelBotones = new JPanel();
			panelBotones.setBorder(BorderFactory.createTitledBorder(""));
			panelBotones.setBounds(25, 170, 620, 30);
			panelBotones.setLayout(null);
			this.add(panelBotones);

			aceptar = new JButton();
			aceptar.setText("Aceptar");
			aceptar.setBounds(180, 5, 100, 20);
			aceptar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					int fila = tableCertificados.getSelectedRow();
					if (fila == -1) {
						JOptionPane
								.showMessageDialog(null,
										"Ningún certificado ha sido seleccionado.");
						return;
					}

					// For example, the table shows "Juan" in row 0, while datosGlobales[0][0]
					// holds "Juan - 12345". The stored alias therefore keeps the hash suffix.
					alias = datosGlobales[fila][0].toString();

					// Para indicar que se selecciono un certificado
					isCancel = false;
					// The dialog is hidden rather than disposed, so the selection and the keystore
					// stay readable afterwards.
					setVisible(false);
				}
			});
			panelBotones.add(aceptar);

			cancelar = new JButton();
			cancelar.setText("Cancelar");
			cancelar.setBounds(300, 5, 100, 20);
			cancelar.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					isCancel = true;
					setVisible(false);
				}
			});
			panelBotones.add(cancelar);
		} catch (Exception e) {
			// Only the message thrown when no certificate exists is passed on to the caller. Any
			// other failure is printed, and the dialog may be left partly built.
			if (e.getMessage().indexOf("No existe ningún") != -1)
				throw e;
			else
				e.printStackTrace();
		}
	}

	private String[][] getInformacionKeyStore() throws Exception {
		// Each array has room for 50 unexpired certificates. The fourth column is allocated but
		// never filled.
		String datos[][] = new String[50][4];
		this.datosGlobales = new String[50][4];
		Date fecha = new Date();
		KeyStore keyStore = KeyStore.getInstance("Windows-MY");
		// The Windows store is loaded from the operating system, so no input stream or password is
		// passed.
		keyStore.load(null, null);
		// This must run before aliases() is read, so that the enumeration already sees the unique,
		// suffixed names.
		fixAliases(keyStore);
		Enumeration<String> enumeration = keyStore.aliases();
		String alias;
		X509Certificate x509;
		int i = 0;

		this.keystore = keyStore;

		while (enumeration.hasMoreElements()) {
			alias = enumeration.nextElement();

			// Assumes every entry holds an X509Certificate; any other certificate class fails the
			// cast.
			x509 = (X509Certificate) keyStore.getCertificate(alias);

			// Only certificates whose notAfter is later than the current time are listed. Expired
			// entries are skipped and do not advance i.
			if (fecha.getTime() < x509.getNotAfter().getTime()) {
				datos[i][0] = editarNombreAlias(alias);
				datos[i][1] = x509.getNotAfter().toString();
				datos[i][2] = x509.getIssuerDN().getName();
				datosGlobales[i][0] = alias;
				datosGlobales[i][1] = x509.getNotAfter().toString();
				datosGlobales[i][2] = x509.getIssuerDN().getName();
				i++;
			}
		}

		// The message text here is the same text that createUI looks for to decide whether to
		// rethrow.
		if (i == 0)
			throw new Exception(
					"No existe ningún certificado instalado en el almacén de certificados.");

		return datos;
	}

	/**
	 * Removes the " - hash" suffix added by fixAliases. For example, "Juan - 12345" becomes
	 * "Juan". An alias without the separator is returned unchanged.
	 */
	private String editarNombreAlias(String alias) {
		String[] linea = alias.split(" - ");
		return linea[0];
	}

	// Makes the aliases of the Windows store unique by appending the certificate hash code
	private static void fixAliases(KeyStore keystore) {
		// The method reads the private keyStoreSpi field of the KeyStore. When that field is the
		// Windows MY implementation, it walks the entries collection of the enclosing class and
		// renames each entry's alias field in place.
		Field field, kssField;
		Collection<?> entries;
		String alias, hashCode;
		Certificate[] certificates;

		try {

			field = keystore.getClass().getDeclaredField("keyStoreSpi");
			field.setAccessible(true);
			KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field.get(keystore);

			// The class name is compared as a string, so other store implementations are left
			// untouched.
			if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable
					.getClass().getName())) {
				kssField = keyStoreVeritable.getClass().getEnclosingClass()
						.getDeclaredField("entries");
				kssField.setAccessible(true);
				entries = (Collection<?>) kssField.get(keyStoreVeritable);

				for (Object entry : entries) {
					field = entry.getClass().getDeclaredField("certChain");
					field.setAccessible(true);
					certificates = (Certificate[]) field.get(entry);
					// The suffix is the hash code of the first certificate in the entry's chain,
					// written in decimal.
					hashCode = Integer.toString(certificates[0].hashCode());
					field = entry.getClass().getDeclaredField("alias");
					field.setAccessible(true);
					alias = (String) field.get(entry);

					// An alias that already equals the bare hash keeps that name. Every other
					// alias becomes "alias - hash", for example "Juan" becomes "Juan - 12345".
					if (!alias.equals(hashCode))
						field.set(entry, alias.concat(" - ").concat(hashCode));
				}
			}
		} catch (Exception e) {
			// A reflection failure is only printed. The store keeps its original aliases, and
			// loading carries on.
			e.printStackTrace();
		}
	}

	public String getCurrentAlias() {
		return this.alias;
	}

	@Override
	public void actionPerformed(ActionEvent e) {

	}

	public boolean isCancel() {
		return this.isCancel;
	}

	public KeyStore getKeystore() {
		return this.keystore;
	}

	@Override
	public void windowActivated(WindowEvent e) {

	}

	@Override
	public void windowClosed(WindowEvent e) {
		// Marks the dialog as cancelled whenever it is closed, regardless of any earlier choice.
		isCancel = true;
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Closing through the window's title bar counts as cancelling.
		isCancel = true;
	}

	@Override
	public void windowDeactivated(WindowEvent e) {

	}

	@Override
	public void windowDeiconified(WindowEvent e) {

	}

	@Override
	public void windowIconified(WindowEvent e) {

	}

	@Override
	public void windowOpened(WindowEvent e) {

	}
}
