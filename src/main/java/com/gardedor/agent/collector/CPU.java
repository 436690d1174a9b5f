package com.gardedor.agent.collector;

public interface CPU {

	/**
	 * Returned when no implementation exists; otherwise 4250 means 42.50% load.
	 */
	public final static int UNSUPPORTED = -1;
	
	/**
	 * Returns CPU load % x 100
	 * 
	 * @return -1 if no implementation is available.
	 */
	public long getCPUPercentageUsage();

	/**
	 * Returns the CPU collector specific ID.
	 * 
	 * @return CPU collector specific ID.
	 */
	public int getId();
}
