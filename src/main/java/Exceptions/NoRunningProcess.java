package Exceptions;

/**
 * The monitoring server has no running process.
 */
public class NoRunningProcess extends Exception
{
}
