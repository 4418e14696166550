// Stand-in for the AIR runtime's Java API (com.adobe.fre): AIR is a host program that no registry serves.
package com.adobe.fre;

/**
 * A native function that the host calls by the name it has in FREContext.getFunctions().
 */
public interface FREFunction {
	FREObject call(FREContext context, FREObject[] args);
}
