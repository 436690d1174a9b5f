/*
 * Fallback CPU source that reports id -1 and zero usage. Its factory returns the Linux reader when
 * the os.name property contains "linux" in any letter case and the reader's files open, and this
 * fallback otherwise.
 */
package com.gardedor.agent.collector.cpu;

import com.gardedor.agent.collector.CPU;
import com.gardedor.agent.utils.FS2Logger;

import java.io.FileNotFoundException;

public class CPUDefault implements CPU {

    public CPUDefault () {

    }

    @Override
    public int getId () {
        return -1;
    }

    @Override
    public long getCPUPercentageUsage () {
        return 0l;
    }

    public static CPU getCPUProvider () {

        final String os = System.getProperty ( "os.name" );

        if ( os == null )
            return new CPUDefault ();

        final String osnorm = os.toLowerCase ();

        if ( osnorm.contains ( "linux" ) ) {
            try {
                // If either /proc file cannot be opened, the constructor throws, the error is
                // logged and the fallback below is returned.
                return new CPULinux ();
            } catch ( final FileNotFoundException e ) {
                FS2Logger.error ( e );
                FS2Logger.warn ( "CPU percentage not supported!" );
            }
        }

        return new CPUDefault ();
    }
}
