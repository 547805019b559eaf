package Exceptions;

import com.ibm.icu.text.MessageFormat;
import com.ibm.tivoli.monitoring.install.nls.in.Messages;

/**
 * An installer error whose message is the text of a message key, formatted with its arguments.
 */
public class ITMException extends Exception
{
	public ITMException(Throwable cause, String messageKey, Object[] args, int rc)
	{
		super(MessageFormat.format(Messages.getString(messageKey), args), cause);
	}
}
