package crypto;

import java.io.IOException;

/**
 * Stand-in for the app's own cipher of the config files whose names hold a keyword: the cipher
 * is not part of this build, so both directions refuse, and the callers treat the file as
 * unreadable. No shipped config goes through it.
 */
public class CryptoHelper {

    /**
     * Always throws, whatever the input, so no text is ever returned.
     */
    public String decrypt(String text) throws IOException {
        throw new IOException("no config cipher in this build");
    }

    /**
     * Also always throws, so nothing is written in encrypted form.
     */
    public String encrypt(byte[] data) throws IOException {
        throw new IOException("no config cipher in this build");
    }
}
