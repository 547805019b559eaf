package Exceptions;

/**
 * Unable to start the seeding tool, or it failed.
 */
public class UnabletoStartSeeding extends Exception
{
}
