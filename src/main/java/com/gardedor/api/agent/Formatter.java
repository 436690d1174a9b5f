/*
 * Separator characters used when joining parameters and symbols into strings.
 */
package com.gardedor.api.agent;

public interface Formatter {
    char PARAMETER_SEPARATOR_CHAR = (char)30;
    String PARAMETER_SEPARATOR_STRING = "\\u001E";

    char SYMBOL_SEPARATOR_CHAR = (char)31;
}
