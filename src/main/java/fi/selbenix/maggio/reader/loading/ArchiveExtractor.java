/*
 * Extracts an archive into a directory through a PipelineProcessor, and can start while the source
 * file is still being written. A JSON state file inside the extraction directory records the
 * extracted paths and whether extraction finished, so later runs resume. startExtracting loads
 * that state and replays each recorded path to the Listener. It then either reports success at
 * once or builds the pipeline, whose extractor callbacks skip files already on disk at the right
 * size, record and save each new file, and report completion. Listener calls are posted to a
 * Handler and dropped after cancel.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.support.v4.util.AtomicFile;

import fi.selbenix.maggio.reader.loading.pipeline.FileStatus;
import fi.selbenix.maggio.reader.loading.pipeline.PipelineProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Extractor;
import fi.selbenix.richiekit.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArchiveExtractor {

    public static interface Listener {
        public void onExtractedFile(ArchiveExtractor extractor, String relativeFilePath);
        public void onExtractionSucceeded(ArchiveExtractor extractor);
        public void onExtractionFailed(ArchiveExtractor extractor, Exception error);

    }

    /**
     * Key names in the state file; loading and saving must use the same names.
     */
    private static String KEY_FINISHED = "finished";
    private static String KEY_EXTRACTED_PATHS = "extracted_paths";

    /**
     * Volatile because it is set by cancel and read from extractor callbacks and from the posted
     * runnables.
     */
    private volatile boolean mCancelled;
    /**
     * getAndSet lets only one failure report through even if several callers race.
     */
    private final AtomicBoolean mFailed = new AtomicBoolean();
    private boolean mFinished; // extraction has completed, possibly on a prior run (loaded from disk)
    private Listener mListener;
    private File mExtractionDirectory;
    private PipelineProcessor mArchiveProcessor;
    /**
     * Shared with the pipeline; setSourceFileSize records the expected length here, and its
     * monitor is notified when more source bytes arrive.
     */
    private final FileStatus mInputFileStatus = new FileStatus();

    /**
     * Each pipe error is logged, wrapped in a new Exception and sent to failedWithError.
     */
    private PipelineProcessor.AbstractPipe.OnPipeCallbacks mStageListener = new PipelineProcessor.AbstractPipe.OnPipeCallbacksSupport() {
        @Override
        public void onPipeError(PipelineProcessor.AbstractPipe pipe, PipelineProcessor.AbstractPipe.Result result) {
            Log.error(String.format("archive pipeline stage has failed, stage: %s, result: %s", pipe, result), result.exception);
            ArchiveExtractor.this.failedWithError(new Exception(result.exception));
        }
    };

    /**
     * List of paths (relative to the archive root) to files that are already unpacked. This
     * variable is restored from disk, so there is no need to scan the extraction directory.
     */
    private ArrayList<String> mExtractedFiles = new ArrayList<String>();

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * extractor, and every Listener call runs there.
     */
    private Handler mCallbackHandler = new Handler();

    private Extractor.Listener mExtractorListener = new Extractor.Listener() {
        @Override
        public boolean shouldExtractFile(String relativeFilePath, long fileSize) {
            boolean shouldExtract = true;

            // Only recorded paths can be skipped. Example: a recorded file is 2048 bytes on disk
            // and 2048 in the archive, so it is skipped; at 1000 bytes on disk it is extracted
            // again and a warning logged.
            if (mExtractedFiles.contains(relativeFilePath)) {
                // File is supposedly already extracted on disk.
                // We will do the size check as a cheap way of verifying a great deal of the integrity.
                // The alternative is, of course, calculating the sha sum of the extracted files, which is slow.
                File outputFile = new File(mExtractionDirectory, relativeFilePath);
                if (outputFile.exists()) {
                    long fileSizeOnDisk = outputFile.length();

                    if (fileSizeOnDisk == fileSize) {
                        shouldExtract = false;
                    }
                    else {
                        Log.warn("File '" + relativeFilePath + "' is on disk but sizes don't match: " +
                                "on disk :" + fileSizeOnDisk + ", in archive " + fileSize + ".");
                    }
                }
                else {
                    Log.error("File '" + relativeFilePath + "' is in mExtractedFiles but can't be found on disk.");
                }
            }
            return shouldExtract;
        }

        @Override
        public void onExtractedFile(String relativeFilePath) {
            Log.debug("onExtractedFile: " + relativeFilePath);
            // The state is saved after every file, so an interrupted run resumes from the last
            // file written.
            mExtractedFiles.add(relativeFilePath);
            saveExtractionState();
            notifyListenerExtractedFile(relativeFilePath);
        }

        @Override
        public void onComplete(Extractor extractor, boolean success) {
            Log.debug("extraction completed, success: " + success);
            // After cancel, completion is dropped, and neither success nor failure is reported.
            if(mCancelled) {
                return;
            }

            if (!success) {
                Log.error("Extraction failed");
                // The Listener then gets onExtractionFailed with a null error.
                failedWithError(null);
            } else {
                extractionSucceeded();
            }
        }
    };

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public ArchiveExtractor() {}

    /**
     * Posted runnables check mCancelled when they run, so callbacks queued before this call are
     * also dropped.
     */
    public void cancel() {
        Log.debug("canceling archive extraction");
        mCancelled = true;
        if(mArchiveProcessor != null) {
            // TODO: Make Listeners respond to cancellation ASAP
            mArchiveProcessor.shutdown(true);
        }
    }

    /**
     * Example: setting 5000 and then 5000 again is accepted, a later 6000 throws, and zero or a
     * negative size throws at once.
     */
    public void setSourceFileSize(long sourceFileSize) {
        if(sourceFileSize <= 0) throw new IllegalArgumentException("File size must be positive");
        if(mInputFileStatus.totalFileSize > 0 && mInputFileStatus.totalFileSize != sourceFileSize) {
            throw new IllegalStateException("Source file size cannot be changed after being set");
        }
        mInputFileStatus.totalFileSize = sourceFileSize;
    }

    public void noteBytesAreReadableFromSourceFile() {
        Log.verbose("bytes available from source, notifying listeners");
        synchronized (mInputFileStatus) {
            // notifyAll wakes every thread waiting on the mInputFileStatus monitor, which lets
            // readers in the pipeline check again for new data.
            mInputFileStatus.notifyAll();
        }
    }

    public void startExtracting(final File sourceFile, final File extractionDirectory,
                                DataProcessor processor) {
        Log.debug(String.format(Locale.US, "startExtractingFile: sourceFile: %s, extractionDirectory: %s, bytes on disk: %d," +
                        " download size: %d",
                sourceFile, extractionDirectory,
                sourceFile.length(), mInputFileStatus.totalFileSize));
        // Must be set before loadExtractionState, because the state file path is built from it.
        mExtractionDirectory = extractionDirectory;

        // Check if we have a full (or partial) extraction on disk
        loadExtractionState();

        // If we have an existing partial extraction, propagate it to listeners so they
        // can set up any state they keep about the extraction.
        for(String relativeFilePath : mExtractedFiles) {
            // Replay happens before the pipeline starts, so the Listener sees recorded paths
            // first; these callbacks are queued on the Handler like live ones.
            notifyListenerExtractedFile(relativeFilePath);
        }

        // A previously finished extraction will never get an onComplete(),
        // so fire the callback here.
        if(mFinished) {
            Log.debug("extraction fully completed from previous extraction");

            notifyListenerSucceeded();
        } else {
            try {
                // The pipeline waits up to 60000 ms for new source data, and extracts into the
                // same directory that holds the state file.
                mArchiveProcessor = new PipelineProcessor.PipelineBuilder()
                    .withDataProcessor(processor)
                    .withOutputDirectory(extractionDirectory)
                    .withSourceFile(sourceFile)
                    .withSourceFileStatus(mInputFileStatus)
                    .withSourceFileExpectedLength(mInputFileStatus.totalFileSize)
                    .withSourceFileMaxDataWaitMillis(60000)
                    .withExtractListener(mExtractorListener)
                    .withPipeListener(mStageListener)
                    .execute();
            } catch (Exception e) {
                Log.error("unexpected error while starting archive pipeline", e);
                // A builder error goes through the same path as a pipeline failure, so the
                // Listener gets one onExtractionFailed.
                failedWithError(new Exception(e));
            }
       }
    }

    private void notifyListenerSucceeded() {
        // Checked before posting and again when the runnable runs, since cancel can come in
        // between.
        if(!mCancelled) {
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(!mCancelled) {
                        Log.debug("Extraction complete");
                        mListener.onExtractionSucceeded(ArchiveExtractor.this);
                    }
                }
            });
        }
    }

    /**
     * The saved list is cleared in memory only; the state file on disk is left unchanged by this.
     * Only the first failure is reported: the shutdown makes the other stage fail too.
     */
    private void failedWithError(Exception error) {
        // The pipeline is shut down even when cancelled, but the Listener is told only if not
        // cancelled.
        if (mFailed.getAndSet(true)) {
            return;
        }
        if (mArchiveProcessor != null) {
            mArchiveProcessor.shutdown(true);
        }
        if (!mCancelled) {
            mExtractedFiles.clear();
            notifyListenerExtractionFailed(error);
        }
    }

    private void notifyListenerExtractedFile(final String relativeFilePath) {
        // There is no null check, so setListener must have been called before extraction starts.
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!mCancelled) {
                    mListener.onExtractedFile(ArchiveExtractor.this, relativeFilePath);
                }
            }
        });
    }

    private void notifyListenerExtractionFailed(final Exception error) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!mCancelled) {
                    mListener.onExtractionFailed(ArchiveExtractor.this, error);
                }
            }
        });
    }

    private void extractionSucceeded() {
        Assertions.assertNotMainThread();
        // mFinished is set before saving, so the state file records completion and the next
        // startExtracting reports success without building a pipeline.
        mFinished = true;
        saveExtractionState();
        notifyListenerSucceeded();
    }

    /**
     * Attempt to read the existing extraction state of the archive being processed, if it
     * exists on disk.
     */
    private void loadExtractionState() {
        String path = extractionStateFilePath();
        InputStream in = null;

        try {
            in = new FileInputStream(path);
            // The buffer is sized from available() and filled by one read call.
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            in = null; // so it won't be closed again in finally block.
            String jsonStr = new String(data);
            JSONObject json = new JSONObject(jsonStr);
            Log.debug("loaded existing extraction state from path: " + path);

            // Each value is assigned as soon as it is parsed. On a JSON error, values read before
            // it are kept: a file with a valid flag and a bad path list leaves mFinished set and
            // the list partly filled.
            mFinished = json.getBoolean(KEY_FINISHED);

            JSONArray extractedPaths = json.getJSONArray(KEY_EXTRACTED_PATHS);
            for(int i = 0; i < extractedPaths.length(); i++) {
                String filePath = extractedPaths.getString(i);
                mExtractedFiles.add(filePath);
            }
        } catch (FileNotFoundException e) {
            // A missing file is the normal fresh start, so it is logged only at debug level.
            Log.debug("file not found: " + path);
        } catch (IOException e) {
            Log.error("Failed reading extraction state file", e);
        } catch (JSONException e) {
            Log.error("Failed parsing extraction state JSON", e);
        } finally {
            IOUtils.closeSilently(in);
        }
    }

    /**
     * Atomically saves the list of archive files extracted so far, as well as whether
     * extraction completed, in a JSON file.
     */
    private void saveExtractionState() {
        // Runs on extractor threads, not the main thread, because it writes to disk for every
        // extracted file.
        Assertions.assertNotMainThread();
        String serializedData = null;

        try {
            JSONObject json = new JSONObject();
            json.put(KEY_FINISHED, mFinished);

            JSONArray extractedPaths = new JSONArray();
            for (String filePath : mExtractedFiles) {
                extractedPaths.put(filePath);
            }
            json.put(KEY_EXTRACTED_PATHS, extractedPaths);

            serializedData = json.toString();
        } catch(JSONException e) {
            Log.error("Failed creating extraction state JSON", e);
            return;
        }

        // AtomicFile writes through a backup, so readers see either the previous whole file or the
        // new one.
        AtomicFile partialJSONFile = new AtomicFile(new File(extractionStateFilePath()));

        FileOutputStream fos = null;
        try {
            fos = partialJSONFile.startWrite();
            fos.write(serializedData.getBytes());
            partialJSONFile.finishWrite(fos);
        } catch(IOException e) {
            Log.error("Failed saving extraction state to disk", e);
            IOUtils.failSilently(partialJSONFile, fos);
        }

    }

    private String extractionStateFilePath() {
        // The state file sits among the extracted files, so an archive entry with this same
        // relative path would land on the same file.
        return mExtractionDirectory + File.separator + "_ExtractionState.json";
    }
}
