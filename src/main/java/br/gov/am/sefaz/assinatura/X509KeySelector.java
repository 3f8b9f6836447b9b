/*
 * Supplies the validator with the public key of the first X509 certificate it finds in the
 * signature's KeyInfo, searching each X509Data and its entries in order. The purpose, algorithm
 * and context arguments are not consulted.
 */
package br.gov.am.sefaz.assinatura;

import java.security.Key;
import java.security.cert.X509Certificate;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;

/**
 * Seleciona a chave publica do certificado X509 contido no KeyInfo da
 * assinatura.
 */
public class X509KeySelector extends KeySelector {

	@Override
	public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose,
			AlgorithmMethod method, XMLCryptoContext context)
			throws KeySelectorException {
		if (keyInfo != null) {
			// Other KeyInfo content, such as KeyValue or KeyName, is skipped, so a signature is
			// only usable here if it embeds a certificate.
			for (Object kiType : keyInfo.getContent()) {
				if (kiType instanceof X509Data) {
					for (Object entry : ((X509Data) kiType).getContent()) {
						if (entry instanceof X509Certificate) {
							// The search stops at the first certificate, so when an X509Data holds
							// a chain, the order of its entries decides which key is used.
							final Key chave = ((X509Certificate) entry).getPublicKey();
							return new KeySelectorResult() {
								public Key getKey() {
									return chave;
								}
							};
						}
					}
				}
			}
		}
		// Also reached when KeyInfo is null, so a signature without a certificate fails validation
		// with this exception instead of yielding a null key.
		throw new KeySelectorException("Nenhum certificado X509 encontrado na assinatura.");
	}
}
