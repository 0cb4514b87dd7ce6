/*
 * Wraps FileCache so that lookups, deletions, size and count queries, and both trims each run
 * under one lock. clearCache, isFileOld and toString are not overridden and run without it.
 */
package com.brarobex.android.utils.cache.concurrent;

import android.content.Context;

import com.brarobex.android.utils.cache.FileCache;

import java.io.File;

public class SynchronizedFileCache extends FileCache {

  /**
   * Static, so all instances in the process exclude each other, even two over the same directory.
   */
  private static final Object LOCK = new Object();

  public SynchronizedFileCache(final Context context) {
    super(context);
  }

  @Override
  public boolean deleteFile(final String url) {
    synchronized (LOCK) {
      return super.deleteFile(url);
    }
  }

  @Override
  public long getCacheSize() {
    synchronized (LOCK) {
      return super.getCacheSize();
    }
  }

  @Override
  public File getFile(final String url) {
    synchronized (LOCK) {
      return super.getFile(url);
    }
  }

  @Override
  public int getNumberOfFiles() {
    synchronized (LOCK) {
      return super.getNumberOfFiles();
    }
  }

  @Override
  public void trimToAge(final long tolerance) {
    synchronized (LOCK) {
      super.trimToAge(tolerance);
    }
  }

  @Override
  public void trimToSize(final long tolerance) {
    synchronized (LOCK) {
      super.trimToSize(tolerance);
    }
  }
}
