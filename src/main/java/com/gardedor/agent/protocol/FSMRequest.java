/*
 * Runnable request that exposes its tid, sender id and type.
 */
package com.gardedor.agent.protocol;

public interface FSMRequest extends Runnable
{
	public long getTid();
	public long getSenderId();
	public int getType();
}
