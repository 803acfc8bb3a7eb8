/*
 * Hands byte chunks from one writer thread to one reader thread without an intermediate buffer:
 * receive() lends the caller's array, and reads copy straight out of it. The chunk on loan is
 * described by mBuffer, mBufferOffset, mBufferLength and mHasData, all guarded by the instance
 * lock. mEmptyBufferLock wakes a reader waiting for a chunk, and mFullBufferLock wakes a writer
 * waiting for a chunk to be drained. Every wait times out after one second and re-checks, so a
 * missed notify only delays. The writer ends the stream with markAllBytesReceived(), and close()
 * from either side wakes all waiters.
 */
package fi.selbenix.maggio.reader.loading;

import java.io.IOException;
import java.io.InputStream;

public class NoCopyInputStream extends InputStream {

	private byte[] mBuffer;
	private int mBufferOffset;
	private int mBufferLength;
	/**
	 * Volatile because the wait loops read these flags without holding any lock.
	 */
	private volatile boolean mAllDataReceived;
    private volatile boolean mIsClosed;
    private volatile boolean mHasData;
	private Object mEmptyBufferLock = new Object();
	private Object mFullBufferLock = new Object();


	/**
	 * The array is not copied. The caller must leave it untouched until a later receive() or
	 * waitUntilAllDataConsumed() returns. Before that, the reader may still be copying from it.
	 */
	public void receive(byte[] buffer, int offset, int length) {
		if (mAllDataReceived || mIsClosed) {
			throw new IllegalStateException("Writing to stream after it has been closed, mAllDataReceived: " + mAllDataReceived + ", mIsClosed: " + mIsClosed);
		}
		// Blocks while the previous chunk still has unread bytes.
		waitUntilAllDataConsumed();

		// Checked again because close() may arrive during the wait. In that case the chunk is
		// dropped without an error.
		if (!mIsClosed) {
			if (mAllDataReceived) {
					throw new IllegalStateException("Writing to stream after it has been closed");
			}
			// For example, a 10-byte array with offset 4 and length 7 gives 11 > 10 and throws.
			if (offset + length > buffer.length) {
				throw new IllegalArgumentException("Offset + length is longer than actual byte buffer");
			}

			synchronized (this) {
				// A chunk already pending here means a second writer got in between the wait and
				// this lock.
				if (mBuffer != null || mHasData) {
					throw new IllegalStateException("Buffer is not null, maybe stream is written to from two threads");
				}
				mBuffer = buffer;
				mBufferOffset = offset;
				mBufferLength = length;
                mHasData = true;
			}
			synchronized (mEmptyBufferLock) {
				mEmptyBufferLock.notifyAll();
			}
		}
	}

	/**
	 * A chunk that is still pending stays readable. After it drains, reads return -1.
	 */
	public void markAllBytesReceived() {
		mAllDataReceived = true;
		synchronized (this) {
            notifyBufferLocks();
		}
	}

	@Override
	public int available() throws IOException {
		int available;
		synchronized (this) {
            available = mHasData ? mBufferLength : 0;
			if (available < 0) {
				available = 0;
			}
		}
		return available;
	}

	@Override
	public void close() throws IOException {
		mIsClosed = true;
		super.close();

        synchronized (this) {
            notifyBufferLocks();
		}
	}

    private void notifyBufferLocks() {
        synchronized (mEmptyBufferLock) {
            mEmptyBufferLock.notifyAll();
        }
        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();
        }
    }

    @Override
	public boolean markSupported() {
		return false;
	}

    /**
     * The writer can call this before markAllBytesReceived() to wait until the reader has drained
     * the last chunk. It returns once no chunk is pending, or once the stream is closed or
     * finished. Interrupts are printed and the wait goes on.
     */
    public void waitUntilAllDataConsumed() {
        while (!mIsClosed && !mAllDataReceived) {
            boolean hasData;
            synchronized (this) {
                hasData = mHasData;
            }
            if (hasData) {
                try {
                    synchronized (mFullBufferLock) {
                        mFullBufferLock.wait(1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
    }

	/**
	 * Returns immediately once a chunk is pending, or once the stream is closed or all data has
	 * been received.
	 */
	private void waitForDataToConsume() {
		if (mIsClosed || mAllDataReceived) {
			return;
		}
		while (!mIsClosed && !mAllDataReceived) {
            boolean hasData;
            synchronized (this) {
                hasData = mHasData;
            }
            if (hasData) {
                return;
            }

			try {
				synchronized (mEmptyBufferLock) {
					mEmptyBufferLock.wait(1000);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

    /**
     * Called from read with the instance lock held. The -1 values make a stray read fail the
     * mBufferOffset < 0 check instead of reusing the old array.
     */
    private void notifyAllDataConsumed() {
        mBuffer = null;
        mBufferLength = -1;
        mBufferOffset = -1;
        mHasData = false;
        synchronized (mFullBufferLock) {
            mFullBufferLock.notifyAll();
        }
    }

	@Override
	public int read() throws IOException {
		int byteToReturn = -1;
		waitForDataToConsume();
		// After close() a read returns -1 even when a chunk is still pending.
		if (mIsClosed) {
			return byteToReturn;
		}

		synchronized (this) {
			// Covers end of stream both after a drained chunk (length -1) and before any chunk
			// arrived (initial length 0).
			if (mAllDataReceived && mBufferLength <= 0) {
				return byteToReturn;
			} else if (!mHasData || mBufferLength <= 0 || mBuffer == null || mBufferOffset < 0) {
				throw new IOException("Buffer empty");
			}

			// Masked to the 0..255 range that InputStream.read() requires, so that -1 is kept for
			// end of stream.
			byteToReturn = mBuffer[mBufferOffset] & 0xFF;
			mBufferLength--;
			mBufferOffset++;
			if (mBufferLength > 0 && mBufferOffset + mBufferLength > mBuffer.length) {
				throw new IOException("Buffer offset going over buffer end");
			}

			if (mBufferLength == 0) {
				notifyAllDataConsumed();
			}
		}

		return byteToReturn;
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
		int byteCountRead = -1;
		// A zero byteCount throws IOException instead of returning 0.
		if (buffer.length <= 0 || byteCount <= 0) {
			throw new IOException("Buffer or byte count is not at least 1");
		} else if (buffer.length < byteOffset + byteCount) {
			throw new IOException("Buffer smaller than byteOffset + byteCount");
		}

		waitForDataToConsume();
		if (mIsClosed) {
			return byteCountRead;
		}

		synchronized (this) {
			if (mAllDataReceived && mBufferLength <= 0) {
				return byteCountRead;
			} else if (!mHasData || mBufferLength <= 0 || mBuffer == null || mBufferOffset < 0) {
				throw new IOException("Buffer empty");
			}

			// For example, with a 10-byte chunk and byteCount 4, four bytes are read and six
			// remain at offset + 4. A following read of 8 gets those six and releases the chunk.
			byteCountRead = Math.min(byteCount, mBufferLength);
			byte[] sourceBuffer = mBuffer;
			int sourceOffset = mBufferOffset;
			mBufferLength -= byteCountRead;
			mBufferOffset += byteCountRead;

			if (mBufferLength < 0) {
				throw new IOException("Buffer underflow");
			}
			if (mBufferLength > 0 && mBufferOffset + mBufferLength > mBuffer.length) {
				throw new IOException("Buffer offset going over buffer end");
			}

			// The source is released before the copy, so sourceBuffer and sourceOffset are saved
			// first. The copy still runs under the instance lock, so a waiting writer only sees
			// the chunk as consumed after it is done.
			if (mBufferLength == 0) {
				notifyAllDataConsumed();
			}

			if (sourceBuffer.length < sourceOffset + byteCountRead) {
				throw new IOException("Copy logic error: source too small");
			}
			if (buffer.length - byteOffset < byteCountRead || byteCount < byteCountRead) {
				throw new IOException("Copy logic error: destination too small");
			}
			System.arraycopy(sourceBuffer, sourceOffset, buffer, byteOffset, byteCountRead);
		}

		return byteCountRead;
	}

	@Override
	public synchronized void reset() throws IOException {
		throw new IOException("Unsupported operation");
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return super.skip(byteCount);
	}
}
