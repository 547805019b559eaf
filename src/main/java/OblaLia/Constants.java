package OblaLia;

/**
 * The installer's shared constants; CandleSeed implements it and reads none of them.
 */
public interface Constants
{
}
