package br.gov.am.sefaz.assinatura;

import br.gov.am.sefaz.assinatura.util.Configuracao;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.util.Collections;
import java.util.List;

/**
 * Base dos assinadores: carrega o keystore de onde vem a chave privada.
 */
public class DocumentSignerBase {

	public static final String JKS_PROVIDER = "SUN";

	private KeyStore keyStore = null;

	/**
	 * Abre o keystore do tipo e provedor dados, lido do arquivo com a senha
	 * da configuracao, ou sem arquivo (repositorio do sistema) quando este for
	 * null.
	 */
	public DocumentSignerBase(String type, String provider, String arquivo)
			throws FileNotFoundException, IOException, GeneralSecurityException {
		keyStore = KeyStore.getInstance(type, provider);
		if (arquivo == null) {
			// With no file the stream and password are null; a JKS then starts empty, while a
			// system store such as Windows-MY reads its own repository.
			keyStore.load(null, null);
			return;
		}
		// If the property is unset, null is passed and the keystore's integrity check is skipped.
		String senha = Configuracao.getPropriedade(Configuracao.PWD_KEYSTORE);
		FileInputStream fis = new FileInputStream(arquivo);
		try {
			keyStore.load(fis, senha == null ? null : senha.toCharArray());
		} finally {
			// Closed even when load fails.
			fis.close();
		}
	}

	public List<String> getEntryAliases() throws KeyStoreException {
		return Collections.list(keyStore.aliases());
	}

	/**
	 * Retorna a chave privada do alias com sua cadeia de certificados, ou null
	 * se o alias nao possui chave privada.
	 */
	public KeyStore.PrivateKeyEntry getPrivateKey(String alias, String password)
			throws GeneralSecurityException {
		Key chave = keyStore.getKey(alias,
				password == null ? null : password.toCharArray());
		// Also covers null, which getKey returns for an unknown alias or a certificate-only entry;
		// a wrong password throws instead.
		if (!(chave instanceof PrivateKey)) {
			return null;
		}
		return new KeyStore.PrivateKeyEntry((PrivateKey) chave,
				keyStore.getCertificateChain(alias));
	}
}
