/*
 * Builds small OTA zips for the tests: full() writes a metadata entry plus random system data, and
 * ab() writes A/B metadata, payload properties and a stored payload.bin that begins with the given
 * magic. POST_BUILD is the metadata line that makes Utils.copyFile accept a package.
 */
package com.android.update;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * OTA packages made for a run.
 */
public final class Packages {
    /** The post-build line that Utils' metadata check takes for this device. */
    public static final String POST_BUILD = "post-build=vendor/" + Build.DEVICE + "/1:" + Build.TYPE + "/" + Build.TAGS;

    /** A full package whose metadata is given. */
    public static File full(File file, String metadata) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write(metadata.getBytes(StandardCharsets.UTF_8));
            byte[] system = new byte[10_000];
            // Seed 1 gives every call the same bytes. Random data barely deflates, so the zip
            // stays above 10 KB, and a copy can be stopped after its first 1024-byte chunk.
            new Random(1).nextBytes(system);
            zip.putNextEntry(new ZipEntry("system.new.dat"));
            zip.write(system);
        }
        return file;
    }

    /** An A/B package for this device, its stored payload.bin starting with magic. */
    public static File ab(File file, String magic) throws IOException {
        byte[] payload = new byte[20_000];
        // Only four characters of magic are copied. A shorter magic throws
        // ArrayIndexOutOfBoundsException, and the rest of the payload stays zero.
        System.arraycopy(magic.getBytes(StandardCharsets.US_ASCII), 0, payload, 0, 4);
        CRC32 crc = new CRC32();
        crc.update(payload);
        ZipEntry entry = new ZipEntry("payload.bin");
        // ZipOutputStream needs the size and CRC of a STORED entry before putNextEntry, or it
        // throws a ZipException.
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(payload.length);
        entry.setCrc(crc.getValue());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("META-INF/com/android/metadata"));
            zip.write(("ota-type=AB\n" + POST_BUILD + "\n").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("payload_properties.txt"));
            zip.write("FILE_SIZE=20000\nMETADATA_SIZE=100\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(entry);
            zip.write(payload);
        }
        return file;
    }
}
