/*
 * Holds one extension class's name, source jar and bytes, and remembers whether the bytes changed,
 * so that a class redefinition is handed out once per change. Equality and hashCode depend only on
 * the class name.
 */
package com.gardedor.agent.ext;

import com.gardedor.common.contrib.Murmur3;

import java.lang.instrument.ClassDefinition;

public class ExtensionMetaClass {

    private String jar;

    private final String className;
    private byte[] classData;
    private long classDataHash;
    private boolean toRedefine = false;

    ExtensionMetaClass(String className) {
        this.className = className;
    }
    
    @Override
    public int hashCode() {
        return className.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (null == obj || !(obj instanceof ExtensionMetaClass)) {
            return false;
        }

        if(this == obj) {
            return true;
        }

        ExtensionMetaClass ec = (ExtensionMetaClass)obj;
        return ec.className.equals(className);
    }

    public byte[] getClassData() {
        return classData;
    }

    /**
     * Gives out a definition only while the flag is set and then clears it, so a second call
     * returns null until setClassData stores different bytes.
     */
    public ClassDefinition getClassDefinitionToRedefine(Class<?> extensionClass) {
        if (toRedefine) {
            toRedefine = false; // consume flag
            return new ClassDefinition(extensionClass, classData);
        }
        return null;
    }    

    public void setClassData(byte[] classData) {
        this.classData = classData;
        // The stored hash starts at zero, so the first call flags a redefinition unless the bytes
        // hash to zero. Storing identical bytes again clears any pending flag.
        long h = Murmur3.hash64(classData);
        toRedefine = h != classDataHash;
        classDataHash = h;
    }

    public String getJar() {
        return jar;
    }

    public void setJar(String jar) {
        this.jar = jar;
    }

}
