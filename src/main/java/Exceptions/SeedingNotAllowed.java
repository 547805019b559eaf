package Exceptions;

/**
 * Seeding is not allowed for this product.
 */
public class SeedingNotAllowed extends Exception
{
}
