/*
 * Mutable holder pairing a long free-disk-space value with a double processor-usage value; it only
 * stores what callers set and computes nothing.
 */
package org.fennolor.other.model.utils;

public class DynamicRuntimeInfo
{

	private long	diskFreeSpace;

	private double	processorUsage;

	public long getDiskFreeSpace()
	{
		return diskFreeSpace;
	}

	public void setDiskFreeSpace(long diskFreeSpace)
	{
		this.diskFreeSpace = diskFreeSpace;
	}

	public double getProcessorUsage()
	{
		return processorUsage;
	}

	public void setProcessorUsage(double processorUsage)
	{
		this.processorUsage = processorUsage;
	}

}
