/*
 * Holds nothing; its private constructor blocks creating instances of it.
 */
package android;

/**
 * Empty placeholder class.
 */
public final class UnusedStubCOTC
{
	private UnusedStubCOTC(){};
}
