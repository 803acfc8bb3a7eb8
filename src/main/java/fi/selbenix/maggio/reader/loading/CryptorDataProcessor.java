/*
 * Adapts a javax.crypto AES/CBC Cipher to the chunked DataProcessor interface, with factories for
 * a no-padding decryptor and for PKCS5 decryptors and encryptors built from hex-encoded key and IV
 * strings. Each process call feeds one chunk through Cipher.update into a reusable output buffer,
 * and processFinal flushes the last block through doFinal. If cipher setup fails, the object is
 * still created but both methods return null.
 */
package fi.selbenix.maggio.reader.loading;

import android.os.SystemClock;

import fi.selbenix.maggio.reader.util.StringUtils;
import fi.selbenix.richiekit.Log;

import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptorDataProcessor extends DataProcessor
{
    /**
     * Null when initialisation failed; process and processFinal both check it first.
     */
    private Cipher mCipher;
    private byte[] mOutBuffer;
    private long mDecryptedBytes;
    private long mDecryptionTime;

    public static DataProcessor newAESNoPaddingDecryptor(String encryptionIV, String encryptionKey)
    {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, encryptionIV, encryptionKey, "AES", "AES/CBC/NoPadding");
    }

    public static DataProcessor newAESPKCS5PaddingDecryptor(String encryptionIV, String encryptionKey)
    {
        return new CryptorDataProcessor(Cipher.DECRYPT_MODE, encryptionIV, encryptionKey, "AES", "AES/CBC/PKCS5Padding");
    }

    public static DataProcessor newAESPKCS5PaddingEncryptor(String encryptionIV, String encryptionKey)
    {
        return new CryptorDataProcessor(Cipher.ENCRYPT_MODE, encryptionIV, encryptionKey, "AES", "AES/CBC/PKCS5Padding");
    }

    /**
     * Key and IV arrive as hex strings and are decoded to bytes. A key or IV of the wrong length
     * makes init throw, which is logged and leaves mCipher null.
     */
    private CryptorDataProcessor(int mode, String encryptionIV, String encryptionKey, String algorithm, String cipher)
    {
        byte[] keyBytes = StringUtils.hexStringToByteArray(encryptionKey);
        byte[] IVBytes = StringUtils.hexStringToByteArray(encryptionIV);

        try
        {
            SecretKeySpec skeySpec = new SecretKeySpec(keyBytes, algorithm);
            mCipher = Cipher.getInstance(cipher);
            mCipher.init(mode, skeySpec, new IvParameterSpec(IVBytes));
        }
        catch (Exception exception)
        {
            Log.error("Crypto failed: " + exception.getMessage());
            Log.error(exception);
            mCipher = null;
        }

        // Create big enough buffer to handle block padding without reallocation.
        if (mCipher != null)
        {
            // For AES the block size is 16, so the buffer starts at 8208 bytes.
            mOutBuffer = new byte[mCipher.getBlockSize() + 8192];
        }
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public byte[] process(byte[] bytes, int offset, int len, int[] outProcessedOffsetAndLength)
    {
        if (mCipher == null)
        {
            return null;
        }

        if (outProcessedOffsetAndLength == null || outProcessedOffsetAndLength.length != 2)
        {
            throw new IllegalArgumentException("outProcessedOffsetAndLength must be int[] array with length of 2.");
        }

        long decryptionStartTime = SystemClock.elapsedRealtime();

        // Grows the buffer when a chunk's worst-case output would not fit, so update has room for
        // it.
        if (mCipher.getOutputSize(len) > mOutBuffer.length)
        {
            mOutBuffer = new byte[mCipher.getOutputSize(len)];
        }

        int decryptedByteCount = 0;

        try
        {
            // Output always starts at offset 0 of mOutBuffer. The same array is returned on every
            // call, so callers must consume it before the next process call.
            decryptedByteCount = mCipher.update(bytes, offset, len, mOutBuffer);
            outProcessedOffsetAndLength[0] = 0;
            outProcessedOffsetAndLength[1] = decryptedByteCount;
        }
        catch (ShortBufferException exception)
        {
            Log.error(exception);
            return null;
        }

        // Throughput is tracked only at debug level. Bytes and milliseconds accumulate until at
        // least 1 MiB is reached, then KB/s is logged and both counters reset; for example,
        // 2,097,152 bytes in 500 ms gives 2048 KB / 0.5 s = 4096 KB/sec.
        if (Log.level >= Log.Level.DEBUG)
        {
            long decryptionEndTime = SystemClock.elapsedRealtime();
            mDecryptedBytes += decryptedByteCount;
            mDecryptionTime += decryptionEndTime - decryptionStartTime;

            // A zero elapsed time would divide by zero, so nothing is reported until some time has
            // been measured.
            if (mDecryptionTime > 0 && mDecryptedBytes > 0)
            {
                long megabyte = (1024 * 1024);

                if (mDecryptedBytes >= megabyte)
                {
                    double decKBps = ((double) mDecryptedBytes / 1024.0) / ((double) mDecryptionTime / 1000.00);
                    Log.debug(String.format(Locale.US, "Decryption speed: %.2f KB/sec", decKBps));
                    mDecryptedBytes = 0;
                    mDecryptionTime = 0;
                }
            }
        }

        return mOutBuffer;
    }

    @Override
    public byte[] processFinal()
    {
        byte[] output = null;

        if (mCipher != null)
        {
            try
            {
                // Returns the remaining output, with PKCS5 padding removed when decrypting. An
                // invalid final block, or leftover input that is not a multiple of 16 bytes under
                // NoPadding, raises GeneralSecurityException and gives null.
                output = mCipher.doFinal();
            }
            catch (GeneralSecurityException exception)
            {
                Log.error(exception);
            }
        }

        return output;

    }
}
