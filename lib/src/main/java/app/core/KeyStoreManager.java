/*
 * Wraps a key held in the Android keystore behind StoredKey operations; the constructor rejects a
 * keystore from any other provider. Subclasses decide how entries and protection are created, how
 * an entry becomes a Key, how the cipher is initialised and when the store is ready. This class
 * turns JCA failures into KeyStoreCheckException with fixed codes: -7772 wraps other failures,
 * -7773 covers missing algorithm or padding, -7778 means unavailable or no entry, and -7779 means
 * permanently invalidated. discard writes a fresh entry under the alias, and commit deletes it.
 */
package app.core;

import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.UserNotAuthenticatedException;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

/**
 * Base class for managing keys in the Android keystore.
 *
 * <p>Subclasses define how entries are created and converted to keys, while this class
 * centralizes shared helper operations (availability, commit, discard, and validation).</p>
 */
public abstract class KeyStoreManager implements StoredKey {
    /**
     * Android keystore provider name.
     */
    public static final String PROVIDER_NAME = StringDecoder.decode("20E12B2BB7AE5B0FB5A4F29597075D");
    /**
     * Keystore handle used for all entry operations.
     */
    public final KeyStore keyStore;
    /**
     * Key alias definition (alias stored in the keystore + tag).
     */
    public final KeyAlias spec;

    /**
     * Alias holder for keys stored in the keystore.
     */
    public static class KeyAlias {
        /**
         * The alias names the keystore entry for every read, write and delete here; the tag is
         * only returned by getTag.
         */
        public final String alias;
        public final String tag;

        public KeyAlias(String alias, String tag) {
            this.alias = alias;
            this.tag = tag;
        }

        public String getTag() {
            return this.tag;
        }

        public String getAlias() {
            return this.alias;
        }
    }

    /**
     * The provider name is compared with PROVIDER_NAME before the keystore is assigned; a mismatch
     * throws IllegalArgumentException.
     */
    public KeyStoreManager(KeyAlias spec, KeyStore store) {
        this.spec = spec;
        if (!hasProvider(store)) {
            throw new IllegalArgumentException(StringDecoder.decode("31EE3C2ABDA31F31BEAED491881A4A9C1D9162641E4221212B888E"));
        }
        this.keyStore = store;
    }

    public KeyStoreCheckException unknownError(Exception cause) {
        return new KeyStoreCheckException(-7778, StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), cause);
    }

    public final KeyStoreCheckException wrapError(String message, Exception cause) {
        return new KeyStoreCheckException(-7772, message, cause);
    }

    public KeyStoreCheckException keyError(Exception cause) {
        return new KeyStoreCheckException(-7773, StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE0AEA3679B1A9592BF0BBD38E9555538D01863660095E"), cause);
    }

    /**
     * Unlike the other factories, this one carries no message and no cause.
     */
    public KeyStoreCheckException invalidatedError() {
        return new KeyStoreCheckException(-7779, null);
    }

    @Override
    public boolean isReady() throws KeyStoreCheckException {
        return checkAvailable();
    }

    public abstract Key toKey(KeyStore.Entry entry);

    public abstract KeyStore.Entry createEntry(Date date);

    public abstract void initCipher(Key key) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException;

    @Override
    public void commit() throws KeyStoreCheckException {
        try {
            deleteEntry();
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B4937382B8C8225B9863F9F15EE6F3FAAA85264BBB8D8928C1A4A8D"), e);
        }
    }

    @Override
    public void discard() throws KeyStoreCheckException {
        // The same timestamp goes to both createEntry and createProtection, and setEntry replaces
        // any entry already stored under the alias.
        Date now = new Date();
        storeEntry(createEntry(now), createProtection(now));
    }

    @Override
    public Key getKey() throws KeyStoreCheckException {
        if (!checkAvailable()) {
            throw unknownError(null);
        }

        Key key = toKey(loadEntry());
        validateKey(key);
        return key;
    }

    /**
     * Validation works by initialising a cipher with the key through the subclass. Algorithm or
     * padding problems give -7773, and other invalid-key causes give -7772 with the original
     * exception as cause.
     */
    public final void validateKey(Key key) throws KeyStoreCheckException {
        try {
            initCipher(key);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw keyError(e);
        } catch (InvalidKeyException e2) {
            if (e2 instanceof UserNotAuthenticatedException) {
                // User authentication is required for key usage; the key itself is accepted.
            } else if (e2 instanceof KeyPermanentlyInvalidatedException) {
                // A permanently invalidated key gives -7779 with no cause attached.
                throw invalidatedError();
            } else {
                throw wrapError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B4D33392D9E8A3FB7C83CDE05EE3B38F8A15036BDFDCA8481064C870A90"), e2);
            }
        }
    }

    public final void storeEntry(KeyStore.Entry entry, KeyStore.ProtectionParameter protection) throws KeyStoreCheckException {
        try {
            // An existing entry under the same alias is overwritten.
            this.keyStore.setEntry(this.spec.getAlias(), entry, protection);
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B48263A3693852CFEC23A8A00AF3B36F8AC5A3DA3A9CE939D"), e);
        }
    }

    public final boolean hasProvider(KeyStore store) {
        return PROVIDER_NAME.equals(store.getProvider().getName());
    }

    public abstract boolean isKeyStoreReady() throws KeyStoreException;

    public abstract KeyStore.ProtectionParameter createProtection(Date date);

    /**
     * Checked JCA exceptions become -7772. A KeyStoreCheckException from fetchEntry (-7778) passes
     * through unchanged.
     */
    public KeyStore.Entry loadEntry() throws KeyStoreCheckException {
        try {
            return fetchEntry();
        } catch (NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {
            throw wrapError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), e);
        }
    }

    public KeyStore.Entry fetchEntry() throws KeyStoreCheckException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException {
        // A null protection parameter is passed to getEntry, and an absent entry becomes a -7778
        // error rather than a null return.
        KeyStore.Entry entry = this.keyStore.getEntry(this.spec.getAlias(), null);
        if (entry == null) {
            throw unknownError(null);
        } else {
            return entry;
        }
    }

    public final void deleteEntry() throws KeyStoreException {
        this.keyStore.deleteEntry(this.spec.getAlias());
    }

    /**
     * Confirm the keystore is initialized and available.
     *
     * @return {@code true} when the keystore is ready
     * @throws KeyStoreCheckException when availability cannot be determined
     */
    public final boolean checkAvailable() throws KeyStoreCheckException {
        try {
            return isKeyStoreReady();
        } catch (KeyStoreException e) {
            throw wrapError(StringDecoder.decode("24FD3D36AAE75027B3A8D3939D11189F109C2E6A5B49372136938E3DB7C83CDE05EE3B38F8A14D2BBDFDCA8481064C870A90"), e);
        }
    }
}
