/*
 * Stand-in for the device's AndroidKeyStore, which does not exist under Robolectric. It only
 * keeps and makes keys: an in-memory KeyStore of keys by alias, and an AES KeyGenerator that makes
 * a random key for a KeyGenParameterSpec and stores it under the spec's alias. The encryption
 * itself stays with the platform's Cipher. Register it with Security.addProvider before the
 * credential calls.
 */
package eu.velrotro.util;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AndroidKeyStoreStub extends Provider
{
    private static final Map<String, SecretKey> m_keys = new ConcurrentHashMap<>();

    public AndroidKeyStoreStub()
    {
        super("AndroidKeyStore", "1.0", "Stand-in for the device's AndroidKeyStore");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
    }

    public static class Store extends KeyStoreSpi
    {
        /**
         * Ignores both arguments; the platform store rejects a non-null stream.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
        }

        @Override
        public Key engineGetKey(String alias, char[] password)
        {
            // Returns the raw SecretKeySpec and ignores the password, whereas the platform store
            // returns a key whose material cannot be read out.
            return alias == null ? null : m_keys.get(alias);
        }

        @Override
        public boolean engineContainsAlias(String alias)
        {
            // This and every other query here throws, while the platform store answers
            // containsAlias, aliases, deleteEntry and the rest.
            throw refused();
        }

        @Override
        public void engineDeleteEntry(String alias)
        {
            throw refused();
        }

        @Override
        public Enumeration<String> engineAliases()
        {
            throw refused();
        }

        @Override
        public int engineSize()
        {
            throw refused();
        }

        @Override
        public boolean engineIsKeyEntry(String alias)
        {
            throw refused();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias)
        {
            throw refused();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias)
        {
            throw refused();
        }

        @Override
        public Certificate engineGetCertificate(String alias)
        {
            throw refused();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert)
        {
            throw refused();
        }

        @Override
        public Date engineGetCreationDate(String alias)
        {
            throw refused();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        {
            throw refused();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain)
        {
            throw refused();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert)
        {
            throw refused();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password)
        {
            throw refused();
        }

        private static UnsupportedOperationException refused()
        {
            return new UnsupportedOperationException("the stand-in keeps only generated keys");
        }
    }

    public static class AesGenerator extends KeyGeneratorSpi
    {
        private KeyGenParameterSpec m_spec = null;
        private SecureRandom m_random = new SecureRandom();

        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof KeyGenParameterSpec))
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is needed");

            m_spec = (KeyGenParameterSpec) params;
            if (random != null)
                m_random = random;
        }

        @Override
        protected void engineInit(SecureRandom random)
        {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected void engineInit(int keySize, SecureRandom random)
        {
            throw new UnsupportedOperationException("a KeyGenParameterSpec is needed");
        }

        @Override
        protected SecretKey engineGenerateKey()
        {
            if (m_spec == null)
                throw new IllegalStateException("not initialised");

            // Purposes, block modes, padding and the other authorisations in the spec are ignored;
            // the platform generator binds them to the key and enforces them when the key is used
            // in a Cipher.
            int keySize = m_spec.getKeySize() > 0 ? m_spec.getKeySize() : 128;
            byte[] bytes = new byte[keySize / 8];
            m_random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            m_keys.put(m_spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
