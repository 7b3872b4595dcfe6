// Replacement for the APK expansion zip library's reader, handing on to commons-compress.
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ZipResourceFile
{
    private final File file;

    public ZipResourceFile(String zipPath) throws IOException
    {
        file = new File(zipPath);
        try (ZipFile zip = open())
        {
        }
    }

    private ZipFile open() throws IOException
    {
        return ZipFile.builder().setFile(file).get();
    }

    /** Returns the entry's data, or null when the zip has no such entry. */
    public InputStream getInputStream(String entryPath) throws IOException
    {
        try (ZipFile zip = open())
        {
            ZipArchiveEntry entry = zip.getEntry(entryPath);
            if (entry == null)
                return null;
            try (InputStream in = zip.getInputStream(entry))
            {
                return new ByteArrayInputStream(in.readAllBytes());
            }
        }
    }

    /** Returns a descriptor over the entry's bytes inside the zip, or null when it is missing or compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String entryPath) throws IOException
    {
        try (ZipFile zip = open())
        {
            ZipArchiveEntry entry = zip.getEntry(entryPath);
            if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED)
                return null;
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getSize());
        }
    }
}
