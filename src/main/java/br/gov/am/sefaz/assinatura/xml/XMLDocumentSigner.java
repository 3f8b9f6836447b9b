/*
 * Produces enveloped XML Signatures over DOM documents, using a private key and certificate from
 * the keystore handled by the base class. Three entry points build a document, from plain text, an
 * XML string or a file. Each passes it to assinar(Document, ...), which builds the reference,
 * KeyInfo and SignedInfo and appends a Signature element to the root. The document passed in is
 * modified and returned as the same object.
 */
package br.gov.am.sefaz.assinatura.xml;

import br.gov.am.sefaz.assinatura.DocumentSignerBase;
import br.gov.am.sefaz.assinatura.util.XMLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs XML documents with an Enveloped XML Signature, using a key from the
 * configured keystore.
 */
public class XMLDocumentSigner extends DocumentSignerBase {

	/**
	 * Command-line run against a JKS keystore file: signs an XML file, then signs a fixed text,
	 * printing that result and writing it to an output file.
	 */
	public static void main(String[] args) {

		try {
			XMLDocumentSigner signer = new XMLDocumentSigner(
					"JKS", JKS_PROVIDER,  "E:\\xxxx\\pKeyStore");

			Document doc = signer.assinarArquivo(
					"E:\\projetos\\SEFAZ\\Assinatura\\web\\purchase.xml",
					"exemplo-alias", "<password>");

			String arquivoSaida = "E:\\projetos\\SEFAZ\\Assinatura\\web\\signedPurchaseOrder.xml";

			doc = signer.assinar("xxxx", "xxxx", "xxxx");
			XMLUtil.printDocument(doc, System.out);

			gerarArquivoXML(doc, arquivoSaida);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public XMLDocumentSigner(String type, String provider, String arquivo)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		super(type, provider, arquivo);
	}

	/**
	 * Passes no keystore file to the base class; SignaturePanel uses this form for the Windows MY
	 * store with the SunMSCAPI provider.
	 */
	public XMLDocumentSigner(String type, String provider)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		super(type, provider, null);
	}

	public Document assinarArquivo(String arquivo, String alias, String password)
			throws Exception {
		Document doc = XMLUtil.loadXMLFromFile(new File(arquivo));
		doc = assinar(doc, alias, password);
		return doc;
	}

	private static void gerarArquivoXML(Document doc, String arquivoSaida)
			throws Exception {
		FileOutputStream fos = new FileOutputStream(arquivoSaida);
		try {
			XMLUtil.printDocument(doc, fos);
		} finally {
			fos.close();
		}
	}

	/**
	 * Wraps plain text as documento/conteudo; the text is stored as character data, so any markup
	 * in it is escaped on output, and since conteudo has no Id the empty reference URI signs the
	 * whole document.
	 */
	public Document assinar(String texto, String alias, String password)
			throws Exception {

		
		
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().newDocument();

		Element documento = doc.createElement("documento");
		doc.appendChild(documento);

		Element conteudo = doc.createElement("conteudo");

		conteudo.setTextContent(texto);

		documento.appendChild(conteudo);

		doc = assinar(doc, alias, password);

		return doc;
	}
	
	/**
	 * Parses the string into a DOM, echoes it to standard output, then signs it in place.
	 */
	public Document assinarXML(String xml, String alias, String password)
			throws Exception {

		Document doc = XMLUtil.getDocument(xml);

		XMLUtil.printDocument(doc, System.out);

		doc = assinar(doc, alias, password);

		return doc;
	}

	public Document assinar(Document doc, String alias, String password)
			throws Exception {

		/*
		 * Here we set up the tags of the Enveloped signature. We will use the
		 * SHA1 hashing/digest algorithm (DigestMethod.SHA1), the Canonical XML
		 * algorithm (CanonicalizationMethod.INCLUSIVE) for generating the
		 * signature, and the XMLDSig Enveloped transformation
		 * (Transform.ENVELOPED).
		 */
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		DigestMethod digestMethod = fac.newDigestMethod(DigestMethod.SHA1, null);

		ArrayList<Transform> transformList = new ArrayList<Transform>();
		TransformParameterSpec transformSpec = null;
		Transform envTransform = fac.newTransform(Transform.ENVELOPED,
				transformSpec);
		Transform exc14nTransform = fac.newTransform(
				CanonicalizationMethod.INCLUSIVE, transformSpec);
		// Order matters: the enveloped transform first removes the Signature element from the
		// referenced data, so the signature does not cover itself, and the remainder is then
		// canonicalized.
		transformList.add(envTransform);
		transformList.add(exc14nTransform);

		// Only the first child element of the root is inspected; the loop breaks after it whether
		// or not it has an Id. A non-blank Id such as Id="A1" yields the reference URI "#A1" and
		// is registered as an ID attribute so the reference can be resolved; otherwise the URI
		// stays empty and the whole document is signed.
		Element root = doc.getDocumentElement();
		String id = "";
		if (root != null) {
			NodeList elements = root.getChildNodes();
			if (elements != null) {
				for (int i = 0; i < elements.getLength(); i++) {
					if (elements.item(i) instanceof Element) {
						Element el = (Element) elements.item(i);
						if (el != null && el.getAttribute("Id") != null
								&& !el.getAttribute("Id").trim().equals("")) {
							id = "#" + el.getAttribute("Id");
							el.setIdAttribute("Id", true);
						}
						break;
					}
				}
			}
		}

		Reference ref = fac.newReference(id, digestMethod, transformList,
				null, null);

		ArrayList<Reference> refList = new ArrayList<Reference>();
		refList.add(ref);

		/*
		 * The KeyInfo carries an X509Data with the signer's certificate.
		 */
		KeyStore.PrivateKeyEntry keyEntry = getPrivateKey(alias, password);

		// A null entry from getPrivateKey stops signing with an exception naming the alias.
		if (keyEntry == null) {
			throw new Exception(
					"Nao foi possivel localizar chave privada para:" + alias);
		}

		X509Certificate cert = (X509Certificate) keyEntry.getCertificate();
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		List<Object> x509Content = new ArrayList<Object>();
		x509Content.add(cert);
		X509Data xd = kif.newX509Data(x509Content);
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(xd));

		/*
		 * Create a DOMSignContext and specify the PrivateKey and location of
		 * the resulting XMLSignature's parent element.
		 */
		DOMSignContext dsc = new DOMSignContext(keyEntry.getPrivateKey(), doc
				.getDocumentElement());

		// RSA-SHA1 is the default; only a key whose algorithm is exactly "DSA" switches to
		// DSA-SHA1, and any other algorithm keeps RSA-SHA1.
		String signatureMethod = SignatureMethod.RSA_SHA1;

		if ("DSA".equals(keyEntry.getPrivateKey().getAlgorithm())) {
			signatureMethod = SignatureMethod.DSA_SHA1;
		}

		C14NMethodParameterSpec spec = null;
		CanonicalizationMethod cm = fac.newCanonicalizationMethod(
				CanonicalizationMethod.INCLUSIVE, spec);
		SignatureMethod sm = fac.newSignatureMethod(signatureMethod, null);
		// SignedInfo is itself canonicalized with inclusive C14N and covers the single reference
		// built above.
		SignedInfo si = fac.newSignedInfo(cm, sm, refList);

		/*
		 * Create the XMLSignature (but don't sign it yet) and pass in the
		 * Reference and KeyInfo.
		 */

		XMLSignature signature = fac.newXMLSignature(si, ki);
		/*
		 * Sign with the DOMSignContext created above; the Signature element
		 * is added to the document root.
		 */
		signature.sign(dsc);

		// The returned object is the input document, with the Signature appended as the last child
		// of its root element.
		return doc;
	}
}
