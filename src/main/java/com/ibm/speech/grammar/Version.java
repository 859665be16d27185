package com.ibm.speech.grammar;

class Version
{
	/**
	 * Package-private and not final, so any class in this package can reassign it.
	 */
	static String version = "091123";  // version string
}
