// Stand-in for the AIR runtime's Java API (com.adobe.fre): AIR is a host program that no registry serves.
package com.adobe.fre;

/**
 * Thrown when an FREObject is used outside the thread of the call that made it.
 */
public class FREWrongThreadException extends Exception {
}
