/*
 * Holds packed boolean flags as a byte array loaded from SecurePrefs. After every single-bit
 * change it writes the whole array back, so each setFlag costs one prefs write.
 */
package app.core;

public class BitFlags {
    public final byte[] bits;
    public final SecurePrefs prefs;

    public BitFlags(SecurePrefs prefs) {
        this.prefs = prefs;
        this.bits = prefs.getBytes();
    }

    public void setFlag(Flags.Keys key, boolean value) {
        setBitFlag(key.index, key.bit, value);
    }

    public final void setBitFlag(int byteIndex, int bitIndex, boolean value) {
        if (value) {
            setBit(byteIndex, bitIndex);
        } else {
            clearBit(byteIndex, bitIndex);
        }
        save();
    }

    public final void setBit(int byteIndex, int bitIndex) {
        // For example, byteIndex 1 and bitIndex 3 OR 0b00001000 into bits[1]. A byteIndex past the
        // array length throws ArrayIndexOutOfBoundsException.
        bits[byteIndex] |= 1 << bitIndex;
    }

    public final void clearBit(int byteIndex, int bitIndex) {
        bits[byteIndex] &= ~(1 << bitIndex);
    }

    public final void save() {
        prefs.putBytes(bits);
    }

}
