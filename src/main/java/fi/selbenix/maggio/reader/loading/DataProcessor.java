package fi.selbenix.maggio.reader.loading;

import java.util.Arrays;

abstract public class DataProcessor
{
    /**
     * Processes a chunk of data.
     *
     * @param in Input buffer.
     * @param offset Offset where processing starts.
     * @param len Number of bytes to process.
     * @param outProcessedOffsetAndLength Must have a length of 2 and will be written with following:
     *                              1. offset where processed data starts from in return bytes.
     *                              2. number of bytes in return bytes that are processed and can be written out.
     *
     * @return Returns processed data.
     */
    abstract public byte[] process(byte[] in, int offset, int len, int[] outProcessedOffsetAndLength);

    /**
     * Processes the final data. Must be called when all data is dealt with.
     *
     * @return Processed data at the end of stream.
     */
    abstract public byte[] processFinal();

    /**
     * One-shot helper: processes all input, then finalizes. A null from process or processFinal
     * (a failed transform) gives null.
     */
    public byte[] processOnlyChunk(final byte[] in)
    {
        int[] outProcessedOffsetAndLength = new int[2];
        byte[] result = process(in, 0, in.length, outProcessedOffsetAndLength);
        if (result == null)
        {
            return null;
        }
        int processStart = outProcessedOffsetAndLength[0];
        int processLen = outProcessedOffsetAndLength[1];

        // Copies only when the valid region differs from the returned array, for example when it
        // is a larger shared buffer.
        if (processStart != 0 || processLen != result.length)
        {
            result = Arrays.copyOfRange(result, processStart, processStart + processLen);
        }

        byte[] finalBytes = processFinal();
        if (finalBytes == null)
        {
            return null;
        }

        // Appends the finalized tail, such as the last decrypted block, after the streamed output.
        if (finalBytes.length > 0)
        {
            byte[] joinedBytes = new byte[result.length + finalBytes.length];
            System.arraycopy(result, 0, joinedBytes, 0, result.length);
            System.arraycopy(finalBytes, 0, joinedBytes, result.length, finalBytes.length);
            result = joinedBytes;
        }

        return result;
    }
}
