package fi.selbenix.maggio.library.util;

import fi.selbenix.maggio.reader.loading.DataProcessor;

import java.util.Arrays;

/**
 * No-op data processor to be given to <code>LoadDelegate.dataProcessorForIssueMeta</code> where no processing is needed.
 */
public class NoOpDataProcessor extends DataProcessor {

    public static final NoOpDataProcessor INSTANCE = new NoOpDataProcessor();

    @Override
    public byte[] process(byte[] inputData, int offset, int length, int[] outProcessedOffsetAndLength) {
        // The output starts at 0 because the bytes are copied into a fresh array.
        outProcessedOffsetAndLength[0] = 0;
        outProcessedOffsetAndLength[1] = length;

        // offset plus length must lie within inputData, otherwise copyOfRange throws or pads with
        // zeros.
        return Arrays.copyOfRange(inputData, offset, offset + length);
    }

    @Override
    public byte[] processFinal() {
        return new byte[0]; // nothing to do
    }

}
