/*
 * Runs the Extractor over the input stream, sending the extracted files to the receiver. The input
 * stream is closed whether extraction succeeds or throws. Exceptions are not caught here; they
 * pass to whoever calls process().
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import fi.selbenix.richiekit.Extractor;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

class ArchiveExtractStage extends PipelineProcessor.AbstractPipe {

	private Extractor mExtractor;
	private InputStream mInputStream;
	private Extractor.FileReceiver mOutputFileReceiver;


	ArchiveExtractStage(Extractor extractor, InputStream inputStream, Extractor.FileReceiver outputFileReceiver) {
		mExtractor = extractor;
		mInputStream = inputStream;
		mOutputFileReceiver = outputFileReceiver;
	}

	@Override
	protected Result process() throws Exception {
		try {
			mExtractor.extract(mInputStream, mOutputFileReceiver);
			return Result.success();
		} finally {
			IOUtils.closeQuietly(mInputStream);
		}
	}
}
