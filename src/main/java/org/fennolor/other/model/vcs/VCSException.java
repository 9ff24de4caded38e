/*
 * Checked exception built from either a message or a wrapped cause.
 */
package org.fennolor.other.model.vcs;

public class VCSException extends Exception
{

	public VCSException(String message)
	{
		super(message);
	}

	public VCSException(Throwable t)
	{
		super(t);
	}

}
