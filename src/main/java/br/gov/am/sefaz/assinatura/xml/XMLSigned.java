/*
 * Wraps a signed DOM document. The constructor locates the first XML Signature element by
 * namespace, unmarshals it with a validation context whose key selector is X509KeySelector, and
 * pulls the signer certificate from its KeyInfo. The context and the unmarshalled signature are
 * kept so that validate can later hand both to XMLSignerValidator; construction alone does not
 * verify the signature. A document without a Signature element or without an X509 certificate is
 * rejected with AssinaturaInvalidaException.
 */
package br.gov.am.sefaz.assinatura.xml;

import br.gov.am.sefaz.assinatura.AssinaturaInvalidaException;
import br.gov.am.sefaz.assinatura.X509KeySelector;

import gov.sefaz.util.ca.Certificado;

import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import sun.security.x509.X509CertImpl;

/**
 * 
 * Responsavel por carregar uma documento assinado xml para um objeto; validando
 * sua assinatura e retornando os dados asssinado.
 * 
 */
public class XMLSigned {

	private Document document = null;
	private X509Certificate certificate = null;
	private Certificado certificado = null;
	private XMLSignature signature = null;
	private DOMValidateContext valContext = null;

	public XMLSigned(Document doc) throws CertificateException,
			CertPathValidatorException, Exception {

		document = doc;
		
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

		// Find Signature element
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS,
				"Signature");
		// The lookup is by the XML Signature namespace, so the document must have been parsed
		// namespace-aware; only the first match is used and any further Signature elements are
		// ignored.
		if (nl.getLength() == 0) {
			throw new AssinaturaInvalidaException(
					"Nao foi possivel localizar o elemento de assinatura no xml");
		}

		// Create a DOMValidateContext with a Key Selector
		// and the document Signature will be unmarshalled from
		valContext = new DOMValidateContext(new X509KeySelector(), nl.item(0));
		valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);

		// unmarshal the XMLSignature
		signature = fac.unmarshalXMLSignature(valContext);
		// Get certificate
		certificate = getCertificate(signature);
		certificado = new Certificado(certificate);
		// Once construction succeeds, certificate is non-null, which getSubjectDNName relies on.
		if (certificate == null) {
			throw new AssinaturaInvalidaException(
					"Documento Assinado nao Possui Certificado X509.");
		}
	}

	public String getSubjectDNName() {
		return certificate.getSubjectDN().getName();
	}

	/**
	 * Returns the first X509 certificate found in the signature's KeyInfo, or
	 * null if there is none.
	 */
	public X509Certificate getCertificate(XMLSignature signature)
			throws CertificateException, CertPathValidatorException, Exception {
		KeyInfo keyInfo = signature.getKeyInfo();
		if (keyInfo == null) {
			return null;
		}
		// Walks the KeyInfo entries in order and, inside each X509Data, returns the first entry
		// that is an X509CertImpl instance; other entries such as subject names are skipped, and
		// no match gives null.
		Iterator<XMLStructure> iter = keyInfo.getContent().iterator();
		while (iter.hasNext()) {
			XMLStructure kiType = iter.next();
			if (kiType instanceof X509Data) {

				X509Data xd = (X509Data) kiType;
				Object[] entries = xd.getContent().toArray();
				for (int i = 0; i < entries.length; i++) {
					if (entries[i] instanceof X509CertImpl) {
						return (X509CertImpl) entries[i];
					}
				}
			}
		}
		return null;
	}

	/**
	 * Verification reuses the context and signature built in the constructor; failure is reported
	 * only through the declared exceptions, since nothing is returned.
	 */
	public void validate() throws CertificateException,
			CertPathValidatorException, XMLSignatureException,
			AssinaturaInvalidaException, Exception {
		XMLSignerValidator.validate(valContext, signature);
	}

	public Document getDocument() {
		return document;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}

	public Certificado getCertificado() {
		return certificado;
	}
}
