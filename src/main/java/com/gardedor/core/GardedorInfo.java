/*
 * Constant version and build strings plus a supported JVM number.
 */
package com.gardedor.core;

public interface GardedorInfo
{
	public static final String VERSION = "3.0.6";
	public static final String BUILD = "3.0.6";
	public static final String buildTime = "";
	
	public static final int supportedJVM = 55;
	
}
