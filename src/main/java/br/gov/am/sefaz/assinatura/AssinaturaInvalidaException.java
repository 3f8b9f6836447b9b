package br.gov.am.sefaz.assinatura;

/**
 * Indica um documento cuja assinatura nao pode ser localizada ou validada.
 */
public class AssinaturaInvalidaException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Carries only a message; no cause is chained.
	 */
	public AssinaturaInvalidaException(String mensagem) {
		super(mensagem);
	}
}
