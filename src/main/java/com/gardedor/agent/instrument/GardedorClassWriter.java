package com.gardedor.agent.instrument;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds common super classes by reading class files through the class loader of the class being
 * written. ASM's own lookup loads classes through the agent's loader, which cannot see
 * application classes, and loading them during a transform is not wanted anyway.
 */
public class GardedorClassWriter extends ClassWriter {
    private static final String OBJECT = "java/lang/Object";

    private final ClassLoader loader;

    public GardedorClassWriter(ClassReader classReader, int flags, ClassLoader loader) {
        super(classReader, flags);
        this.loader = loader;
    }

    @Override
    protected String getCommonSuperClass(String type1, String type2) {
        if (type1.equals(type2)) {
            return type1;
        }
        List<String> supers1 = superClasses(type1);
        List<String> supers2 = superClasses(type2);
        if (supers1 == null || supers2 == null) {
            // An interface is taken as Object, as the verifier does.
            return OBJECT;
        }
        for (String s : supers1) {
            if (supers2.contains(s)) {
                return s;
            }
        }
        return OBJECT;
    }

    /**
     * The class itself and each super class up to Object; null for an interface.
     */
    private List<String> superClasses(String type) {
        List<String> supers = new ArrayList<String>();
        String t = type;
        while (t != null) {
            ClassReader cr = read(t);
            if (supers.isEmpty() && (cr.getAccess() & Opcodes.ACC_INTERFACE) != 0) {
                return null;
            }
            supers.add(t);
            t = cr.getSuperName();
        }
        return supers;
    }

    private ClassReader read(String type) {
        String resource = type + ".class";
        InputStream is = loader != null ? loader.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource);
        if (is == null) {
            throw new TypeNotPresentException(type.replace('/', '.'), null);
        }
        try {
            try {
                return new ClassReader(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new TypeNotPresentException(type.replace('/', '.'), e);
        }
    }
}
