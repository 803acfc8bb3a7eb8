/*
 * Manages the on-disk MRAID script whose file name combines a version prefix and a shared suffix.
 * Requesting the file first writes the bundled script if no copy exists yet. Other files in the
 * directory with the same suffix can be deleted as stale versions. A downloaded script overwrites
 * the current file.
 */
package fi.selbenix.ads;

import fi.selbenix.richiekit.Helpers;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FilenameFilter;

class MraidFiles {

  private final String mFilenameSuffix;
  private final File mBaseDirectory;
  private final File mMraidFile;

  public MraidFiles(final File baseDirectory, final String versionPrefix, final String filenameSuffix) {
    mBaseDirectory = baseDirectory;
    // Changing the version prefix yields a new file name, so older versions become candidates for
    // removeOldMraidFiles.
    mMraidFile = new File(baseDirectory, versionPrefix + filenameSuffix);
    mFilenameSuffix = filenameSuffix;
  }

  public File getMraidFile() {
    saveBundledMraidFileIfNeeded();
    return mMraidFile;
  }

  public void removeOldMraidFiles() {
    // listFiles returns null if the directory cannot be listed, which the check below treats as
    // nothing to delete.
    final File[] mraidFiles = mBaseDirectory.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(final File dir, final String filename) {
        return filename.endsWith(mFilenameSuffix);
      }
    });
    if (mraidFiles != null && mraidFiles.length > 0) {
      for (final File mraidFile : mraidFiles) {
        // Only names are compared, because the filter already restricts the list to
        // mBaseDirectory.
        if (!mraidFile.getName().equals(mMraidFile.getName())) {
          Log.debug("Deleting old MRAID file: " + mraidFile.getName());
          if (!mraidFile.delete()) {
            Log.error("Could not delete file: " + mraidFile.getName());
          }
        }
      }
    }
  }

  public void saveMraid(final String mraid) {
    Helpers.saveStringToDisk(mMraidFile, mraid);
  }

  private void saveBundledMraid(final File mraidFile) {
    Helpers.saveStringToDisk(mraidFile, RichieConstants.getMraidJavascript());
    // The bundled copy's timestamp is set to the epoch so any If-Modified-Since request based on
    // it asks for a newer server copy.
    if (!mraidFile.setLastModified(0)) {
      Log.warn("Could not set last-modified date.");
    }
  }

  private void saveBundledMraidFileIfNeeded() {
    if (!mMraidFile.exists()) {
      Log.debug("MRAID doesn't exist on disk, saving bundled copy...");
      saveBundledMraid(mMraidFile);
    }
  }

}
