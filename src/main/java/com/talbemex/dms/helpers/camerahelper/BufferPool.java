/*
 * Hands out preallocated direct byte buffers, each wrapped in a one-element array. Callers take
 * one with getBuffer and give it back with returnBuffer, and the pool's methods synchronize on it.
 */
package com.talbemex.dms.helpers.camerahelper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class BufferPool {
  @SuppressWarnings("unused")
  private static final String TAG = "BufferPool";
  private final List<Object> freeBuffers = new ArrayList<>();
  private static final int BUFFER_POOL_SIZE = 1;

  BufferPool(int size) {
    // The pool always starts with BUFFER_POOL_SIZE buffers; size sets each buffer's capacity, not
    // how many there are.
    for (int i = 0; i < BUFFER_POOL_SIZE; ++i) {
      ByteBuffer[] buf = new ByteBuffer[1];
      buf[0] = ByteBuffer.allocateDirect(size);
      freeBuffers.add(buf);
    }
  }

  public synchronized int getNumFreeBuffers() {
    return freeBuffers.size();
  }

  public synchronized ByteBuffer[] getBuffer() {
    if (freeBuffers.isEmpty()) {
      // Callers get null whenever every buffer is out.
      return null;
    }

    return (ByteBuffer[]) freeBuffers.remove(0);
  }

  public synchronized void returnBuffer(ByteBuffer[] bbuffer) {
    freeBuffers.add(bbuffer);
  }
}
