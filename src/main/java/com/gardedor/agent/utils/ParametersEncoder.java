package com.gardedor.agent.utils;

/**
 * Converts a string to bytes; GardedorConfig.getBytes delegates here.
 */
public interface ParametersEncoder {
    byte[] getBytes(String s);
}
