package Exceptions;

/**
 * An error while pointing an agent's settings at the local GSKit.
 */
public class LocalGSKitException extends ITMException
{
	public LocalGSKitException(Throwable cause, String messageKey, Object[] args, int rc)
	{
		super(cause, messageKey, args, rc);
	}
}
