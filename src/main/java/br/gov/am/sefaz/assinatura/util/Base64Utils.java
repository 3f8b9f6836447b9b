package br.gov.am.sefaz.assinatura.util;

import java.util.Base64;

public class Base64Utils {

	/**
	 * Decodifica um texto em base64; entrada invalida lanca
	 * IllegalArgumentException.
	 */
	public static byte[] base64Decode(String texto) {
		// A null text throws NullPointerException.
		return Base64.getDecoder().decode(texto);
	}
}
