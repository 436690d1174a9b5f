package com.gardedor.it;

import com.sun.tools.attach.VirtualMachine;

/**
 * Loads a Java agent into a running JVM: args are the pid, the agent jar (its path is made absolute,
 * since the JVM resolves it from its own directory) and the agent arguments.
 */
public class Attach {
    public static void main(String[] args) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(args[0]);
        try {
            vm.loadAgent(new java.io.File(args[1]).getAbsolutePath(), args[2]);
        } finally {
            vm.detach();
        }
    }
}
