/*
 * Validates an enveloped XML signature. The document overload delegates to XMLSigned, while the
 * context overload registers the Id attribute of the root's first child element and then checks
 * the signature, turning a false result into AssinaturaInvalidaException.
 */
package br.gov.am.sefaz.assinatura.xml;

import br.gov.am.sefaz.assinatura.AssinaturaInvalidaException;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Valida a assinatura Enveloped de um documento xml.
 */
public class XMLSignerValidator {

	public static void validate(Document doc) throws Exception {
		new XMLSigned(doc).validate();
	}

	public static void validate(DOMValidateContext valContext,
			XMLSignature signature) throws XMLSignatureException,
			AssinaturaInvalidaException {
		// o assinador referencia o Id do primeiro filho da raiz
		Element root = valContext.getNode().getOwnerDocument().getDocumentElement();
		// Text and comment nodes are skipped, and the loop stops at the first element whether or
		// not it has an Id, so later siblings are never registered.
		for (Node no = root.getFirstChild(); no != null; no = no.getNextSibling()) {
			if (no instanceof Element) {
				if (((Element) no).hasAttribute("Id")) {
					// Attributes named Id in a parsed DOM are not ID-typed, so without this a
					// Reference URI such as #i1 could not be dereferenced.
					valContext.setIdAttributeNS((Element) no, null, "Id");
				}
				break;
			}
		}
		// validate returns false, instead of throwing, when the signature value or a reference
		// digest does not match.
		if (!signature.validate(valContext)) {
			throw new AssinaturaInvalidaException("Assinatura do documento invalida.");
		}
	}
}
