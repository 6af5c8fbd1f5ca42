package com.valmelix.locksmith.util;

import android.os.ParcelFileDescriptor;

import com.valmelix.logger.LogHelper;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Carries out the file commands that wrapped apps send for paths of their fake root (for example
 * "/fakeroot/sdcard/Download/a.pdf"), on the local folder the fake root maps to.
 *
 * Commands ({@link #evaluate}), each taking the path as its argument:
 * <ul>
 * <li>{@code exists} path: 0 when the file or directory exists</li>
 * <li>{@code mkdir} path: creates the directory; its parent must exist</li>
 * <li>{@code mkdirs} path: creates the directory and any missing parents</li>
 * <li>{@code unlink} path: deletes a file</li>
 * <li>{@code rmdir} path: deletes an empty directory</li>
 * <li>{@code delete} path: deletes a file or an empty directory</li>
 * <li>{@code rename} from NUL to: the argument holds both paths, separated by a '\0'</li>
 * </ul>
 * {@link #open} opens a file with a ParcelFileDescriptor mode ("r", "w", "wt", "wa", "rw", "rwt")
 * and hands over its descriptor.
 *
 * Results are 0 (or a descriptor) on success, else a negative errno: {@link #ENOENT} not found,
 * {@link #EACCES} outside the fake root (".." included) or refused, {@link #EEXIST} already there,
 * {@link #ENOTDIR}, {@link #EISDIR}, {@link #ENOTEMPTY}, {@link #EBUSY} the root itself,
 * {@link #EINVAL} unknown command or malformed argument, {@link #EIO} any other failure.
 */
public final class CommandEvaluator {

    private static final String TAG = "CommandEvaluator";

    /**
     * The Linux errno values, negated.
     */
    public static final int ENOENT = -2;
    public static final int EIO = -5;
    public static final int EACCES = -13;
    public static final int EBUSY = -16;
    public static final int EEXIST = -17;
    public static final int ENOTDIR = -20;
    public static final int EISDIR = -21;
    public static final int EINVAL = -22;
    public static final int ENOTEMPTY = -39;

    /** The fake root with a trailing '/', e.g. "/fakeroot/sdcard/". */
    private final String fakeRootPrefix;

    private final File localRoot;

    public CommandEvaluator(String fakeRootPrefix, String localRoot) {
        // With the trailing '/', "/fakeroot/sdcardX" does not match the prefix
        // "/fakeroot/sdcard/".
        this.fakeRootPrefix = fakeRootPrefix.endsWith("/") ? fakeRootPrefix : fakeRootPrefix + "/";
        this.localRoot = new File(localRoot);
    }

    /** Carries out the command on the path(s) of the argument; 0 or a negative errno. */
    public int evaluate(String command, String argument) {
        if (command == null || argument == null) {
            LogHelper.warn(TAG, "Missing command or argument: " + command);
            return EINVAL;
        }
        int result;
        if ("rename".equals(command)) {
            result = rename(argument);
        } else {
            // A null file means the path is outside the fake root or tries to leave it.
            File file = map(argument);
            if (file == null) {
                result = EACCES;
            } else if ("exists".equals(command)) {
                result = file.exists() ? 0 : ENOENT;
            } else if ("mkdir".equals(command)) {
                result = mkdir(file, false);
            } else if ("mkdirs".equals(command)) {
                result = mkdir(file, true);
            } else if ("unlink".equals(command)) {
                // A missing path falls through to delete, which returns ENOENT.
                result = file.isDirectory() ? EISDIR : delete(file);
            } else if ("rmdir".equals(command)) {
                // A missing path is not reported as ENOTDIR; delete returns ENOENT for it.
                result = file.exists() && !file.isDirectory() ? ENOTDIR : delete(file);
            } else if ("delete".equals(command)) {
                result = delete(file);
            } else {
                LogHelper.warn(TAG, "Unknown command: " + command);
                result = EINVAL;
            }
        }
        LogHelper.discard(TAG, command + " " + argument + ": " + result);
        return result;
    }

    /**
     * Opens the file at the fake root path with the mode and returns its descriptor, which the
     * caller then owns, or a negative errno.
     */
    public int open(String path, String mode) {
        File file = map(path);
        if (file == null) {
            return EACCES;
        }
        int flags;
        try {
            // parseMode throws on an unknown mode string; the catch also covers a null mode.
            flags = ParcelFileDescriptor.parseMode(mode);
        } catch (IllegalArgumentException | NullPointerException e) {
            LogHelper.warn(TAG, "Bad mode: " + mode);
            return EINVAL;
        }
        if (file.isDirectory()) {
            return EISDIR;
        }
        // Without create in the mode, a missing file is ENOENT rather than an open failure.
        if ((flags & ParcelFileDescriptor.MODE_CREATE) == 0 && !file.exists()) {
            return ENOENT;
        }
        File parent = file.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return ENOENT;
        }
        ParcelFileDescriptor pfd;
        try {
            pfd = ParcelFileDescriptor.open(file, flags);
        } catch (FileNotFoundException e) {
            LogHelper.warn(TAG, "Can't open " + path + " (" + mode + "): " + e.getMessage());
            return EACCES;
        }
        // After detachFd the ParcelFileDescriptor no longer closes the descriptor; the caller must
        // close it.
        return pfd.detachFd();
    }

    private int mkdir(File dir, boolean parents) {
        if (dir.exists()) {
            return EEXIST;
        }
        if (parents) {
            // mkdirs fails, and gives EIO, when one of the parents is a file.
            return dir.mkdirs() ? 0 : EIO;
        }
        File parent = dir.getParentFile();
        if (parent == null || !parent.exists()) {
            return ENOENT;
        }
        if (!parent.isDirectory()) {
            return ENOTDIR;
        }
        return dir.mkdir() ? 0 : EIO;
    }

    private int delete(File file) {
        // Checked before existence, so deleting the root is EBUSY even if the local folder is
        // missing.
        if (isRoot(file)) {
            return EBUSY;
        }
        if (!file.exists()) {
            return ENOENT;
        }
        if (file.isDirectory()) {
            String[] children = file.list();
            // list() returns null when the directory can't be read; the delete is then still
            // tried.
            if (children != null && children.length > 0) {
                return ENOTEMPTY;
            }
        }
        return file.delete() ? 0 : EIO;
    }

    private int rename(String argument) {
        // Only the first '\0' splits the argument, so "a\0b\0c" gives "b\0c" as the target, which
        // map rejects.
        int separator = argument.indexOf('\0');
        if (separator < 0) {
            LogHelper.warn(TAG, "rename needs two paths");
            return EINVAL;
        }
        File from = map(argument.substring(0, separator));
        File to = map(argument.substring(separator + 1));
        if (from == null || to == null) {
            return EACCES;
        }
        // Renaming the root, or onto it, would move or replace the whole local folder.
        if (isRoot(from) || isRoot(to)) {
            return EBUSY;
        }
        if (!from.exists()) {
            return ENOENT;
        }
        File parent = to.getParentFile();
        if (parent == null || !parent.isDirectory()) {
            return ENOENT;
        }
        if (to.isDirectory() && !from.isDirectory()) {
            return EISDIR;
        }
        if (from.isDirectory() && to.exists() && !to.isDirectory()) {
            return ENOTDIR;
        }
        return from.renameTo(to) ? 0 : EIO;
    }

    private boolean isRoot(File file) {
        // Compares absolute paths, so "root/." or "root//" built by map also counts as the root.
        return file.getAbsolutePath().equals(localRoot.getAbsolutePath());
    }

    /**
     * The local file of a fake root path, or null when the path is not below the fake root or
     * leaves it ("..").
     */
    private File map(String path) {
        String relative;
        if (path == null) {
            return null;
        } else if (path.startsWith(fakeRootPrefix)) {
            relative = path.substring(fakeRootPrefix.length());
        } else if (path.equals(fakeRootPrefix.substring(0, fakeRootPrefix.length() - 1))) {
            relative = "";
        } else {
            LogHelper.warn(TAG, "Path outside the fake root: " + path);
            return null;
        }
        File file = localRoot;
        // Empty and "." segments are skipped, so "a//./b" maps to "a/b".
        for (String segment : relative.split("/")) {
            if (segment.length() == 0 || segment.equals(".")) {
                continue;
            }
            // Any ".." is refused, even one that would stay inside, such as "a/../b".
            if (segment.equals("..") || segment.indexOf('\0') >= 0) {
                LogHelper.warn(TAG, "Path leaves the fake root: " + path);
                return null;
            }
            file = new File(file, segment);
        }
        return file;
    }
}
