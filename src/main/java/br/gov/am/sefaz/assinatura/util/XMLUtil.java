/*
 * Parses XML from a string or a file with a fresh namespace-aware builder. It also serializes a
 * DOM to a stream or a UTF-8 string with an identity transformer.
 */
package br.gov.am.sefaz.assinatura.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class XMLUtil {

	public static Document getDocument(String xml) throws Exception {
		// Each call builds a new factory and builder, so these methods share no parser state
		// between calls.
		return novoFactory().newDocumentBuilder().parse(
				new InputSource(new StringReader(xml)));
	}

	public static Document loadXMLFromFile(File arquivo) throws Exception {
		return novoFactory().newDocumentBuilder().parse(arquivo);
	}

	public static void printDocument(Document doc, OutputStream out)
			throws Exception {
		// A Transformer built without a stylesheet copies the tree as is; the output encoding and
		// XML declaration are the transformer's defaults.
		TransformerFactory.newInstance().newTransformer().transform(
				new DOMSource(doc), new StreamResult(out));
	}

	public static String printDocument(Document doc) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		printDocument(doc, out);
		// Decoding as UTF-8 matches the identity transformer's default output encoding, so
		// non-ASCII text survives the round trip.
		return out.toString("UTF-8");
	}

	private static DocumentBuilderFactory novoFactory() {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// The XML Signature API locates ds: elements by namespace, and a default factory is not
		// namespace aware.
		dbf.setNamespaceAware(true);
		return dbf;
	}
}
