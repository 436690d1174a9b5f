package com.gardedor.agent.control;

/**
 * enqueue reports whether a record was accepted; enqueueSymbol returns nothing to its caller.
 */
public interface Submitter {
	/**
	 * Puts an encoded symbol record into the queue
	 * @param asByteArray
	 */
    public void enqueueSymbol(byte[] asByteArray);
    
    /**
     * Puts a record collected by an agent metric into the queue
     * 
     * @param asByteArray
     * @return whether the record was accepted
     */
    public boolean enqueue(byte[] asByteArray);

    /**
     * @return whether data should be dropped
     */
	public boolean shouldDropData();
}
