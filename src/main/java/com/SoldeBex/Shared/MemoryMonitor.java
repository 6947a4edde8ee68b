/*
 * Reports JVM memory use from two sources: the MemoryMXBean figures for heap and non-heap memory,
 * and the Runtime totals. The used_ methods return bytes, and the print_ methods write summaries
 * in megabytes to standard output, each line starting with the caller's label. One shared
 * instance, created on first use, serves all callers.
 */
package com.SoldeBex.Shared;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;

public class MemoryMonitor 
{
	Runtime m_runtime;
	MemoryMXBean m_memoryMXBean;
	
	protected MemoryMonitor()
	{
		try
		{
			m_runtime = Runtime.getRuntime();
			m_memoryMXBean = ManagementFactory.getMemoryMXBean();

		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected static MemoryMonitor m_singleton = null;

	public static MemoryMonitor singleton()
	{
		try
		{
			if(m_singleton == null)
			{
				m_singleton = new MemoryMonitor();
			}
			return m_singleton;
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	public long used_bean()
	{
		try
		{
			// Bytes that heap objects occupy right now, as reported by the memory bean.
			MemoryUsage heapUsage = m_memoryMXBean.getHeapMemoryUsage();
			long used = heapUsage.getUsed();
			return used;
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Failure returns 0, which callers cannot tell apart from a real reading.
		return (long)0;
	}
	public long used_runtime()
	{
		try
		{
			long totalMemory = m_runtime.totalMemory();
			long freeMemory = m_runtime.freeMemory();
			// Measured against the heap reserved so far, not against the maximum; for example, a
			// 512 MB total with 200 MB free gives 312 MB used.
			long usedMemory = totalMemory - freeMemory;
			return usedMemory;
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return (long) 0;
	}

	public void print_bean(String caller)
	{
		try
		{
			MemoryUsage heapUsage = m_memoryMXBean.getHeapMemoryUsage();
			System.out.println(caller + ", Heap Memory:");
			// Integer division truncates to whole megabytes, so 1572863 bytes prints as 1 MB.
			System.out.println(caller + ",   Init: " + heapUsage.getInit() / (1024 * 1024) + " MB");
			System.out.println(caller + ",   Used: " + heapUsage.getUsed() / (1024 * 1024) + " MB");
			System.out.println(caller + ",   Committed: " + heapUsage.getCommitted() / (1024 * 1024) + " MB");
			// An undefined heap maximum is reported as -1, which divides to 0 and prints as 0 MB.
			System.out.println(caller + ",   Max: " + heapUsage.getMax() / (1024 * 1024) + " MB");


			MemoryUsage nonHeapUsage = m_memoryMXBean.getNonHeapMemoryUsage();
			// The embedded newline breaks the line, so the following heading does not start with
			// the caller's label.
			System.out.println(caller + ", \nNon-Heap Memory:");
			System.out.println(caller + ",   Init: " + nonHeapUsage.getInit() / (1024 * 1024) + " MB");
			System.out.println(caller + ",   Used: " + nonHeapUsage.getUsed() / (1024 * 1024) + " MB");
			System.out.println(caller + ",   Committed: " + nonHeapUsage.getCommitted() / (1024 * 1024) + " MB");
			// A maximum of -1 means none is defined, and it is printed as Unlimited.
			System.out.println(caller + ",   Max: " + (nonHeapUsage.getMax() == -1 ? "Unlimited" : nonHeapUsage.getMax() / (1024 * 1024) + " MB"));
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	public void print_runtime(String caller)
	{
		try
		{
			// Get the current memory usage
			long maxMemory = m_runtime.maxMemory();
			long totalMemory = m_runtime.totalMemory();
			long freeMemory = m_runtime.freeMemory();
			long usedMemory = totalMemory - freeMemory;

			System.out.println(caller + ", MemoryMonitor, runtime version ");
			// Max is the most heap the JVM will try to use, total is the heap reserved now, and
			// free is the unused part of that total.
			System.out.println(caller + ", Max Memory: " + maxMemory / (1024 * 1024) + " MB");
			System.out.println(caller + ", Total Memory: " + totalMemory / (1024 * 1024) + " MB");
			System.out.println(caller + ", Free Memory: " + freeMemory / (1024 * 1024) + " MB");
			System.out.println(caller + ", Used Memory: " + usedMemory / (1024 * 1024) + " MB");
		} 
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
