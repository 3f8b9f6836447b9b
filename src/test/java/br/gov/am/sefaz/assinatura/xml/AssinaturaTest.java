/*
 * Round-trips signing and validation against the test JKS keystore. The tests sign text and XML,
 * print and reparse the result, and validate it. They check that a tampered document, an unsigned
 * document and an unknown alias are refused, and they sign through the Windows-MY store of
 * ProvedorWindowsMY.
 */
package br.gov.am.sefaz.assinatura.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import br.gov.am.sefaz.assinatura.AssinaturaInvalidaException;
import br.gov.am.sefaz.assinatura.util.Configuracao;
import br.gov.am.sefaz.assinatura.util.XMLUtil;

import java.security.Security;
import java.util.Arrays;

import mscapi.ProvedorWindowsMY;

import org.junit.Test;

public class AssinaturaTest {

	private static final String KEYSTORE = "src/test/resources/teste.jks";
	/**
	 * SENHA is passed as the key password for alias teste; in the last test it also opens the
	 * store through windows-my.senha.
	 */
	private static final String SENHA = Configuracao.getPropriedade(Configuracao.PWD_KEYSTORE);

	private XMLDocumentSigner novoSigner() throws Exception {
		return new XMLDocumentSigner("JKS", XMLDocumentSigner.JKS_PROVIDER, KEYSTORE);
	}

	@Test
	public void textoAssinadoValidaAposLeitura() throws Exception {
		// Printing and reparsing shows that the signature survives serialization, not just the
		// in-memory DOM.
		String xml = XMLUtil.printDocument(novoSigner().assinar("texto a assinar", "teste", SENHA));
		XMLSignerValidator.validate(XMLUtil.getDocument(xml));
	}

	@Test
	public void xmlComIdValidaEAlteradoERecusado() throws Exception {
		String xml = XMLUtil.printDocument(novoSigner().assinarXML(
				"<pedido><item Id=\"i1\">valor 10</item></pedido>", "teste", SENHA));
		XMLSignerValidator.validate(XMLUtil.getDocument(xml));
		try {
			// Editing the text of the Id-bearing item changes the referenced content, so the
			// digest no longer matches; any exception other than AssinaturaInvalidaException
			// escapes and fails the test.
			XMLSignerValidator.validate(XMLUtil.getDocument(xml.replace("valor 10", "valor 99")));
			fail("documento alterado aceito");
		} catch (AssinaturaInvalidaException e) {
		}
	}

	@Test(expected = AssinaturaInvalidaException.class)
	public void documentoSemAssinaturaERecusado() throws Exception {
		// A document without a Signature element must give AssinaturaInvalidaException, not some
		// other error.
		XMLSignerValidator.validate(XMLUtil.getDocument("<documento><conteudo>x</conteudo></documento>"));
	}

	@Test
	public void aliasDesconhecidoERecusado() throws Exception {
		try {
			novoSigner().assinar("texto", "outro", SENHA);
			fail("alias desconhecido aceito");
		} catch (Exception e) {
			// The exact message is compared, so rewording it in the signer breaks this test.
			assertEquals("Nao foi possivel localizar chave privada para:outro", e.getMessage());
		}
	}

	@Test
	public void assinaComRepositorioDoPainel() throws Exception {
		// The properties must be set before the store is loaded, because the provider reads them
		// in engineLoad, and they persist for later tests in the same JVM.
		System.setProperty("windows-my.keystore", KEYSTORE);
		System.setProperty("windows-my.senha", SENHA);
		// addProvider does nothing when a provider named SunMSCAPI is already installed, as on
		// Windows, so there the real store would be used.
		Security.addProvider(new ProvedorWindowsMY());
		XMLDocumentSigner signer = new XMLDocumentSigner("Windows-MY", "SunMSCAPI");
		assertEquals(Arrays.asList("teste"), signer.getEntryAliases());
		// The null key password is ignored by the provider, which uses the windows-my.senha value
		// instead.
		new XMLSignerValidatorService().validate(signer.assinar("texto", "teste", null));
	}
}
