package com.brarobex.android.utils.cache;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileCache {
  private File mCacheDirectory;

  public FileCache(final Context context) {
    this(context, false);
  }

  /**
   * Without onlyInternal, mounted external storage is preferred, and the internal cache directory
   * is used as a fallback.
   */
  public FileCache(final Context context, final boolean onlyInternal) {
    if (onlyInternal) {
      mCacheDirectory = context.getCacheDir();
    } else {
      if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
        mCacheDirectory =
            new File(Environment.getExternalStorageDirectory(), "/Android/data/"
                + context.getPackageName() + "/files/");
      } else {
        mCacheDirectory = context.getCacheDir();
      }
    }

    // Create cache directory.
    if (!mCacheDirectory.exists()) {
      // The result of mkdirs is not checked. If it fails, listFiles returns null, and the methods
      // that list files then act on an empty cache.
      mCacheDirectory.mkdirs();
    }
  }

  /**
   * Clear all the files in de cache directory.
   */
  public void clearCache() {
    // Only the direct entries are deleted. A non-empty subdirectory fails to delete.
    final File[] files = mCacheDirectory.listFiles();
    if (files != null) {
      for (final File f1 : files) {
        f1.delete();
      }
    }
  }

  /**
   * Delete a file associated to this url from the cache directory.
   * 
   * @param url
   *          the url to be hashed and converted into file name.
   * @return true if the file has been deleted.
   */
  public boolean deleteFile(final String url) {
    final File f = getFile(url);
    return f.delete();
  }

  /**
   * 
   * @return the size of all the files in the cache directory.
   */
  public long getCacheSize() {
    long size = 0;
    final File[] files = mCacheDirectory.listFiles();
    if (files == null) {
      return size;
    }

    for (final File file : files) {
      size += file.length();
    }

    return size;
  }

  /**
   * Returns the File handler that points to the generated filename of the url.
   * 
   * @param url
   *          the url
   */
  public File getFile(final String url) {
    // I identify images by hashcode. Not a perfect solution, good enough for
    // me.
    final String filename = getFilename(url);
    return new File(mCacheDirectory, filename);
  }

  /**
   * This masks the 32-bit hash to unsigned and writes it in base 36, so the names have no minus
   * sign. Different urls with the same hashCode share one file.
   */
  private String getFilename(final String url) {
    return Long.toString((long) url.hashCode() & 0x00000000FFFFFFFFL, 36);
  }

  /**
   * 
   * @return The number of files stored in the cache directory.
   */
  public int getNumberOfFiles() {
    int size = 0;
    final File[] files = mCacheDirectory.listFiles();
    if (files == null) {
      return size;
    }

    return files.length;
  }

  /**
   * Check whether the chache directory is located in the external storage space.
   * 
   * @return true if cache is an external directory.
   */
  public boolean isCacheExternal() {
    return mCacheDirectory.getAbsolutePath().startsWith(
        Environment.getExternalStorageDirectory().getAbsolutePath());
  }

  /**
   * Check whether the file asociated to the url is old based on the delta time
   * 
   * @param url
   *          the url to be checked
   * @param tolerance
   *          the delta time in milis
   */
  public boolean isFileOld(final String url, final long tolerance) {
    final File file = getFile(url);
    final long now = System.currentTimeMillis();
    // A missing file has lastModified 0, so it always counts as old.
    return now - file.lastModified() >= tolerance;
  }

  @Override
  public String toString() {
    return super.toString() + ": " + getNumberOfFiles() + " files allocating " + getCacheSize()
        + " bytes in " + mCacheDirectory.getAbsolutePath();
  }

  /**
   * Delete all the files old than the specified tolerance value.
   * 
   * @param tolerance
   *          the delta time in millis to considerer a file old
   */
  public void trimToAge(final long tolerance) {
    final File[] files = mCacheDirectory.listFiles();
    if (files == null) {
      return;
    }
    final long now = System.currentTimeMillis();
    for (final File f1 : files) {
      if (now - f1.lastModified() >= tolerance) {
        f1.delete();
      }
    }
  }

  /**
   * Delete enought files in the cache directory to keep it under the specified
   * tolerance size.
   * 
   * @param tolerance
   *          the maximun size of the cache in bytes
   */
  public void trimToSize(final long tolerance) {
    final File[] files = mCacheDirectory.listFiles();
    if (files == null) {
      return;
    }

    // Sort the files from big to small
    Arrays.sort(files, new FileSizeComparator());

    // Eliminate the biger files until the cache is under the tolerance size
    long current_size = getCacheSize();
    for (final File file : files) {
      // The loop stops only once the size is strictly below tolerance. A cache exactly at the
      // limit still loses a file.
      if (current_size < tolerance) {
        break;
      }
      // The size is subtracted even if the delete fails, so the loop can end while the directory
      // is still over the limit.
      current_size -= file.length();
      file.delete();
    }
  }

  private final class FileSizeComparator implements Comparator<File> {

    @Override
    public int compare(final File object1, final File object2) {
      // The comparison is written out explicitly rather than returning a long difference cast to
      // int, which could overflow.
      return object1.length() > object2.length() ? -1
          : (object1.length() < object2.length() ? 1 : 0);
    }

  }
}
