/*
 * Delays a stream of integer samples by keeping them in a bounded FIFO that drops its oldest entry
 * when it is full.
 */
package com.dorsazo.library;

import java.util.LinkedList;

class EDDelayFilter {

  // Custom circular queue implementation
  private class CircularQueue<E> extends LinkedList<E> {

    private int capacity = 10;

    public CircularQueue(int capacity) {
      super();
      this.capacity = capacity;
    }

    public boolean add(E o) {

      if (size() >= capacity) {
        removeFirst();
      }

      return super.add(o);
    }

    public int getCapacity() {
      return capacity;
    }
  }


  private CircularQueue<Double> queue;
  private int mCount;

  public EDDelayFilter(int size) {
    queue = new CircularQueue<Double>(size);
  }

  /**
   * Returns 0 until more than capacity samples have arrived, then polls the oldest. With size 2,
   * inputs a, b, c, d give 0, 0, b, c. mCount survives reset, so after a reset each sample comes
   * back on the same call.
   */
  public double filterSample(int sample) {

    double ret = 0;

    mCount++;
    queue.add((double) sample);
    if (mCount > queue.getCapacity() && queue.size() > 0) {
      try {
        ret = queue.pollFirst();
      } catch (NullPointerException e) {
        ret = 0;
      }
    }

    return ret;
  }

  public void reset() {
    queue.clear();
  }

}
