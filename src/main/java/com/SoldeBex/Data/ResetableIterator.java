/*
 * Every method declares Exception, so callers must handle failures from hasNext and reset as well
 * as from next.
 */
package com.SoldeBex.Data;

/**
 * An iterator that may fail while fetching and that can be started over with reset().
 */
public interface ResetableIterator<T> {

	public boolean hasNext() throws Exception;
	public T next() throws Exception;
	public void reset() throws Exception;
}
