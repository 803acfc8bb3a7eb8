/*
 * Downloads one metadata document through a shared URLDownloadQueue and parses it into an Issue on
 * a background executor. The bytes may first pass through a DataProcessor that the listener
 * supplies. Call setListener() before startDownload(). After cancel() the instance can't be
 * started again, because startDownload() asserts it isn't cancelled. Start and progress callbacks
 * are forwarded on whatever thread URLDownload uses, but success or parse failure is posted to the
 * Android main thread. mCancelled is checked at each hand-off: in every URLDownload callback and
 * again on the main thread after parsing.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.Handler;
import android.os.Looper;

import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.XMLParsingException;
import fi.selbenix.richiekit.Assertions;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.URLDownload;
import fi.selbenix.richiekit.URLDownloadQueue;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.Executor;

public class MetadataDownload {
	/**
	 * Only ever set to true. Each callback path checks it before calling the listener.
	 */
	private boolean mCancelled;
	private Listener mListener;
	private URLDownload mURLDownload;
	private URLDownloadQueue mURLDownloadQueue;
	private Executor mBackgroundExecutor;
	/**
	 * Minimum size of the processed data. A value of zero or less turns the check off. For
	 * example, with 1000 required and 900 processed bytes the parse is skipped and a
	 * length-mismatch error is reported. Longer data passes.
	 */
	private long mRequiredContentLength;

	public MetadataDownload(URLDownloadQueue urlDownloadQueue, Executor backgroundExecutor) {
		mURLDownloadQueue = urlDownloadQueue;
		mBackgroundExecutor = backgroundExecutor;
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public boolean isCancelled() {
		return mCancelled;
	}

	/**
	 * Idempotent. Drops the running download so no later callback reaches the listener, not even
	 * the result of a parse already handed to the background executor.
	 */
	public void cancel() {
		if (!mCancelled) {
			mCancelled = true;

			if (mURLDownload != null) {
				mURLDownload.cancel();
				mURLDownload = null;
			}
		}
	}

	/**
	 * Credentials are applied only when both are non-null; either one alone is ignored. The
	 * download is only queued here, so callbacks arrive whenever the queue runs it.
	 */
	public void startDownload(URL URL, long requiredContentLength, String username, String password) {
		Assertions.assertTrue(!mCancelled);
		Assertions.assertTrue(mListener != null);

		mRequiredContentLength = requiredContentLength;
		mURLDownload = new URLDownload(URL);
		mURLDownload.setAllowsUnsafeRedirects(true);
		if (username != null && password != null) {
			mURLDownload.setBasicAuthentication(username, password);
		}
		mURLDownload.setListener(new URLDownload.Listener() {
			@Override public void onStart(URLDownload download) {
				if (!mCancelled && mListener != null) {
					mListener.metadataDownloadDidStart(MetadataDownload.this);
				}
			}

			@Override public void onDownloadProgress(URLDownload download) {
				if (!mCancelled && mListener != null) {
					mListener.metadataDownloadProgressed(MetadataDownload.this, download.getReceivedTotalLength(), download.getExpectedTotalContentLength());
				}
			}

			@Override public void onCompletion(URLDownload download, final boolean success, final Exception error) {
				if (!mCancelled && mListener != null) {
					if (!success) {
						mListener.metadataDownloadDidFailWithError(MetadataDownload.this, null);
					} else {
						// 206 (partial content) is accepted alongside 200. Any other status is
						// reported as a failure with a null error, the same as a transport
						// failure.
						int code = mURLDownload.getHttpStatusCode();

						if (code != 200 && code != 206) {
							Log.error(String.format(Locale.US, "Download from URL '%s' failed HTTP status code %d.", mURLDownload.getURL(), code));
							mListener.metadataDownloadDidFailWithError(MetadataDownload.this, null);
						} else {
							final byte[] input = download.getDownloadedBytes();
							// The processor is obtained on the callback thread before the
							// hand-off, so the background task itself makes no listener calls.
							final DataProcessor dataProcessor = mListener.metadataDownloadDataProcessor(MetadataDownload.this);

							mBackgroundExecutor.execute(new Runnable() {
								@Override
								public void run() {
									// With no processor the raw bytes are parsed. If the processor
									// returns null, the outcome becomes a "Metadata processing
									// failed" error.
									byte[] data = dataProcessor != null ? dataProcessor.processOnlyChunk(input) : input;
									Exception parseError = null;
									Issue issue = null;

									if (data == null) {
										parseError = new Exception("Metadata processing failed");
									} else if (mRequiredContentLength > 0 && data.length < mRequiredContentLength) {
										parseError = new Exception("Metadata content length mismatch: expected " + mRequiredContentLength + ", got " + data.length);
									} else {
										IssueXMLParser xmlParser = new IssueXMLParser();

										try {
											issue = xmlParser.parse(new ByteArrayInputStream(data));
										} catch (XMLParsingException e) {
											Log.error("error parsing xml", e);
											parseError = new Exception("XML parsing error", e);
										}
									}

									final Issue finalIssue = issue;
									final byte[] finalData = data;
									final Exception finalError = parseError;
									// Results are posted to the main thread whatever thread the
									// executor uses, and dropped if cancel() came in between.
									new Handler(Looper.getMainLooper()).post(new Runnable() {
										@Override
										public void run() {
											// Re-checked here because cancel() may have run while
											// the parse was on the executor.
											if (mCancelled) {
												return;
											}
											// Success needs both a parsed Issue and no error. A
											// parser that returns null without throwing is
											// reported as a failure with a null error.
											if (finalIssue != null && finalError == null) {
												mListener.metadataDownloadDidSucceed(MetadataDownload.this, finalData, finalIssue);
											} else {
												mListener.metadataDownloadDidFailWithError(MetadataDownload.this, finalError);
											}
										}
									});
								}
							});
						}
					}
				}
			}
		});
		mURLDownloadQueue.queueDownload(mURLDownload);
	}

	/**
	 * metadataDownloadDidFailWithError receives null for transport and HTTP-status failures. It
	 * receives an Exception for processing, length and XML failures.
	 */
	public interface Listener {
		void metadataDownloadDidStart(MetadataDownload download);
		void metadataDownloadProgressed(MetadataDownload download, long receivedByteLength, long totalByteLength);
		void metadataDownloadDidSucceed(MetadataDownload download, byte[] data, Issue issue);
		void metadataDownloadDidFailWithError(MetadataDownload download, Exception error);
		DataProcessor metadataDownloadDataProcessor(MetadataDownload download);
	}
}
