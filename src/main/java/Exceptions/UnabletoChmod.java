package Exceptions;

/**
 * Unable to change a file's permissions.
 */
public class UnabletoChmod extends Exception
{
}
