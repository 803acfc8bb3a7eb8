/*
 * Streams an archive file through two concurrent stages joined by an in-memory NIO pipe: one stage
 * reads the source file and writes into the pipe's sink, the other reads the pipe's source, untars
 * it and hands each entry to a file receiver. PipelineBuilder collects the settings, checks them
 * in validateAndInit and wires the stages in build(). execute() then runs every stage on its own
 * thread. Each stage is an AbstractPipe whose call() times process(), turns any exception into a
 * failed Result and reports the outcome to the shared OnPipeCallbacks listener. The caller keeps
 * the returned processor only to stop the executor early.
 */
package fi.selbenix.maggio.reader.loading.pipeline;

import android.os.SystemClock;

import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.richiekit.Extractor;
import fi.selbenix.richiekit.Log;
import fi.selbenix.richiekit.Untar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Concurrency management for pipeline.
 */
public class PipelineProcessor {
    /**
     * Executor that runs the stages; it is created in execute() and is already in shutdown mode
     * when the processor is returned, so it only drains the submitted pipes.
     */
    private ExecutorService mExecutorService;

    private PipelineProcessor(ExecutorService executorService) {
        mExecutorService = executorService;
    }

    /**
     * <p>Starts a pipeline. Piping (passing data between pipes) is done via passing reference to input and output
     * streams of the pipes to each pipe before the pipeline execution starts. Pipeline is started by executing all
     * Callables given as parameter in separate threads.</p>
     *
     * <p>PipelineBuilder is convenience class for pipeline creation. This class does not validate given input or
     * expected output specifications. Also it assumes that input and output streams are interconnected in correct
     * order.</p>
     *
     * @param pipes Callables representing pipes.
     * @return processor instance.
     *
     * @see PipelineProcessor.PipelineBuilder
     */
    public static PipelineProcessor execute(AbstractPipe... pipes) throws InterruptedException, ExecutionException, IOException {

        Log.debug("starting pipeline");

        // One thread per pipe so all stages run at the same time. With fewer threads a stage could
        // block writing into a full pipe buffer while the stage that drains it waits in the queue,
        // and the pipeline would never finish.
        ExecutorService executorService = Executors.newFixedThreadPool(pipes.length);

        PipelineProcessor processor = new PipelineProcessor(executorService);
        // The Futures from submit are dropped, so a stage's outcome reaches the caller only
        // through its OnPipeCallbacks listener.
        for (AbstractPipe pipe : pipes) {
            executorService.submit(pipe);
        }
        // shutdown() accepts no new tasks but lets the submitted pipes run to completion, and the
        // pool threads exit once they are done.
        executorService.shutdown();

        Log.debug("pipeline started");

        return processor;
    }

    /**
     * With force, running pipes are interrupted and the call waits at most 2 seconds for them; if
     * they do not end in time only a warning is logged. Without force, already running pipes are
     * left to finish.
     */
    public void shutdown(boolean force) {

        Log.debug("shutting down pipeline executor, force: %s", force);

        if (force) {
            mExecutorService.shutdownNow();
            try {
                if (!mExecutorService.awaitTermination(2, TimeUnit.SECONDS)) {
                    Log.warn("some pipeline tasks failed to terminate in given time");
                }
            } catch (InterruptedException ignore) {
            }
        }
        else {
            // The executor is already shut down by execute(), so this call changes nothing and
            // lets the stages finish.
            mExecutorService.shutdown();
        }
    }


    /**
     * Pipe builder for well known pipeline structure: input stream is read and passed for processing in separate pipe.
     */
    public static class PipelineBuilder {

        /**
         * Passed to the Untar instance so extraction progress reaches the caller.
         */
        private Extractor.Listener mExtractListener;
        private AbstractPipe.OnPipeCallbacks mPipeListener;
        private DataProcessor mDataProcessor;
        private File mSourceFile;
        /**
         * Zero or less means the length is unknown; it is forwarded as is to the read stage.
         */
        private long mSourceFileExpectedLength;
        private File mOutputDirectory;
        private FileStatus mSourceFileStatus;
        /**
         * Left at zero if never set, and forwarded unchanged to the read stage.
         */
        private long mMaxDataWaitMillis;
        /**
         * Exactly one of this or mOutputDirectory must be set; validateAndInit enforces this.
         */
        private Extractor.FileReceiver mOutputFileReceiver;

        public PipelineBuilder withSourceFile(File sourceFile) {
            mSourceFile = sourceFile;
            return this;
        }

        public PipelineBuilder withSourceFileExpectedLength(long lengthInBytes) {
            mSourceFileExpectedLength = lengthInBytes;
            return this;
        }

        /**
         * The directory is created on demand during build, not here.
         */
        @SuppressWarnings("SameParameterValue")
        public PipelineBuilder withOutputDirectory(File directory) {
            mOutputDirectory = directory;
            return this;
        }

        public PipelineBuilder withDataProcessor(DataProcessor dataProcessor) {
            mDataProcessor = dataProcessor;
            return this;
        }

        public PipelineBuilder withExtractListener(Extractor.Listener extractListener) {
            mExtractListener = extractListener;
            return this;
        }

        public PipelineBuilder withPipeListener(AbstractPipe.OnPipeCallbacks listener) {
            mPipeListener = listener;
            return this;
        }

        public PipelineBuilder withSourceFileStatus(@SuppressWarnings("SameParameterValue") FileStatus status) {
            mSourceFileStatus = status;
            return this;
        }

        public PipelineBuilder withSourceFileMaxDataWaitMillis(@SuppressWarnings("SameParameterValue") long millis) {
            mMaxDataWaitMillis = millis;
            return this;
        }

        public PipelineBuilder withOutputFileReceiver(Extractor.FileReceiver outputFileReceiver) {
            mOutputFileReceiver = outputFileReceiver;
            return this;
        }

        /**
         * Throws IllegalStateException for a missing data processor, source file or extract
         * listener, and for any output setup other than exactly one of directory or receiver. A
         * missing pipe listener is replaced so that AbstractPipe.call() can always notify it.
         */
        @SuppressWarnings("MagicNumber")
        private void validateAndInit() {
            if (mDataProcessor == null) {
                throw new IllegalStateException("dataProcessor must be non null");
            }
            if (null == mSourceFile) {
                throw new IllegalStateException("sourceFile must be non null");
            }
            if (null == mExtractListener) {
                throw new IllegalStateException("extractListener must be non null");
            }
            if (null == mPipeListener) {
                Log.warn("no pipe listener attached, using no-op listener");
                mPipeListener = new AbstractPipe.OnPipeCallbacksSupport();
            }

            if (mOutputDirectory != null && mOutputFileReceiver != null) {
                throw new IllegalStateException("Both output directory and file receiver cannot be set");
            } else if (mOutputDirectory != null) {
                // Read and write permission is checked only for a directory created here; an
                // existing directory is taken as it is.
                if (!mOutputDirectory.exists()) {
                    if (!mOutputDirectory.mkdirs()) {
                        throw new IllegalStateException("unable to create output directory: " + mOutputDirectory);
                    }

                    if (!mOutputDirectory.canWrite() || !mOutputDirectory.canRead()) {
                        throw new IllegalStateException("no read/write permission to output directory: " + mOutputDirectory);
                    }
                }
            } else if (mOutputFileReceiver == null) {
                throw new IllegalStateException("Either output directory or file receiver must be set");
            }

            // Only a warning: the read stage gets neither an expected length nor a status to go
            // by.
            if (0 >= mSourceFileExpectedLength && null == mSourceFileStatus) {
                Log.warn("unknown source file length and no file status, file must be locally present");
            }

            Log.debug("creating pipeline from sourceFile: %s, sourceFileExpectedLength: %d, outputDirectory: %s", mSourceFile, mSourceFileExpectedLength, mOutputDirectory);
        }

        /**
         * Each call opens a new Pipe and a new FileInputStream on the source file, so a missing
         * file fails here with an IOException. Stage 0 writes into the pipe and stage 1 reads from
         * it, and they must run on separate threads.
         */
        public AbstractPipe[] build() throws IOException {
            validateAndInit();

            AbstractPipe[] pipeline = new AbstractPipe[2];

            Pipe pipe = Pipe.open();
            Pipe.SinkChannel sink = pipe.sink();
            Pipe.SourceChannel source = pipe.source();

            ArchiveReadStage readStage = new ArchiveReadStage(
                    new FileInputStream(mSourceFile),
                    Channels.newOutputStream(sink),
                    mDataProcessor);
            // Length, status and wait time go straight to the read stage; the builder does not
            // interpret them.
            readStage.setExpectedLength(mSourceFileExpectedLength);
            readStage.setFileStatus(mSourceFileStatus);
            readStage.setMaxDataWaitMillis(mMaxDataWaitMillis);
            readStage.pipeListener = mPipeListener;
            pipeline[0] = readStage;


            Extractor.FileReceiver receiver;
            // A given receiver wins; otherwise entries are written under mOutputDirectory, which
            // validateAndInit has ensured exists.
            if (mOutputFileReceiver != null) {
                receiver = mOutputFileReceiver;
            } else {
                receiver = new Extractor.FileSystemFileReceiver(mOutputDirectory);
            }
            Untar untar = new Untar();
            untar.setListener(mExtractListener);
            ArchiveExtractStage processStage = new ArchiveExtractStage(untar, Channels.newInputStream(source), receiver);
            processStage.pipeListener = mPipeListener;
            pipeline[1] = processStage;

            return pipeline;
        }

        public PipelineProcessor execute() throws IOException, ExecutionException, InterruptedException {
            return PipelineProcessor.execute(build());
        }
    }

    /**
     * Base for one pipeline stage run as a Callable; subclasses put their work in process() and
     * must have pipeListener set before call(), which the builder does.
     */
    public abstract static class AbstractPipe implements Callable<AbstractPipe.Result> {

        /**
         * 16 KiB, that is 16 × 1024 bytes.
         */
        public static final int DEFAULT_BUFFER_SIZE = 16384;

        /**
         * Package-private so the builder can assign it directly; call() uses it without a null
         * check.
         */
        OnPipeCallbacks pipeListener;  // NOPMD

        protected abstract Result process() throws Exception;

        /**
         * Final so every stage gets the same timing, error capture and listener notification.
         * process() never makes the Future fail: any Exception becomes Result.failure(e). For
         * example 1530 ms of uptime logs as 1.530000 s.
         */
        @Override
        public final Result call() throws Exception {
            Result result;

            try {
                long start = SystemClock.uptimeMillis();

                result = process();

                float elapsedSeconds = (SystemClock.uptimeMillis() - start) / 1000.0f;

                Log.debug("pipe phase %s completed in %f s", this.getClass().getSimpleName(), elapsedSeconds);

            } catch (Exception e) {
                Log.warn("exception during pipe process() phase, pipe: " + getClass().getName(), e);
                result = Result.failure(e);
            }

            // A Result returned normally by process() with success false also goes to onPipeError.
            if (result.success) {
                pipeListener.onPipeSuccess(this, result);
            } else {
                pipeListener.onPipeError(this, result);
            }

            return result;
        }

        /**
         * Immutable outcome of a stage: success has a null exception, and failure always carries
         * one.
         */
        public static class Result {
            public final boolean success;
            public final Exception exception;

            private Result(boolean success, Exception exception) {
                this.success = success;
                this.exception = exception;
            }

            public static Result success() {
                return new Result(true, null);
            }

            public static Result failure(Exception e) {
                return new Result(false, e);
            }

            /**
             * Wraps a plain message in an IllegalStateException so every failed Result has an
             * exception.
             */
            public static Result failure(String error) {
                return new Result(false, new IllegalStateException(error));
            }
        }

        public interface OnPipeCallbacks {
            void onPipeSuccess(AbstractPipe pipe, Result result);
            void onPipeError(AbstractPipe pipe, Result error);
        }

        /**
         * No-op listener, used by the builder when none is given.
         */
        public static class OnPipeCallbacksSupport implements OnPipeCallbacks {
            @Override
            public void onPipeSuccess(AbstractPipe pipe, Result result) {
                // no-op
            }

            @Override
            public void onPipeError(AbstractPipe pipe, Result error) {
                // no-op
            }
        }
    }
}
