/*
 * GetSpeed keeps a window of at most capacity (time, size) samples and divides the size gained
 * across the window by the milliseconds it spans; Init empties the window.
 */
package com.fx.download;

import java.util.ArrayDeque;

/**
 * A download's speed from samples of its downloaded size: bytes per second between the oldest and
 * the newest of the last capacity samples.
 */
public class SpeedBuilder {
  private final int capacity;
  private final ArrayDeque<long[]> samples = new ArrayDeque<>();

  public SpeedBuilder(int capacity) {
    this.capacity = capacity;
  }

  /** Starts afresh, so a resumed download is not slowed by the paused time. */
  public synchronized void Init() {
    samples.clear();
  }

  /** Adds a sample; 0 until two samples span some time. */
  public synchronized float GetSpeed(long downloadedSize) {
    samples.addLast(new long[]{System.currentTimeMillis(), downloadedSize});
    if (samples.size() > capacity) {
      samples.removeFirst();
    }
    long span = samples.getLast()[0] - samples.getFirst()[0];
    if (span <= 0) {
      return 0;
    }
    // Example: 0 bytes at 1000 ms and 16384 bytes at 1500 ms give 16384 * 1000 / 500 = 32768 bytes
    // a second.
    return (samples.getLast()[1] - samples.getFirst()[1]) * 1000f / span;
  }
}
