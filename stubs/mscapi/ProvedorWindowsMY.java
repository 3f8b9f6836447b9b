/*
 * Substituto (stand-in) do provedor SunMSCAPI do Windows, para fora do Windows:
 * o KeyStore "Windows-MY" serve as chaves e cadeias de certificados do keystore
 * JKS indicado pela propriedade de sistema windows-my.keystore, aberto com a
 * senha de windows-my.senha (a mesma das chaves). Nao e o repositorio do Windows.
 */
package mscapi;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class ProvedorWindowsMY extends Provider {

	private static final long serialVersionUID = 1L;

	public ProvedorWindowsMY() {
		super("SunMSCAPI", 1.0, "Substituto do repositorio Windows-MY");
		put("KeyStore.Windows-MY", RepositorioWindowsMY.class.getName());
	}

	public static class RepositorioWindowsMY extends KeyStoreSpi {

		private KeyStore arquivo = null;
		private char[] senha = null;

		/**
		 * Ignores the stream and password passed in and loads the JKS file named by
		 * windows-my.keystore, unlike SunMSCAPI, which loads the Windows certificate store.
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password)
				throws IOException {
			String propriedade = System.getProperty("windows-my.senha");
			senha = propriedade == null ? null : propriedade.toCharArray();
			FileInputStream fis = new FileInputStream(
					System.getProperty("windows-my.keystore"));
			try {
				arquivo = KeyStore.getInstance("JKS");
				arquivo.load(fis, senha);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			} finally {
				fis.close();
			}
		}

		@Override
		public Enumeration<String> engineAliases() {
			try {
				return arquivo.aliases();
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		// como no Windows, a senha informada e ignorada
		@Override
		public Key engineGetKey(String alias, char[] password)
				throws UnrecoverableKeyException, NoSuchAlgorithmException {
			try {
				return arquivo.getKey(alias, senha);
			} catch (KeyStoreException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return arquivo.getCertificateChain(alias);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * Throws here, while SunMSCAPI returns the certificate of the alias.
		 */
		@Override
		public Certificate engineGetCertificate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password,
				Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key,
				Certificate[] chain) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineDeleteEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		/**
		 * This method, along with engineSize, engineIsKeyEntry, engineIsCertificateEntry and
		 * engineGetCertificateAlias, throws in this stub, while SunMSCAPI answers them from the
		 * loaded store.
		 */
		@Override
		public boolean engineContainsAlias(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public int engineSize() {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			throw new UnsupportedOperationException();
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
			throw new UnsupportedOperationException();
		}
	}
}
