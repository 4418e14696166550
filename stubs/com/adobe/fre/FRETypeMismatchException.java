// Stand-in for the AIR runtime's Java API (com.adobe.fre): AIR is a host program that no registry serves.
package com.adobe.fre;

/**
 * Thrown when an FREObject is read as a type other than the one it holds.
 */
public class FRETypeMismatchException extends Exception {
}
