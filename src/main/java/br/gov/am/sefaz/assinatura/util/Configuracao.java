/*
 * Holds key-value settings read once, when the class is first used, from the classpath resource
 * /cripto-sefaz.properties. The static block loads the resource if it exists and otherwise only
 * logs, so every lookup then returns null or the given default. An I/O error while reading is
 * rethrown as a RuntimeException, which fails class initialization. The three constants name the
 * keys for the keystore file, password and type.
 */
package br.gov.am.sefaz.assinatura.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Configuracao {

    private static final String arquivoConfig="/cripto-sefaz.properties";
    
    public static final String FILE_KEYSTORE = "file.keystore";
    public static final String PWD_KEYSTORE = "pwd.keystore";
    public static final String TYPE_KEYSTORE = "type.keystore";
    
    private static Properties properties = new Properties();
    
    static {
        try {
            System.out.println("Carregando arquivo de prorpriedades:" + arquivoConfig);
            if (Configuracao.class.getResource(arquivoConfig) != null) {
                InputStream is = Configuracao.class.getResourceAsStream(arquivoConfig);
                try {
                    properties.load(is);
                } finally {
                    is.close();
                }
            } else {
                System.out.println("Arquivo " + arquivoConfig + " nao localizado");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    
    public static String getPropriedade(String chave) {
        return properties.getProperty(chave);
    }
    
    /**
     * Falls back only when the key is absent; a key present with an empty value returns the empty
     * string.
     */
    public static String getPropriedade(String chave, String valorDefault){
        String valor = properties.getProperty(chave);
        if(valor == null) {
            valor = valorDefault;
        }
        return valor;
    }
}
