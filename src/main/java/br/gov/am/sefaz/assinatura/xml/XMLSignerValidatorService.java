package br.gov.am.sefaz.assinatura.xml;

import org.w3c.dom.Document;

/**
 * Servico de validacao usado pelo painel de assinatura.
 */
public class XMLSignerValidatorService {

	/**
	 * Delegates unchanged, passing on the validator's exceptions.
	 */
	public void validate(Document doc) throws Exception {
		XMLSignerValidator.validate(doc);
	}
}
