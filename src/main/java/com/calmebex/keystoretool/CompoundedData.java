/*
 * Bundles cipher text, IV and an optional wrapped AES key into one byte array using Java object
 * serialization, and reads such arrays back. The fields are plain holders set one by one before
 * serialize. The matching getters are read after deserialize, which goes through
 * ClassDescriptorInputStream.
 */
package com.calmebex.keystoretool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;

final class CompoundedData implements Serializable {

    private byte[] aesKey;
    private byte[] cipherText;
    private byte[] iv;

    /**
     * All three arrays start null; aesKey stays null when the key lives in the keystore instead of
     * in the payload.
     */
    public CompoundedData() {
    }

    public static byte[] serialize(CompoundedData compoundedData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ObjectOutputStream os = new ObjectOutputStream(out);
        os.writeObject(compoundedData);
        // Closing the object stream flushes its buffered data into out; reading the bytes before
        // close could give an incomplete stream.
        os.close();
        return out.toByteArray();
    }

    public void setAesKey(byte[] aesKey) {
        this.aesKey = aesKey;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public byte[] getCipherText() {
        return cipherText;
    }

    public void setCipherText(byte[] cipherText) {
        this.cipherText = cipherText;
    }

    public static CompoundedData deserialize(byte[] input) throws IOException, ClassNotFoundException {
        ByteArrayInputStream in = new ByteArrayInputStream(input);
        // Reading through ClassDescriptorInputStream lets descriptors with a different class name
        // still deserialize as this class.
        ObjectInputStream is = new CompoundedData.ClassDescriptorInputStream(in);
        CompoundedData compoundedData = (CompoundedData) is.readObject();
        is.close();
        return compoundedData;
    }


    public byte[] getAesKey() {
        return aesKey;
    }

    /** Resolves any stored class named like CompoundedData to the current class. */
    public static final class ClassDescriptorInputStream extends ObjectInputStream {
        public ClassDescriptorInputStream(InputStream in) throws IOException {
            super(in);
        }

        @Override
        public ObjectStreamClass readClassDescriptor()
                throws IOException, ClassNotFoundException {
            ObjectStreamClass osc = super.readClassDescriptor();
            // contains rather than equals, so any name with text around "CompoundedData" matches.
            // The local class's descriptor is then used to read the fields.
            if (osc.getName().contains("CompoundedData")) {
                return ObjectStreamClass.lookup(CompoundedData.class);
            } else {
                return osc;
            }
        }
    }
}
