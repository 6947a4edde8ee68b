/*
 * Hands out ByteBuffers shared across the process, selected by index, through a lazily created
 * singleton; each buffer holds at least 10,000,000 bytes. A buffer grows only when a request asks
 * for more than it holds. It is cleared, not zeroed, before being returned, so callers using the
 * same index receive the same buffer and overwrite what an earlier caller left there.
 */
package com.SoldeBex.Data;

import com.SoldeBex.Shared.ExceptionMonitor;

import java.nio.ByteBuffer;
import java.util.ArrayList;

// provides shared, reusable byte buffers selected by index
public class ByteBuffer_Shared
{
protected ArrayList<ByteBuffer> m_buffers = new ArrayList<ByteBuffer>();
protected static ByteBuffer_Shared m_singleton = null;

protected ByteBuffer_Shared() { }

public static ByteBuffer_Shared singleton() throws Exception
  {
  try
    {
    if (m_singleton == null) m_singleton = new ByteBuffer_Shared();
    return m_singleton;
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

public static ByteBuffer buffer(int bufferIndex, int minimumCapacity) throws Exception
  {
  try
    {
    return singleton().getBuffer(bufferIndex, minimumCapacity);
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }

protected ByteBuffer getBuffer(int bufferIndex, int minimumCapacity) throws Exception
  {
  try
    {
    if (bufferIndex < 0) throw new Exception("(bufferIndex < 0)");

    minimumCapacity = Math.max(minimumCapacity, 10_000_000); // 10 MBytes

    while (bufferIndex >= m_buffers.size()) m_buffers.add(ByteBuffer.allocate(minimumCapacity));

    // make sure buffer is at least the required size
    ByteBuffer currentBuffer = m_buffers.get(bufferIndex);
    if (currentBuffer.capacity() < minimumCapacity)
      {
      // Growing adds 1,000,000 bytes of headroom. The old contents are not copied, and System.gc()
      // is requested so the old buffer can be reclaimed.
      ByteBuffer newBuff = ByteBuffer.allocate(minimumCapacity + 1_000_000); // provide extra headspace
      m_buffers.set(bufferIndex, newBuff);
      currentBuffer = null;
      System.gc();
      } // if (currentBuffer.capacity() < minimumCapacity)

    // return buffer of appropriate size
    currentBuffer = m_buffers.get(bufferIndex);
    currentBuffer.clear();
    return currentBuffer;
    }
  catch (Exception ex) { ExceptionMonitor.add(ex); throw ex; }
  }




}
