/*
 * Swing panel that lets a user sign text or XML with a certificate from the Windows personal (MY)
 * store, then view, check and save the signed XML. Callers build it with a validator service and
 * set the rows, columns, document visibility, XML mode and Validar-button options. They load
 * content with setTextToSing and then call init, because initComponents reads those fields only
 * once. init creates the signer, fills the alias list and lays out two text areas above a button
 * bar. Each button drives one flow: assinar fills the lower area from the upper one,
 * validarAssinatura parses the lower area, and salvarAssinatura writes it to disk.
 */
package br.gov.am.sefaz.assinatura.gui;

import br.gov.am.sefaz.assinatura.util.Base64Utils;
import br.gov.am.sefaz.assinatura.util.XMLUtil;
import br.gov.am.sefaz.assinatura.xml.XMLDocumentSigner;
import br.gov.am.sefaz.assinatura.xml.XMLSignerValidator;
import br.gov.am.sefaz.assinatura.xml.XMLSignerValidatorService;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Painel Grafico de Assinatura de documento Xml Assina documetos utilizando O
 * Algoritmo Enveloped
 */
public class SignaturePanel extends JPanel {

	private static final long serialVersionUID = 5916487046034920345L;
	private JTextArea textToSign = new JTextArea(10, 50); // area de texto com
															// conteudo a ser
															// assinado
	private JTextArea signature = new JTextArea(10, 50); // area de texto com o
															// conteudo
															// assinado
	private JComboBox listaCertificados = null; // combo box com lista dos
												// certificados disponiveis
	private JButton btAssinar = new JButton("Assinar"); // botao assinar
	private JButton btValidar = new JButton("Validar"); // botao validar
	private JButton btSalvar = new JButton("Salvar Documento");
	/**
	 * When false, initCentralPane adds nothing, so only the button bar shows, yet signing still
	 * reads textToSign, which setTextToSing can fill.
	 */
	private boolean documentVisible = true;
	private JPanel painelBt = new JPanel();
	private JPanel painelCentral = new JPanel();

	/**
	 * Replaced wholesale by listarCertificados; if it is still empty when initComponents runs,
	 * signing is disabled.
	 */
	private List<String> aliasesVec = new ArrayList<String>(); // dados
																// certificados
																// digitais
																// disponiveis.
	private XMLDocumentSigner signer = null;
	private XMLSignerValidatorService signerValidatorService = null;

	/**
	 * Chooses between assinarXML, which parses the text as an XML document, and assinar, which
	 * wraps it as plain text in a new document.
	 */
	private boolean isXMLToSign = false;
	private int textRows = 10;
	private int textCols = 50;
	
	/**
	 * Read once by initComponents, so it must be set before init or the Validar button is never
	 * added to the bar.
	 */
	private boolean btnValidarEnabled = false;

	public boolean isBtnValidarEnabled() {
		return btnValidarEnabled;
	}

	public void setBtnValidarEnabled(boolean btnValidarEnabled) {
		this.btnValidarEnabled = btnValidarEnabled;
	}

	public boolean isXMLToSign() {
		return isXMLToSign;
	}

	public void setXMLToSign(boolean isXMLToSign) {
		this.isXMLToSign = isXMLToSign;
	}

	public SignaturePanel(XMLSignerValidatorService signerValidatorService) {
		this.signerValidatorService = signerValidatorService;
	}

	/**
	 * Decodes a Base64 string into the upper text area, converting the bytes with the platform
	 * default charset; null or empty input leaves the area unchanged, and a RuntimeException from
	 * decoding is shown in an error dialog instead of propagating.
	 */
	public void setTextToSing(String texto) {
		if (texto != null && texto.length() > 0) {
			try {
				textToSign.setText(new String(Base64Utils.base64Decode(texto)));
			} catch(RuntimeException e) {
				showErro(e);
				e.printStackTrace();
			}
		}
	}

	public void setTextEnabled(boolean enabled) {
		textToSign.setEnabled(enabled);
	}

	/**
	 * Any failure here, including a non-Windows system, is shown as a dialog and skips
	 * initComponents, leaving the panel without components.
	 */
	public void init() {
		try {
			System.out.println(".......");
			if (!isOSWindows()) {
				System.out.println("nao eh windows....");
				throw new Exception(
						"Assinador nao disponivel para este Sistema Operacional ou Maquina Virtual Java.");
			}
			// Uses the Windows MY keystore through the SunMSCAPI provider, with no keystore file.
			signer = new XMLDocumentSigner("Windows-MY", "SunMSCAPI");
			listarCertificados();
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
			showErro(e);
		}
	}

	protected void listarCertificados() throws KeyStoreException {
		aliasesVec = signer.getEntryAliases();
	}

	private void initComponents() {

		textToSign.setRows(textRows);
		textToSign.setColumns(textCols);
		signature.setRows(textRows);
		signature.setColumns(textCols);

		// Aliases appear in the order the signer returned them; the selected item's text is later
		// passed as the signing alias.
		listaCertificados = new JComboBox(aliasesVec.toArray());

		System.out.println(">>>>>>...."
				+ listaCertificados.getPreferredSize().width);

		// Long aliases would widen the bar, so the preferred width is capped at 500 pixels while
		// keeping the height; for example, a 720-pixel combo becomes 500 wide.
		if (listaCertificados.getPreferredSize().width > 500) {
			listaCertificados.setPreferredSize(new Dimension(500,
					listaCertificados.getPreferredSize().height));
		}

		// With no certificates, a placeholder item is added and both the combo and Assinar are
		// disabled, so assinar never receives the placeholder as an alias.
		if (aliasesVec.size() == 0) {
			listaCertificados.addItem("Nenhum Certificado Identificado...");
			listaCertificados.setEnabled(false);
			btAssinar.setEnabled(false);
		}

		initCentralPane();
		painelBt.setLayout(new FlowLayout());

		painelBt.add(listaCertificados);
		painelBt.add(btAssinar);
		// The Validar listener below is attached even when the button is not placed on the bar.
		if (btnValidarEnabled) {
			painelBt.add(btValidar);
		}
		painelBt.add(btSalvar);

		btAssinar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				assinar();
			}
		});

		btValidar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				validarAssinatura();
			}
		});

		btSalvar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				salvarAssinatura();
			}
		});

		this.setLayout(new BorderLayout());

		this.add(painelCentral, BorderLayout.CENTER);
		this.add(painelBt, BorderLayout.SOUTH);
	}

	private void initCentralPane() {

		if (!documentVisible) {
			return;
		}
		textToSign.setEditable(true);
		textToSign.setWrapStyleWord(true);
		textToSign.setAutoscrolls(true);

		JScrollPane pane = new JScrollPane(textToSign);
		pane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		signature.setWrapStyleWord(true);
		signature.setAutoscrolls(true);
		signature.setEditable(true);

		JScrollPane paneSignature = new JScrollPane(signature);
		paneSignature
				.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

		painelCentral.setLayout(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		// All four components share column 0 and stack in rows 0 to 3: label, text, label,
		// signature.
		gbc.gridx = 0;
		gbc.gridy = 0;

		painelCentral.add(new JLabel("Texto:"), gbc);
		gbc.gridy = 1;
		painelCentral.add(pane, gbc);

		gbc.gridy = 2;
		painelCentral.add(new JLabel("Assinatura:"), gbc);

		gbc.gridy = 3;
		painelCentral.add(paneSignature, gbc);
	}

	private void salvarAssinatura() {
		// An empty signature area stops here with a message, before any file dialog opens.
		if (signature.getText().equals("")) {
			showMensagem("Não há assinatura para salvar.");
			return;
		}
		JFileChooser fileChooser = new JFileChooser();
		int returnval = fileChooser.showSaveDialog(this);

		System.out.println("salvando arquivo...");

		// Cancelling the dialog writes nothing.
		if (returnval == JFileChooser.APPROVE_OPTION) {
			String arquivo = fileChooser.getSelectedFile().getAbsolutePath();
			System.out.println("salvando arquivo em:" + arquivo);
			try {
				// An existing file is truncated; the finally block closes the stream even if the
				// write fails, and any IOException becomes an error dialog.
				FileOutputStream fos = new FileOutputStream(arquivo);
				try {
					fos.write(signature.getText().getBytes("UTF-8"));
				} finally {
					fos.close();
				}
				System.out.println("Arquivo salvo!");
				showMensagem("Arquivo de Assinatura salvo com sucesso!");
			} catch (IOException e) {
				e.printStackTrace();
				showErro(e);
			}
		}
	}

	private void assinar() {
		try {

			if (textToSign.getText().equals("")) {
				showMensagem("Não há conteúdo para assinar.");
				return;
			}
			Document doc = null;
			System.out.println(">>>####"
					+ listaCertificados.getSelectedItem().toString());
			// The selected alias is used with a null password in both modes.
			if (isXMLToSign) {
				doc = signer.assinarXML(textToSign.getText(), listaCertificados
						.getSelectedItem().toString(), null);
			} else {
				doc = signer.assinar(textToSign.getText(), listaCertificados
						.getSelectedItem().toString(), null);
			}
			// The service checks the fresh document before it is shown; if it throws, the lower
			// area keeps its old content and the error is displayed.
			signerValidatorService.validate(doc);
			signature.setText(XMLUtil.printDocument(doc));
		} catch (Exception e) {
			e.printStackTrace();
			showErro(e);
		}
	}

	private void validarAssinatura() {
		try {
			if (signature.getText().equals("")) {
				showMensagem("Não há conteúdo para validar.");
				return;
			}

			// Namespace awareness keeps the XML Signature elements in their namespace, as
			// namespace-based lookups of the Signature element require.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// no external entities from the pasted document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			Document doc = dbf.newDocumentBuilder().parse(
					new InputSource(new StringReader(signature.getText())));

			XMLSignerValidator.validate(doc);
			showMensagem("Documento Validado com Sucesso!");
		} catch (Exception e) {
			e.printStackTrace();
			showErro(e);
		}
	}

	private void showMensagem(String mensagem) throws HeadlessException {
		JOptionPane.showMessageDialog(this, mensagem, "Mensagem",
				JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Only the exception's message is shown, not its type or cause.
	 */
	private void showErro(Exception e) throws HeadlessException {
		JOptionPane.showMessageDialog(this, e.getMessage(), "Erro",
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Matches any os.name starting with "win", ignoring case; for example, "Windows 10" gives true
	 * and "Linux" gives false.
	 */
	public static boolean isOSWindows() {
		if (System.getProperty("os.name").toLowerCase().startsWith("win")) {
			return true;
		}
		return false;
	}

	public boolean isDocumentVisible() {
		return documentVisible;
	}

	public void setDocumentVisible(boolean documentVisible) {
		this.documentVisible = documentVisible;
	}

	public int getTextRows() {
		return textRows;
	}

	public void setTextRows(int textRows) {
		this.textRows = textRows;
	}

	public int getTextCols() {
		return textCols;
	}

	public void setTextCols(int textCols) {
		this.textCols = textCols;
	}
}
