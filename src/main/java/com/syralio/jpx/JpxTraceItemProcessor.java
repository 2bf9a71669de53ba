package com.syralio.jpx;

/**
 * This is the interface that can be implemented to provide custom trace outputs.
 */
public interface JpxTraceItemProcessor
{
	/**
	 * Processes the information contained by a trace item. This method is called from within
	 * the JPX trace engine, and must not be called directly by user application code.
	 * 
	 * @param item the reference to a trace item.
	 * @return <code>true</code> to continue the search normally, or <code>false</code> to
	 * terminate immediately.
	 */
	boolean processTraceItem(JpxTraceItem item);
}
