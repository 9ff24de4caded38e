/*
 * Mutable holder for a local clock offset and a round-trip delay, both longs, whose toString
 * prints each value in square brackets after its label.
 */
package org.fennolor.other.model.utils;

public class NTPDiff
{

	private long	localClockOffset;

	private long	roundTripDelay;

	public long getLocalClockOffset()
	{
		return localClockOffset;
	}

	public void setLocalClockOffset(long localClockOffset)
	{
		this.localClockOffset = localClockOffset;
	}

	public long getRoundTripDelay()
	{
		return roundTripDelay;
	}

	public void setRoundTripDelay(long roundTripDelay)
	{
		this.roundTripDelay = roundTripDelay;
	}

	@Override
	public String toString()
	{
		return "localClockOffset:[" + localClockOffset + "],roundTripDelay[" + roundTripDelay + "]";
	}

}
