/*
 * Copies an archive stream through a DataProcessor into an output stream until the expected byte
 * count is reached. The input may still be growing while a download writes it. When a FileStatus
 * is set, the stage waits on it whenever no input is available, and it picks up totalFileSize from
 * it once that is known. process() snapshots the setters, so they must be called first. Both
 * streams are closed on every exit, and exceptions become failure Results.
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.util.IOUtils;
import fi.selbenix.richiekit.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

class ArchiveReadStage extends PipelineProcessor.AbstractPipe {

	/**
	 * The timeout for each wait. Together with the five-attempt limit below, an idle source of
	 * unknown size fails after about 50 s if nothing notifies the status.
	 */
	private static final long DEFAULT_MAX_DATA_WAIT_MILLIS = 10 * 1000;

	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private DataProcessor mDataProcessor;
	/**
	 * A value of zero or less means unknown. The loop then can't end on length, and a FileStatus
	 * has to supply the size later.
	 */
	private long mExpectedLength;
	private long mMaxDataWaitMillis = DEFAULT_MAX_DATA_WAIT_MILLIS;
	private FileStatus mFileStatus;


	ArchiveReadStage(InputStream inputStream, OutputStream outputStream, DataProcessor dataProcessor) {
		mInputStream = inputStream;
		mOutputStream = outputStream;
		mDataProcessor = dataProcessor;
	}


	public void setExpectedLength(long lengthInBytes) {
		mExpectedLength = lengthInBytes;
	}

	public void setFileStatus(FileStatus status) {
		Log.debug("FileStatus set: " + status);
		mFileStatus = status;
	}

	/**
	 * A value of zero or less is ignored and the previous timeout is kept.
	 */
	public void setMaxDataWaitMillis(long millis) {
		if (millis > 0) {
			mMaxDataWaitMillis = millis;
		}
	}

	@Override
	protected Result process() throws Exception {
		final long maxDataWaitMillis = mMaxDataWaitMillis;
		final byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
		final InputStream input = mInputStream;
		// Filled by the processor with the offset and length of its output inside the returned
		// array.
		final int[] byteOffsetAndLength = new int[2];
		FileStatus fileStatus = mFileStatus;
		long expectedLength = mExpectedLength;

		try {
			long currentLength = 0;
			int retryCount = 0;

			do {
				// Without a FileStatus there is no wait here, and the read below blocks instead.
				if (input.available() == 0 && fileStatus != null) {
					Log.verbose("no data in input stream, waiting for max %d ms, attempt %d", maxDataWaitMillis, retryCount);
					long start = SystemClock.uptimeMillis();
					synchronized (fileStatus) {
						// Ends on a notify to the status object or on the timeout.
						fileStatus.wait(maxDataWaitMillis);
					}
					if (fileStatus.totalFileSize != -1) {
						// read total file size again from status
						expectedLength = fileStatus.totalFileSize;
					}

					// A retry is counted only when there is still no data and no known size. Data
					// or a known size resets the count; for example, four empty waits followed by
					// data put the count back to 0.
					if (input.available() == 0 && expectedLength == -1) {
						// no data and not finished downloading

						retryCount++;
						if (retryCount >= 5) {
							return Result.failure(String.format(Locale.US, "already tried %d times, nothing in input, giving up", retryCount));
						}
					} else {
						retryCount = 0;
						Log.verbose("data received in %d millis, bytes available: %d", SystemClock.uptimeMillis() - start, input.available());
					}
				}

				// A return of -1 while a FileStatus is set only loops back to wait for more.
				int byteCount = input.read(buffer, 0, buffer.length);
				if (byteCount != -1) {
					currentLength += byteCount;
					byte[] data = mDataProcessor.process(buffer, 0, byteCount, byteOffsetAndLength);
					mOutputStream.write(data, byteOffsetAndLength[0], byteOffsetAndLength[1]);
				} else if (fileStatus == null) {
					// Without a FileStatus no more data can arrive after the end of the stream.
					return Result.failure(String.format(Locale.US, "input ended after %d of %d expected bytes", currentLength, expectedLength));
				}
			} while (expectedLength <= 0 || currentLength != expectedLength);
			Log.verbose("expected length received: %d", expectedLength);

			// Output that the processor emits only at the end is written after all input has been
			// read.
			byte[] finalData = mDataProcessor.processFinal();
			if (finalData != null && finalData.length > 0) {
				mOutputStream.write(finalData, 0, finalData.length);
			}
		} catch (Exception e) {
			Log.warn("error during read phase", e);
			return Result.failure(e);
		} finally {
			IOUtils.closeSilently(mInputStream);
			IOUtils.closeSilently(mOutputStream);
		}

		return Result.success();
	}
}
