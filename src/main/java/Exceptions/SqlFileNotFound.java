package Exceptions;

/**
 * The SQL file to seed was not found.
 */
public class SqlFileNotFound extends Exception
{
}
