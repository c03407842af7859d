package com.calviza.filliboyakatalog.utils;

import android.os.StatFs;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Normalizer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for File specific actions.
 */
@Singleton
public class FileUtils{

    // Ordering is alphabetical and shortest to longest.
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = new Normalizer.Form[]{
        Normalizer.Form.NFD,
        Normalizer.Form.NFC,
    };

    /**
     * Injectable constructor
     */
    @Inject
    public FileUtils(){
    }

    /**
     * Deletes all files and subdirectories under dir.
     * {@link File#delete()} is only called on a file that is accepted by the given filter, but such a
     * file may be deleted recursively by it's parent directory.
     * @param dir The directory to delete recursively
     * @param filter The FileFilter that determines which files to delete
     * @return Returns true if all files are successfully deleted.
     * @throws NullPointerException if dir is null.
     */
    public boolean recursiveDelete(File dir, FileFilter filter) {
        // Checked explicitly so a null directory fails before any listing or deletion starts.
        if(dir == null){
            throw new NullPointerException();
        }

        boolean allChildrenDeleted = true;
        if (dir.isDirectory()) {
            File[] children = dir.listFiles();
            if(children != null){
                for (File child : children) {
                    // The recursive call comes first, so every child is tried even after an
                    // earlier failure.
                    allChildrenDeleted = recursiveDelete(child, filter) && allChildrenDeleted;
                }
            }
        }

        boolean success = allChildrenDeleted && (filter == null || filter.accept(dir));
        // A directory is deleted only when all its children were removed and the filter accepts
        // it. Otherwise the child result is returned and the directory stays.
        return success ? dir.delete() : allChildrenDeleted;
    }

    /**
     * @see File#createTempFile(String, String, File)
     */
    @SuppressWarnings("unused")
    public File createTempFile(String prefix, String suffix, File directory) throws IOException {
        return File.createTempFile(prefix, suffix, directory);
    }

    /**
     * Creates a File object. This function is used so the class that
     * constructs files can be replaced (by using multiple subclasses of
     * this class) for testing or other reasons.
     */
    public File createFile(String name) {
        return new File(name);
    }

    /**
     * Appends the given path to the parent file and returns the resulting file. This function
     * is useful for when concatenating directories using "/" causes errors.
     * @param parent The parent file
     * @param path The path to append
     * @return The new file object
     */
    public File appendPathToFile(File parent, String path) {
        // The separator is always inserted, so a path with a leading separator produces a doubled
        // one.
        return createFile(parent.getAbsolutePath() + File.separatorChar + path);
    }

    /**
     * Creates a StatFs object. This function is used so the class that
     * constructs files can be replaced (by using multiple subclasses of
     * this class) for testing or other reasons.
     */
    public StatFs createStatFs(String path) {
        return new StatFs(path);
    }

    /**
     * Checks if the given file path exists.
     * @param filePath The file path to check. Cannot be null or else a NullPointerException is thrown
     * @return True if the path exists
     */
    public boolean pathExists(String filePath) {
        return new File(filePath).exists();
    }

    /**
     * Makes a path that uses Unicode characters found on different filesystems. Because of lack
     * of consistency, this function only normalizes filenames that cause problems. Otherwise,
     * the path is left intact. If the path does not exist, each normalization form is tried
     * and the first normalized path that exists is returned.
     * @param path The path to normalize
     * @return The normalized path
     */
    public String normalizeUnicodeInFilePath(String path) {
        // An existing path is returned unchanged, and normalization is tried only for paths that
        // cannot be found.
        if (!pathExists(path)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                // Forms the path already satisfies are skipped, since normalizing would give the
                // same path back.
                if (!Normalizer.isNormalized(path, form)) {
                    String normalizedPath = Normalizer.normalize(path, form);
                    if (pathExists(normalizedPath)) {
                        return normalizedPath;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Gets the size of a directory.
     * @param dir The directory to get its size.
     * @return The size of the directory in bytes.
     */
    public long getDirectorySize(File dir) {
        long size = 0;
        // A missing or unreadable directory counts as 0 bytes.
        if (dir.exists()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                {
                    if (files[i].isDirectory())
                    {
                        size += getDirectorySize(files[i]);
                    }
                    else
                    {
                        size += files[i].length();
                    }
                }
            }
        }

        return size;
    }
}
