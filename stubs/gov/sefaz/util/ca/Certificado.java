/*
 * Substituto (stand-in) da classe de certificados da biblioteca externa
 * gov.sefaz.util.ca, que nao esta disponivel: guarda apenas o certificado.
 */
package gov.sefaz.util.ca;

import java.security.cert.X509Certificate;

public class Certificado {

	private X509Certificate certificado = null;

	public Certificado(X509Certificate certificado) {
		this.certificado = certificado;
	}
}
