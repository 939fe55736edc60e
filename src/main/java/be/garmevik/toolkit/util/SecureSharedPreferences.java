package be.garmevik.toolkit.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * Wrapper around {@link android.content.SharedPreferences} that encrypts the stored <i>values</i>
 * with AES and, when enabled, the <i>keys</i> as well. The AES key is derived from a random key
 * string kept in the preferences, which is protected by an RSA key pair in the Android keystore.
 */

public class SecureSharedPreferences {
    /**
     * The transformation used for the secret key hash.
     */
    private static final String SECRET_KEY_HASH_TRANSFORMATION = "SHA-256";
    /**
     * The transformation used for the actual data encryption.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * The transformation used for the key storage encryption.
     */
    private static final String KEY_TRANSFORMATION = "AES/ECB/PKCS5Padding";
    /**
     * The character set used for byte conversion.
     */
    private static final String CHARSET = "UTF-8";
    /**
     * The cipher used for encryption.
     */
    private final Cipher writer;
    /**
     * The cipher used for decryption.
     */
    private final Cipher reader;
    /**
     * The cipher used for key obfuscation... just to take some extra step to protect the keys.
     */
    private final Cipher keyWriter;
    /**
     * The shared preferences instance used for storage.
     */
    private final SharedPreferences preferences;
    /**
     * Encryption enable/disable
     */
    private final boolean encryption;

    /**
     * Upper bound passed to SecureRandom.nextInt, so the suffix added in getActualKey is between 1
     * and this value.
     */
    public static final int MAX_NUMBER_RAND = 999999; // Maximum random number
    static final String PRINCIPLE = "CN=IZI_Toolkit, O=ExampleOrg"; // Subject of the generated key pair certificate
    static final int NO_OF_YEARS = 10; // Number of years the key should be active. If not manually deleted.
    /**
     * Needed by KeyPairGeneratorSpec.Builder when the key pair is generated.
     */
    private Context context;
    /**
     * Set only by checkAndGenerateKey; isKeyAvailable returns false while it is still null.
     */
    private KeyStore keyStore;

    /**
     * This will initiate the shared preferences file, using a key kept in the Android keystore.
     *
     * @param context             The context to use.
     * @param sharedPreferencesId The name of the file to use.
     * @param enabled             Whether the keys are encrypted as well.
     * @throws SecureSharedPreferencesException If any error occurs, check the exception cause and message for details.
     */
    public SecureSharedPreferences(Context context, String sharedPreferencesId, boolean enabled)
            throws SecureSharedPreferencesException {
        // Order matters: preferences and context must be set before getKeyString, because the key
        // string is read from or written to this same preferences file.
        try {
            this.writer = Cipher.getInstance(TRANSFORMATION);
            this.reader = Cipher.getInstance(TRANSFORMATION);
            this.keyWriter = Cipher.getInstance(KEY_TRANSFORMATION);
            this.context = context;
            preferences = context.getSharedPreferences(sharedPreferencesId, Context.MODE_PRIVATE);
            // All three ciphers are keyed from one key string. A different key string, for example
            // after a keystore failure, leaves values stored earlier undecryptable.
            initiateCiphers(getKeyString());
            encryption = enabled;
        } catch (GeneralSecurityException e) {
            throw new SecureSharedPreferencesException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SecureSharedPreferencesException(e);
        }
    }

    /**
     * This initializes the {@link #writer}, {@link #reader} and {@link #keyWriter} by using the
     * {@code password} to secure them.
     *
     * @param password The password to use.
     * @throws UnsupportedEncodingException       If the {@link #CHARSET} was invalid.
     * @throws NoSuchAlgorithmException           If the {@link #SECRET_KEY_HASH_TRANSFORMATION} algorithm could not be found. This is
     *                                            dependent on the Android API level being used.
     * @throws InvalidKeyException                if the given key is inappropriate for initializing this cipher.
     * @throws InvalidAlgorithmParameterException if this cipher is in
     *                                            encryption or decryption mode, and this cipher requires algorithm parameters that may
     *                                            not be directly applied to the algorithm, and the given algorithm parameters are
     *                                            inappropriate for this cipher, or this cipher requires algorithm parameters and does
     *                                            not have a default set of such parameters.
     */
    protected void initiateCiphers(String password) throws UnsupportedEncodingException,
            NoSuchAlgorithmException, InvalidKeyException, InvalidAlgorithmParameterException {
        // Reader and writer share one key and one IV so that what the writer stores the reader can
        // decode. Changing how either is derived makes existing stored values unreadable.
        IvParameterSpec ivSpec = getIv();
        SecretKeySpec key = getSecretKey(password);

        // keyWriter takes no IV, so the same plain key always encrypts to the same string. toKey
        // relies on this to find an entry again.
        writer.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        reader.init(Cipher.DECRYPT_MODE, key, ivSpec);
        keyWriter.init(Cipher.ENCRYPT_MODE, key);
    }

    /**
     * This method generates the IV (Initialization vector) required for the ciphers. This has been
     * taken care of by this implementation so the programmer does not need to worry about the IV.
     *
     * @return The IV that will be used to initialize the ciphers.
     */
    protected IvParameterSpec getIv() {
        // The IV is one cipher block long, 16 bytes for AES. The source string must yield at least
        // that many bytes or arraycopy throws.
        byte[] iv = new byte[writer.getBlockSize()];
        System.arraycopy("fldsjfodasjifudslfjdsaofshaufihadsf".getBytes(), 0, iv, 0, writer.getBlockSize());
        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        return ivParameterSpec;
    }

    /**
     * This method generates the secret key.
     *
     * @param password The password used to generate the key.
     * @return The generated key based on the password.
     * @throws UnsupportedEncodingException If the {@link #CHARSET} was invalid.
     * @throws NoSuchAlgorithmException     If the {@link #SECRET_KEY_HASH_TRANSFORMATION} algorithm could not be found.
     */
    protected SecretKeySpec getSecretKey(String password) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        // SHA-256 gives 32 bytes, so the AES key is always 256-bit whatever the password length.
        byte[] keyBytes = createKeyBytes(password);

        SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, TRANSFORMATION);
        return secretKeySpec;
    }

    /**
     * This method creates the raw key given a password.
     *
     * @param password The password used to generate the key bytes.
     * @return The bytes of the key generated using the password.
     * @throws UnsupportedEncodingException If the {@link #CHARSET} was invalid.
     * @throws NoSuchAlgorithmException     If the {@link #SECRET_KEY_HASH_TRANSFORMATION} algorithm could not be found.
     */
    protected byte[] createKeyBytes(String password) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance(SECRET_KEY_HASH_TRANSFORMATION);
        md.reset();
        byte[] keyBytes = md.digest(password.getBytes(CHARSET));
        return keyBytes;
    }

    /**
     * This is a wrapper to {@link android.content.SharedPreferences.Editor#putString(String,
     * String)} with encryption of both {@code key} and {@code value}.
     *
     * @param key   The key used to reference the value.
     * @param value The value that will be stored.
     */
    public void put(String key, String value) {
        // A null value removes the entry instead of storing it, so getString then returns "".
        if (value == null) {
            preferences.edit().remove(toKey(key)).apply();
        } else {
            putValue(toKey(key), value);
        }
    }




    /**
     * This is a wrapper to {@link SharedPreferences#contains(String)} which encrypts the {@code
     * key} using {@link #keyWriter}. Note that due to the way encryption works with this
     * implementation, if no instance is found using the key, this will return false.
     *
     * @param key The key to check for.
     * @return Whether the key is in the shared preferences.
     * @see SharedPreferences#contains(String)
     */
    public boolean containsKey(String key) {
        // Works only because toKey gives the same result for the same key on every call.
        return preferences.contains(toKey(key));
    }



    /**
     * Removes a single value from the shared storage.
     *
     * @param key The key to remove from the storage.
     */
    public void removeValue(String key) {
        preferences.edit().remove(toKey(key)).apply();
    }

    /**
     * This is a wrapper to {@link android.content.SharedPreferences#getString(String, String)}
     * which encrypts the {@code key} using {@link #keyWriter} and decrypts the stored value with
     * {@link #reader}.
     *
     * @param key      The key used to reference the value.
     * @return The value stored for the {@code key} decrypted. If the resulting key does not have a
     * stored value, an empty string will be returned. If the value was stored in plain
     * text or encrypted using any other algorithm, this will fail.
     */
    public String getString(String key) throws SecureSharedPreferencesException {
        // A missing entry gives "", never null. A stored value that fails to decrypt throws
        // SecureSharedPreferencesException.
        if (preferences.contains(toKey(key))) {
            String val = preferences.getString(toKey(key), "");
            return decryption(val);
        }

        return "";
    }
    /**
     * Clears the whole storage.
     */
    public void clear() {
        preferences.edit().clear().apply();
    }

    /**
     * This is a wrapper method which applies the correct {@link #encryption(String, Cipher)} method
     * for the given {@code key}.
     *
     * @param key The key that needs to be encrypted.
     * @return The encrypted key.
     */
    private String toKey(String key) {
        // When disabled, keys are stored as given but values are still encrypted. Entries written
        // under one setting cannot be found under the other.
        return (encryption) ? encryption(key, keyWriter) : key;
    }




    /**
     * This shall only be called from {@link #put(String, String)} since the {@code value} needs to
     * be encrypted.
     *
     * @param key   The key to use for storage after encryption.
     * @param value The value to store encrypted.
     * @throws SecureSharedPreferencesException             This is thrown if any exception occurs that will wrap
     *                                                      the original exception.
     */
    private void putValue(String key, String value) throws SecureSharedPreferencesException {
        // writer is a single shared Cipher and is not thread-safe, so calls on one instance must
        // not overlap. doFinal returns it to its initialized state for the next call.
        String encryptedValue = encryption(value, writer);
        preferences.edit().putString(key, encryptedValue).apply();
    }

    /**
     * Stores the value as given, with no AES step. Used for the RSA-wrapped key string, which
     * cannot go through the ciphers it is meant to key.
     */
    private void putToShared(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns "" when the entry is absent.
     */
    private String getFromShared(String key) {
        return preferences.getString(key, "");
    }


    /**
     * This method will encrypt the given {@code value} using the {@code cipher} and return a
     * base-64 encoded string.
     *
     * @param value  The value to encrypt.
     * @param cipher The cipher to use.
     * @return The encrypted value.
     * @throws SecureSharedPreferencesException If any exception occurs, it will be wrapped in SecureSharedPreferencesException.
     */
    protected String encryption(String value, Cipher cipher) throws SecureSharedPreferencesException {
        byte[] secureValue;
        try {
            // value must not be null; put filters null out before this is reached.
            secureValue = convert(cipher, value.getBytes(CHARSET));
        } catch (UnsupportedEncodingException e) {
            throw new SecureSharedPreferencesException(e);
        }
        // NO_WRAP keeps the stored string on one line; decryption must decode with the same flag.
        String secureString = Base64.encodeToString(secureValue, Base64.NO_WRAP);
        return secureString;
    }

    /**
     * This method will decrypt the given {@code securedEncodedValue} and return the plain text
     * value of it.
     *
     * @param securedEncodedValue The encrypted value to be decrypted.
     * @return The decrypted value.
     */
    protected String decryption(String securedEncodedValue) {
        // A value that is not valid base-64 makes Base64.decode throw IllegalArgumentException,
        // which is not wrapped here.
        byte[] securedValue = Base64.decode(securedEncodedValue, Base64.NO_WRAP);
        byte[] value = convert(reader, securedValue);
        try {
            return new String(value, CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new SecureSharedPreferencesException(e);
        }
    }

    /**
     * This will run the given {@code bytes} through the given {@code cipher} parameter.
     *
     * @param bytes  The bytes to convert.
     * @param cipher The cipher to use.
     * @return The converted bytes.
     * @see Cipher#doFinal(byte[])
     */
    private static byte[] convert(Cipher cipher, byte[] bytes) throws SecureSharedPreferencesException {
        try {
            // Any failure is wrapped, including padding errors when the data was encrypted with a
            // different key.
            return cipher.doFinal(bytes);
        } catch (final Exception e) {
            //Ex. javax.crypto.IllegalBlockSizeException

            throw new SecureSharedPreferencesException(e);
        }
    }

    /**
     * Returns the key string used for the preference ciphers, protected by a key pair in the
     * Android keystore. If anything fails, the plain alias is returned.
     *
     * @return key for user password encryption
     */
    private String getKeyString() {
        // This literal is the keystore alias, the preferences entry holding the wrapped key
        // string, and the fallback password if generation throws.
        String key = "iziKeyStoreAlias";
        try {
            key = checkAndGenerateKey(key);
        } catch (Exception e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
        }
        return key;
    }


    /**
     * Method to get the actual key from preferences if available else create a new key.
     *
     * @param alias
     * @return
     */
    private String getActualKey(String alias) {
        // The stored entry holds the key string encrypted with the RSA public key under alias.
        String keyString = getFromShared(alias);
        if (keyString != null && keyString.length() > 0) {
            keyString = decryptString(keyString, alias);
        } else {
            // nextInt(999999) gives 0 to 999998, so the suffix is 1 to 999999, e.g.
            // "iziKeyStoreAlias42".
            keyString = alias + (new SecureRandom().nextInt(MAX_NUMBER_RAND) + 1);
            String encStr = encryptString(alias, keyString);
            putToShared(alias, encStr);
            // The recursion ends after one level: encryptString never returns "" for non-empty
            // input, so the second call finds a stored value.
            keyString = getActualKey(alias);
        }
        return keyString;
    }


    public String checkAndGenerateKey(String alias) throws Exception {
        // load(null) must run before the AndroidKeyStore can be queried. It also sets the field
        // that the other keystore methods use.
        keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // If no key pair can be made, the plain alias is returned and used as the password.
        if (!isKeyAvailable(alias)) {
            try {
                boolean keyGenerated = generateKey(alias);
                if (keyGenerated) {
                    alias = getActualKey(alias);
                } else {
                    IntegrationUtility.Logc("No key generated exception returning plain alias");
                }
            } catch (Exception e) {
                IntegrationUtility.Logc(Log.getStackTraceString(e));
            }
        } else {
            alias = getActualKey(alias);
        }
        return alias;
    }

    /**
     * Generate the keypair for the context with alias
     *
     * @param alias
     * @return
     */
    public boolean generateKey(String alias) {
        try {
            // The certificate is valid from now until NO_OF_YEARS later.
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, NO_OF_YEARS);

            // Create new key if needed
            if (!keyStore.containsAlias(alias)) {

                // Generation runs only above KITKAT; at KITKAT or below this returns false, and
                // the caller keeps the plain alias.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setSubject(new X500Principal(PRINCIPLE))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    // The RSA pair is created inside the AndroidKeyStore provider; the private key
                    // is used only through the keystore entry.
                    KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    keyGen.initialize(spec);
                    keyGen.generateKeyPair();
                } else {
                    return false;
                }
            }
            // Also true when the alias already existed and nothing was generated.
            return true;
        } catch (Exception e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Return whether the key is present in the given alias or not
     *
     * @param alias
     * @return
     */
    public boolean isKeyAvailable(String alias) {

        try {
            if (keyStore != null) {
                return keyStore.containsAlias(alias);
            }
        } catch (KeyStoreException e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
        }
        return false;
    }

    /**
     * Delete the given key with alias name.
     *
     * @return
     */
    public boolean deleteKey() {
        try {
            // Removes only the key pair. The wrapped key string stays in the preferences and can
            // no longer be decrypted; decryptString then returns it unchanged.
            keyStore.deleteEntry("iziKeyStoreAlias");
            return true;
        } catch (KeyStoreException e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
            return false;
        }
    }


    /**
     * This encrypts the given {@code plainText} with the public key of the key pair stored under
     * {@code alias}.
     *
     * @param alias
     * @param plainText The text that needs to be encrypted.
     * @return The encrypted text, base-64 encoded. If any error occurs, the input will be returned back.
     */
    public String encryptString(String alias, String plainText) {
        try {
            // Encrypt the text
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
            // The entry is looked up before the empty check, so a missing alias fails even for
            // empty text.
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();

            if (plainText.isEmpty()) {
                IntegrationUtility.Logc("Text recived for encryption is empty");
                return "";
            }

            // PKCS#1 padding limits the plaintext to the modulus size minus 11 bytes. The key
            // string (alias plus at most 6 digits) is far shorter.
            Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            input.init(Cipher.ENCRYPT_MODE, publicKey);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, input);
            cipherOutputStream.write(plainText.getBytes("UTF-8"));
            // close() runs doFinal; the encrypted bytes reach outputStream only after this.
            cipherOutputStream.close();

            byte[] vals = outputStream.toByteArray();
            // DEFAULT may insert line breaks; decryptString decodes with DEFAULT to match.
            return Base64.encodeToString(vals, Base64.DEFAULT);
        } catch (Exception e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
        }
        return plainText;
    }

    /**
     * This decrypts the given {@code encryptedText} with the private key of the key pair stored
     * under {@code alias}.
     *
     * @param alias
     * @param encryptedText The text that needs to be decrypted.
     * @return The decrypted text. If any error occurs, the input will be returned back.
     */
    public String decryptString(String encryptedText, String alias) {

        try {
            // Decrypt the text
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

            Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

            CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(encryptedText, Base64.DEFAULT)), output);
            ArrayList<Byte> values = new ArrayList<>();
            int nextByte;
            // Reads the decrypted stream one byte at a time until the end.
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i);
            }

            // UTF-8 matches the encoding used in encryptString.
            return new String(bytes, 0, bytes.length, "UTF-8");
        } catch (Exception e) {
            IntegrationUtility.Logc(Log.getStackTraceString(e));
        }
        return encryptedText;
    }

    /**
     * This class is thrown if any error occurs during the encryption or decryption of a value or
     * key. If an exception is thrown using this library class, we highly recommend that you clear
     * the storage and start over again.
     */
    public static class SecureSharedPreferencesException extends RuntimeException {
        /**
         * This exception will wrap the given {@code cause} using the parent's constructor.
         *
         * @param cause The original exception that must be wrapped.
         */
        public SecureSharedPreferencesException(Throwable cause) {
            // Unchecked, so put and getString callers need not declare it.
            super(cause);
        }
    }

}
