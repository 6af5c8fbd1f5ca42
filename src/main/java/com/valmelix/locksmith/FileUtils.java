/*
 * Moves file content between plain streams and SecureFileIO's block format, and copies results
 * into content-provider file descriptors. Writing splits input into 4096-byte blocks numbered from
 * 0; reading asks for blocks in the same order until one comes back empty. writeFromUri ties the
 * steps together: open the target descriptor, resolve a file name from it, encode the source into
 * a temp file, copy that into the descriptor, then delete the temp file. The read entry points log
 * failures instead of throwing.
 */
package com.valmelix.locksmith;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.valmelix.logger.LogHelper;
import com.valmelix.locksmith.util.OsHelper;
import com.valmelix.locksmith.util.Util;
import com.valmelix.transformer.wrapper.SecureFileIO;
import com.valmelix.transformer.wrapper.FPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public final class FileUtils {

    /**
     * Copies the whole file to the start of the output; a short transfer throws IOException, and
     * then the source is not deleted, since deletion follows the finally block.
     */
    public static void copyToDescriptor(final File file,
                                        final ParcelFileDescriptor pfd,
                                        final boolean deleteSourceFile) throws IOException {
        final FileInputStream in = new FileInputStream(file);
        final ParcelFileDescriptor.AutoCloseOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd);
        final FileChannel iChannel = in.getChannel();
        final FileChannel oChannel = out.getChannel();
        try {
            final long inLength = iChannel.size();
            final long transferredLength = oChannel.transferFrom(iChannel, 0, inLength);
            if (transferredLength != inLength) {
                throw new IOException("copy: transferredLength != inLength");
            }
        } finally {
            Util.closeQuietly(iChannel);
            Util.closeQuietly(oChannel);
        }
        deleteIfRequested(file, deleteSourceFile);
    }

    public static void writeFromUri(final Context context,
                                    final File fromFile,
                                    final Uri destUri,
                                    final String fileName,
                                    final boolean deleteSource) throws IOException {
        ParcelFileDescriptor pfd = null;
        File tempFile = null;
        try {
            // Mode rwt opens for reading and writing and truncates existing content.
            pfd = context.getContentResolver().openFileDescriptor(destUri, "rwt");
            // Without a given name the descriptor's real path is used, so a target at
            // <sdcard>/Download/a.pdf gets the name /fakeroot/sdcard/Download/a.pdf.
            final String fname = fileName == null ? getRealPath(context, pfd) : fileName;
            tempFile = createTempFile(context, "._ac");
            transformFile(fromFile, tempFile, fname, deleteSource);
            copyToDescriptor(tempFile, pfd, false);
        } finally {
            Util.closeQuietly(pfd);
            // The temp file is removed even if encoding or copying failed.
            if (tempFile != null) {
                deleteIfRequested(tempFile, true);
            }
        }
    }

    private static void transformFile(final File inFile,
                                     final File outFile,
                                     final String fileName,
                                     final boolean deleteSourceFile) throws IOException {
        final FileInputStream in = new FileInputStream(inFile);
        try {
            writeStream(in, outFile, fileName);
        } finally {
            Util.closeQuietly(in);
        }
        // Reached only after a successful write, so an exception keeps the source file.
        deleteIfRequested(inFile, deleteSourceFile);
    }

    public static void transformTo(final File inFile, final File outFile, final boolean deleteSourceFile) throws IOException {
        transformFile(inFile, outFile, outFile.getAbsolutePath(), deleteSourceFile);
    }

    public static void encryptStream(final InputStream in, final File outputFile) throws IOException {
        writeStream(in, outputFile, null);
    }

    public static void writeStream(final InputStream in, final File outFile, final String fileName) throws IOException {
        final RandomAccessFile raf = new RandomAccessFile(outFile, "rw");
        final FileChannel channel = raf.getChannel();
        // A null name falls back to the output file's absolute path.
        writeChannel(in, channel, fileName == null ? outFile.getAbsolutePath() : fileName);
        raf.close();
    }

    private static void writeChannel(final InputStream in, final FileChannel channel, final String fileName) throws IOException {
        // The third argument is false when writing and true in readChannel.
        try (final SecureFileIO wrapper = new SecureFileIO(channel, fileName, false)) {
            final byte[] buffer = new byte[4096];
            int blockCount = 0;
            // Truncates earlier content before block 0 is written.
            wrapper.setLength(0L);
            while (true) {
                int n;
                int length;
                length = 0;
                // Fill the whole block unless the stream ends first.
                do {
                    n = in.read(buffer, length, buffer.length - length);
                    if (n > 0) {
                        length += n;
                    }
                } while (buffer.length - length > 0 && n > 0);
                // An empty last block (empty input, or a multiple of the block size) is not written.
                if (length > 0) {
                    wrapper.writeBlock(blockCount++, buffer, length);
                }
                // Trace: 10000 bytes give blocks 0 and 1 of 4096 and block 2 of 1808, then stop;
                // 8192 bytes give two full blocks, and the third pass reads nothing, writes
                // nothing and stops. A read returning 0 also ends the loop after a short block.
                if (length < buffer.length) {
                    break;
                }
            }
        }
    }

    private static void readChannel(final FileChannel channel, final String fileName, final OutputStream out) throws IOException {
        try (final SecureFileIO wrapper = new SecureFileIO(channel, fileName, true)) {
            final byte[] buffer = new byte[4096];
            int n;
            int blockCount = 0;
            // Each result is the byte count placed in buffer; the first result of 0 or less ends
            // the read.
            while ((n = wrapper.readBlock(blockCount++, buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }

    public static void readUri(final Context context, final Uri inUri, final OutputStream out) {
        // The stream must be a FileInputStream for the cast to succeed; a ClassCastException is
        // not among the exceptions caught below.
        try (FileInputStream in = (FileInputStream) context.getContentResolver().openInputStream(inUri)) {
            final FileChannel channel = in.getChannel();
            // No file name is passed here, unlike readFile, which passes the file's virtual path.
            readChannel(channel, null, out);
        } catch (final FileNotFoundException e) {
            // Failures are logged, not thrown; out keeps whatever was written before the error.
            LogHelper.error("FileUtils", String.format("The provided URI could not be opened. uri:%s %s", inUri, e.getMessage()));
        } catch (final IOException e) {
            LogHelper.error("FileUtils", String.format("Failed to decrypt the Uri content:%s %s", inUri, e.getMessage()));
        }
    }

    public static void readFile(final FPFile inFile, final OutputStream out) {
        try (RandomAccessFile raf = new RandomAccessFile(inFile.getFile(), "r")) {
            final FileChannel channel = raf.getChannel();
            readChannel(channel, inFile.getVirtualPath(), out);
        } catch (final FileNotFoundException e) {
            LogHelper.warn("FileUtils", String.format("Invalid file:%s %s", inFile.getFile().getPath(), e.getMessage()));
        } catch (final IOException e) {
            LogHelper.error("FileUtils", String.format("Failed to decrypt file:%s %s", inFile.getFile().getPath(), e.getMessage()));
        }
    }

    public static void deleteIfRequested(final File file, final boolean deleteSourceFile) {
        // Deletion is tried only when asked; a failed delete is logged, not thrown.
        if (deleteSourceFile && !file.delete()) {
            LogHelper.error("FileUtils", "Can't delete file?!: " + file);
        }
    }

    public static String toFakeRootPath(final Context context, final String realPath) {
        final String sdcard = EmulatedSdcardProvider.getEmulatedSdcardPath(context) + "/";
        // The prefix ends in a slash, so only paths inside the emulated sdcard are mapped; the
        // sdcard directory itself is returned unchanged.
        if (realPath.startsWith(sdcard)) {
            return "/fakeroot/sdcard/" + realPath.substring(sdcard.length());
        } else {
            return realPath;
        }
    }

    public static String getRealPath(final Context context, final ParcelFileDescriptor pfd) throws IOException {
        // The /proc/self/fd entry is a link to the file behind the descriptor; a null result
        // becomes an IOException.
        final String result = OsHelper.readLink("/proc/self/fd/" + Integer.toString(pfd.getFd()));
        if (result == null) {
            throw new IOException("can't get real path");
        }
        return toFakeRootPath(context, result);
    }

    public static File createTempFile(final Context context, final String suffix) throws IOException {
        // If getExternalCacheDir returns null, File.createTempFile uses the default temporary
        // directory instead.
        return File.createTempFile("temp", suffix, context.getExternalCacheDir());
    }
}
