package com.calmebex.sisyphus;

import java.util.LinkedList;

/**
 * Calculate speed with simple moving average algorithm. It creates samples along the timeline,
 * and keep only samples which locates in recent interval(for example, 10 seconds) of "now"(the
 * time of the timeline which's the median line of the most recently sample).
 * Then calculate the speed using first and the most recently samples.
 */
final class SpeedCalculator {
    private final LinkedList<Sample> samples = new LinkedList<>();
    private final Object lock = new Object();
    /**
     * Window length in milliseconds. Samples older than this are dropped.
     */
    private final int intervalMs;

    /**
     * Creates SpeedCalculator and make it capable of collecting samples in intervalInSecond long
     * recent history.
     * @param intervalInSecond to specify the capability of maintain sample history.
     */
    public SpeedCalculator(int intervalInSecond) {
        if (intervalInSecond <= 0) {
            throw new IllegalArgumentException("intervalInSecond should large than 0");
        }

        // Example: 10 seconds gives 10000 ms.
        this.intervalMs = 1000 * intervalInSecond;
    }

    /**
     * Stops at the first sample that is not older than the cutoff, which relies on samples being
     * appended in time order.
     */
    private void removeExpired(long now) {
        Sample sample = samples.peek();

        while (sample != null && sample.timestamp < now) {
            samples.poll();
            sample = samples.peek();
        }
    }

    /**
     * Add one sample point with the current timestamp and given bytes to the speed series.
     */
    public void addSample(long totalBytes) {
        long now = System.currentTimeMillis();
        Sample sample = new Sample();
        sample.timestamp = now;
        sample.bytes = totalBytes;

        synchronized (lock) {
            samples.offer(sample);
            // The sample just added is never removed, because its timestamp equals now, which is
            // after the cutoff.
            removeExpired(now - intervalMs);
        }
    }


    /**
     * Get speed with unit of byte/second.
     * @return get speed, or return 0 if less than 2 sample is recorded or all of them share one
     * millisecond.
     */
    public double getSpeed() {
        synchronized (lock) {
            if (samples.size() < 2) {
                return 0;
            }

            Sample first = samples.peekFirst();
            Sample last = samples.peekLast();
            if (last.timestamp == first.timestamp) {
                return 0;
            }
            // Example: 2000000 more bytes over 4000 ms gives 500 bytes per ms, times 1000, which
            // is 500000 B/s.
            return (double)(last.bytes - first.bytes) / (last.timestamp - first.timestamp) * 1000;
        }
    }

    public class Sample {
        public long timestamp;
        public long bytes;

        private Sample() {}
    }
}
