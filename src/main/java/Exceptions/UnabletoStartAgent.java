package Exceptions;

/**
 * Unable to start the agent.
 */
public class UnabletoStartAgent extends Exception
{
}
