/*
 * Thread that reads a stream to its end and keeps the text; start it, join it, then call
 * getOutput, which is null before run completes or if reading fails.
 */
package org.fennolor.other.model.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.fennolor.other.core.memory.OTHERStringBuilder;
import org.fennolor.other.core.system.OTHERWebSystemInstance;

public class StreamGobbler extends Thread
{
	private InputStream	is;
	private String output;

	public StreamGobbler(InputStream is)
	{
		this.is = is;
	}

	@Override
	public void run()
	{
		try
		{
			OTHERStringBuilder osb = new OTHERStringBuilder();
			// No charset is given, so bytes are decoded with the platform default.
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
			String line = null;
			while ((line = br.readLine()) != null)
			{
				osb.append(line);
				// readLine strips each terminator, so every line, the last included, ends in \n.
				osb.append("\n");
			}
			isr.close();
			output = osb.toString();
		}
		catch (IOException ioe)
		{
			OTHERWebSystemInstance.log(ioe);
		}
	}
	
	public String getOutput()
	{
		return output;
	}
}
