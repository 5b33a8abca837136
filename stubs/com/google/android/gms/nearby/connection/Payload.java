/*
 * Stand-in for Google Nearby Connections (play-services-nearby is not served by Maven); see
 * ConnectionsClient for how the in-process replacement works.
 */
package com.google.android.gms.nearby.connection;

import android.os.ParcelFileDescriptor;

import java.util.UUID;

public class Payload {

    private final long id;
    private final int type;
    private final byte[] bytes;
    private final File file;

    private Payload(long id, int type, byte[] bytes, File file) {
        this.id = id;
        this.type = type;
        this.bytes = bytes;
        this.file = file;
    }

    public static Payload fromBytes(byte[] bytes) {
        return new Payload(newId(), Type.BYTES, bytes, null);
    }

    public static Payload fromFile(ParcelFileDescriptor descriptor) {
        return new Payload(newId(), Type.FILE, null, new File(null, descriptor, descriptor.getStatSize()));
    }

    static Payload received(long id, java.io.File javaFile, long size) {
        return new Payload(id, Type.FILE, null, new File(javaFile, null, size));
    }

    static Payload receivedBytes(long id, byte[] bytes) {
        return new Payload(id, Type.BYTES, bytes.clone(), null);
    }

    private static long newId() {
        return UUID.randomUUID().getMostSignificantBits();
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public byte[] asBytes() {
        return bytes;
    }

    public File asFile() {
        return file;
    }

    /**
     * Nearby Connections also has a STREAM type (3) made by Payload.fromStream; this stub has only
     * the byte and file types.
     */
    public static final class Type {
        public static final int BYTES = 1;
        public static final int FILE = 2;

        private Type() {}
    }

    public static class File {

        private final java.io.File javaFile;
        private final ParcelFileDescriptor descriptor;
        private final long size;

        File(java.io.File javaFile, ParcelFileDescriptor descriptor, long size) {
            this.javaFile = javaFile;
            this.descriptor = descriptor;
            this.size = size;
        }

        /** The received file; null on the sending side, as in the real API. */
        public java.io.File asJavaFile() {
            return javaFile;
        }

        public ParcelFileDescriptor asParcelFileDescriptor() {
            return descriptor;
        }

        public long getSize() {
            return size;
        }
    }
}
