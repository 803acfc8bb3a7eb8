package fi.selbenix.richiekit;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides data throughput speed tracking capability
 * <p>
 * SpeedTracker keeps track of the data amounts transferred in a certain amount of time and provides
 * an indication of the current speed the data is transferred at. The length of time considered can
 * be configured and the the speed will be calculated based on the data amounts and timestamps
 * inside the time window. Only one monotonically increasing stream of samples is supported.
 */
public class SpeedTracker
{
    /**
     * Timestamps are in milliseconds, so dividing by this gives seconds; for example a 250 ms gap
     * becomes 0.25 s.
     */
    private static final double TIMESTAMP_TO_SECONDS = 1000.0D;

    /**
     * Kept in ascending timestamp order, oldest first, because samples are only appended and out
     * of order ones are rejected.
     */
    private List<DataPoint> mDataPoints = new ArrayList<DataPoint>();

    /**
     * Window length in seconds; samples older than this relative to the newest one are dropped.
     */
    private double mTimeWindowDuration = 2.0D;
    /**
     * Minimum spacing in seconds between kept samples; a negative value lets every sample through,
     * even ones with equal timestamps.
     */
    private double mMinimumTimeDelta = 0.1D;

    /**
     * Adds a data amount measurement to be included in the calculation
     * <p>
     * Each sample added is timestamped with the current elapsed real-time in milliseconds. The byte
     * values must be monotonically increasing but don't have to be strictly increasing. Decreasing
     * sample values are ignored and negative values are not supported. Multiple samples added in
     * quick succession will also be coalesced, by keeping only the earlier sample.
     *
     * @param byteCount the cumulative amount of data received
     */
    public void addCurrentByteCount(long byteCount)
    {
        // elapsedRealtime is monotonic and keeps counting during deep sleep, so wall clock changes
        // cannot make timestamps go backwards.
        addCurrentByteCount(byteCount, SystemClock.elapsedRealtime());
    }

    /**
     * Adds a data amount measurement with the specified timestamp
     * <p>
     * Please note that by default only samples spaced by at least 100ms are kept. If you want to
     * force it so that all samples will always be added you need to use
     * {@link #setMinimumTimeDelta(double)} with a negative time delta. The second criterion for not
     * adding a sample is if the byte count is less than the last sample value, this is to avoid
     * adding data that corresponds to an impossible reduction in the amount of data. Samples with a
     * timestamp earlier than the last sample are also rejected. After a sample is added, samples
     * older than the time window are discarded.
     *
     * @param byteCount the cumulative amount of data received
     * @param timestampMillis the timestamp in milliseconds
     */
    private void addCurrentByteCount(long byteCount, long timestampMillis)
    {
        DataPoint lastDataPoint = null;
        if (mDataPoints.size() > 0)
        {
            lastDataPoint = mDataPoints.get(mDataPoints.size() - 1);
        }

        if (lastDataPoint != null)
        {
            // Worked example: with the last sample at 1000 ms and a new one at 1050 ms the delta
            // is 0.05 s, below the 0.1 s default, so the new sample is dropped and the earlier one
            // kept.
            double timeDelta = ((timestampMillis - lastDataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS);
            // This check runs before the ordering check, so with a non-negative minimum an earlier
            // timestamp gives a negative delta and returns here silently, without logging.
            if (timeDelta < mMinimumTimeDelta)
            {
                return;
            }
        }

        // Only reachable with a negative minimum delta, since otherwise an earlier timestamp
        // already returned above.
        if (lastDataPoint != null && timestampMillis < lastDataPoint.getTimestamp())
        {
            Log.error("Timestamp wasn't in ascending order");
            return;
        }
        else if (lastDataPoint != null && byteCount < lastDataPoint.getByteValue())
        {
            Log.error("Byte count cannot decrease");
            return;
        }

        DataPoint dataPoint = new DataPoint(timestampMillis, byteCount);
        mDataPoints.add(dataPoint);

        List<DataPoint> dataPointsToDelete = new ArrayList<DataPoint>();

        // Stops at the first sample inside the window, which relies on the list being sorted
        // oldest first; the new sample has a delta of zero, so at least it always survives.
        for (DataPoint oldestDataPoint : mDataPoints)
        {
            double timestampDelta =
                ((timestampMillis - oldestDataPoint.getTimestamp()) / TIMESTAMP_TO_SECONDS);
            // Strictly greater, so a sample exactly one window old is kept; with the default 2 s
            // window a sample at 1000 ms survives a new sample at 3000 ms but not one at 3001 ms.
            if (timestampDelta > mTimeWindowDuration)
            {
                dataPointsToDelete.add(oldestDataPoint);
            }
            else
            {
                break;
            }
        }

        // Collected first and removed after the loop, because removing inside the for-each would
        // throw ConcurrentModificationException.
        mDataPoints.removeAll(dataPointsToDelete);
    }

    /**
     * Returns the current calculated speed
     * <p>
     * The current speed is the byte difference divided by the time difference between the oldest
     * and the newest sample stored in the calculation window. Samples received between the ends of
     * the window are not taken into account. If at least two samples are available the speed is
     * returned, if only one sample or less is available then the speed value will be zero.
     *
     * @return the data transfer speed in bytes per second
     */
    public double getCurrentSpeed()
    {
        // A single sample has no interval to measure, so zero is reported rather than dividing by
        // a zero time span.
        if (mDataPoints.size() < 2)
        {
            return 0;
        }

        DataPoint oldestDataPoint = mDataPoints.get(0);
        DataPoint newestDataPoint = mDataPoints.get(mDataPoints.size() - 1);

        double timestampDelta =
            (newestDataPoint.getTimestamp() - oldestDataPoint.getTimestamp());
        // Timestamp zero deltas are caught here too, so with a negative minimum delta two samples
        // at the same millisecond give zero instead of dividing by a zero time span.
        if (timestampDelta <= 0)
        {
            Log.warn("Suspicious speed duration " + timestampDelta);
            return 0;
        }

        double byteDelta =
            (double) (newestDataPoint.getByteValue() - oldestDataPoint.getByteValue());
        if (byteDelta < 0)
        {
            Log.warn("Suspicious byte delta " + byteDelta);
            return 0;
        }

        // Worked example: 500000 bytes over 2000 ms is 500000 / 2.0 = 250000 bytes per second.
        return (byteDelta / (timestampDelta / TIMESTAMP_TO_SECONDS));
    }

    /**
     * Resets all saved measurement data samples
     */
    public void reset()
    {
        mDataPoints.clear();
    }

    /**
     * Sets the current time window duration
     * <p>
     * This option configures for how long of time the samples are kept in memory for calculation.
     * The default is that 2 seconds worth of samples are kept. Setting it less will make the
     * calculations more responsive but more jittery. Setting it larger will make it have a more
     * gradual transition but will be less responsive to quick transitions. If the window size is
     * made smaller and there are samples outside of the size they are removed at the next added
     * sample.
     *
     * @param timeWindowDuration the current sampling window duration in seconds
     */
    public void setTimeWindowDuration(double timeWindowDuration)
    {
        mTimeWindowDuration = timeWindowDuration;
    }

    /**
     * Sets the minimum time difference two consecutive samples must have
     * <p>
     * New samples added with a time delta less than this will be ignored. The default is 0.1
     * seconds. If the delta is negative it will allow samples to be added at any time intervals.
     *
     * @param minimumTimeDelta the minimum time delta in seconds
     */
    public void setMinimumTimeDelta(double minimumTimeDelta)
    {
        mMinimumTimeDelta = minimumTimeDelta;
    }

    /**
     * Private utility/encapsulation class that holds a measurement point
     */
    private class DataPoint
    {
        /** the timestamp in milliseconds */
        private long mTimestampMillis;
        /** the amount of total received data */
        private long mByteValue;

        /**
         * Creates a data point from its values
         *
         * @param timestampMillis the timestamp of the point
         * @param byteValue the amount of received bytes
         * @throws IllegalArgumentException if timestamp isn't positive or byte value negative
         */
        private DataPoint(long timestampMillis, long byteValue)
        {
            // elapsedRealtime is always positive after boot, so a zero or negative timestamp only
            // comes from bad input.
            if (timestampMillis <= 0)
            {
                throw new IllegalArgumentException("Timestamp must be positive");
            }
            else if (byteValue < 0)
            {
                throw new IllegalArgumentException("Byte value must be non-negative");
            }

            mTimestampMillis = timestampMillis;
            mByteValue = byteValue;
        }

        /**
         * Returns the timestamp
         *
         * @return timestamp
         */
        public long getTimestamp()
        {
            return mTimestampMillis;
        }

        /**
         * Returns the byte value
         *
         * @return byte value
         */
        public long getByteValue()
        {
            return mByteValue;
        }
    }
}
