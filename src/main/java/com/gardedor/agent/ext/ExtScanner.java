/*
 * Reads extension class bytes from the jar files in the "ext" folder under the agent home
 * directory and keeps them in a static map keyed by dotted class name, which loadExtClass and
 * findExtensionClass then serve. initAndLoad must run before any lookup: init builds the folder
 * path and turns each configured package into its internal slash form, then scanForExtensions
 * opens each .jar and keeps only .class entries outside the agent's own package whose path starts
 * with one of those prefixes. When two jars hold the same class, the jar scanned later overwrites
 * the jar name and bytes of the existing entry. The nested Visitor is an ASM class visitor that
 * records public static Object[]-to-String methods in a list it is given.
 */
package com.gardedor.agent.ext;

import com.gardedor.agent.utils.FS2Logger;
import com.gardedor.agent.utils.GardedorConfig;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.Method;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

/**
 * ExtScanner responsible for extension scanning
 */
public class ExtScanner {

    private static final String EXT_DIR = "ext";

    private static final String CLASS_SUFFIX = ".class";

    private static final String PACKAGE_AGENT_EXCLUDE = "com/gardedor/agent";

    public static final Type TYPE_EXT_SCANNER = Type.getType(ExtScanner.class);

    private static final String FORMATTER_METHOD_SIGNATURE = "([Ljava/lang/Object;)Ljava/lang/String;";

    private final static ConcurrentHashMap<String, ExtensionMetaClass> extensions = new ConcurrentHashMap<>();

    private static Set<String> extPackages;
    /**
     * Filled only by init and never cleared, so calling init twice keeps the prefixes from both
     * calls.
     */
    private static final Set<String> extPackagesInternal = new HashSet<>();
    private static String extDirectory;
    
    public static void initAndLoad(Set<String> extPackages, File homeDirectory) {
        FS2Logger.info("Initiating and loading ExtScanner by CL=" + ExtScanner.class.getClassLoader());
        ExtScanner.init(extPackages, homeDirectory);
        ExtScanner.scanForExtensions();
    }

    /**
     * Initializes the extension directory and the extension packages
     *
     * @param extPkgs
     * @param homeDirectory
     */
    private static void init(final Set<String> extPkgs, File homeDirectory) {
        // For example, a home of /opt/agent gives /opt/agent/ext on a system whose separator is
        // "/".
        extDirectory = String.format("%s%s%s", homeDirectory.getPath(),File.separator,EXT_DIR);
        ExtScanner.extPackages = extPkgs;
        for (String p:extPackages) {
            extPackagesInternal.add(GardedorConfig.convertPackageToInternal(p));
        }
    }
    
    
    /**
     * ASM description of loadExtClass below: the name loadExtClass, one String parameter and a
     * ByteBuffer return type.
     */
    public static final Method LOAD_EXT_CLASS = new Method("loadExtClass", Type.getType(ByteBuffer.class), new Type[] {Type.getType(String.class)});

    public static ByteBuffer loadExtClass(final String className) {
        try {
            FS2Logger.fine("Loading extension class data " + className);
            ExtensionMetaClass extClass = extensions.get(className);
            if (null != extClass) {
                // Each call copies the stored bytes into a new heap buffer and rewinds it to
                // position 0, so every caller gets its own position and limit.
                ByteBuffer bb = ByteBuffer.allocate(extClass.getClassData().length);
                bb.put(extClass.getClassData());
                bb.rewind();
                return bb;
            }
            FS2Logger.warn("No such extension class: " + className);
           
        } catch (Throwable t) {
            FS2Logger.error(t);
        }
        // Reached both for an unknown class name and after any error, so callers must handle null.
        return null;
    }

    /**
     * Returns the extension class if it found by className
     *
     * @param className
     * @return
     */
    public static ExtensionMetaClass findExtensionClass(final String className) {
        return extensions.get(className);
    }

    /**
     * This method scans the ext directory and reads all available bundled
     * extensions in the form of jar files.
     *
     */
    private static void scanForExtensions() {
        FS2Logger.fine("ExtScanner: scanning for extension classes in " + extDirectory);
        File dir = new File(extDirectory);

        // listFiles returns null when the path is missing, is not a directory or cannot be read,
        // which ends the scan with no extensions.
        final File[] files = dir.listFiles();
        if (null == files) {
            FS2Logger.warn("ExtScanner: no extension jars found!");
            return;
        }

        for (File f : files) {
            if (f.getName().endsWith(".jar")) {
                InputStream is = null;
                try {
                    FS2Logger.fine("ExtScanner: scanning jar " + f.getName());
                    is = new FileInputStream(f);
                    scanExtensionJar(f.getName(), is);
                    is.close();
                } catch (Exception t) {
                    FS2Logger.error(t);
                } finally {
                    if (null != is) {
                        try {
                            is.close();
                        } catch (IOException e) {}
                    }
                }
            }
        }
        FS2Logger.info(String.format("ExtScanner: found %d classes.", extensions.size()));
        Enumeration<String> keys = extensions.keys();
        while (keys.hasMoreElements()) {
        	String k = keys.nextElement();
        	FS2Logger.info(String.format("ExtScanner: extension class [%s] from [%s]", k, extensions.get(k).getJar()));
        }
    }

    private static void scanExtensionJar(final String jarName, final InputStream stream) throws IOException {
        final JarInputStream jarStream = new JarInputStream(stream);
        // One 1 MiB buffer is shared by every entry of this jar; readExtensionJarEntry copies its
        // contents out before the next entry reuses it.
        final byte[] buffer = new byte[1024 * 1024];
        JarEntry jarEntry;
        while ((jarEntry = jarStream.getNextJarEntry()) != null) {
            try {
                final byte[] extData = readExtensionJarEntry(jarStream, jarEntry, buffer);
                
                if(extData == null) {
                	continue;
                }
                ExtensionMetaClass extClass;
                // Safe only because readExtensionJarEntry returns null for any entry that does not
                // end in ".class"; for example "com/acme/Fmt.class" becomes "com.acme.Fmt".
                String extClassName = jarEntry.getName().substring(0,jarEntry.getName().length() - CLASS_SUFFIX.length() );
                extClassName = extClassName.replace('/', '.');
                // Reusing an existing entry keeps its stored hash, so setClassData can tell
                // whether the bytes from this jar differ from the ones read before.
                if(null == (extClass = extensions.get(extClassName))) {
                	// first time add 
                	extClass = new ExtensionMetaClass(extClassName);
                	extensions.put(extClassName, extClass);
                }
            	extClass.setJar(jarName);
            	extClass.setClassData(extData);
                FS2Logger.fine(String.format("ExtScanner: extension class [%s] read successfully.", extClassName));
            } catch (Exception e) {
                FS2Logger.error(e);
            } finally {
                // Runs after a failed entry as well, so the stream still moves on to the next
                // entry.
                jarStream.closeEntry();
            }
        }
        jarStream.close();
    }


    private static byte[] readExtensionJarEntry(final JarInputStream jarStream, final JarEntry entry, final byte[] buffer) throws Exception {
        // a directory or something else stop processing
        if (entry.isDirectory() || !entry.getName().endsWith(CLASS_SUFFIX)) {
            return null;
        }

        // skip our own agent package
        if (entry.getName().startsWith(PACKAGE_AGENT_EXCLUDE)) {
            return null;
        }

        FS2Logger.finer("ExtScanner: checking entry class " + entry.getName());

        // This is a plain prefix test on the path: a package "com.acme" becomes "com/acme" and
        // also matches "com/acmeutil/X.class".
        if (isInternalClassPrefixContained(entry.getName())) {
            FS2Logger.fine("ExtScanner: reading extension class " + entry.getName());
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int len = 0;
            // Reads until the entry's end, where read returns -1. Reads of zero bytes write
            // nothing and the loop continues.
            while (len != -1) {
                if ((len = jarStream.read(buffer)) > 0) {
                    out.write(buffer, 0, len);
                }
            }
            out.flush();
            out.close();

            return out.toByteArray();

        }
        return null;
    }

    /**
     * Passes every event on to the wrapped visitor. visit records the internal class name so that
     * visitMethod can build fully qualified names.
     */
    private class Visitor extends ClassVisitor implements Opcodes {

        private final List<String> formatters;
        private String className;

        public Visitor(final int api, final ClassVisitor classVisitor, final List<String> formatters) {
            super(api, classVisitor);
            this.formatters = formatters;
        }

        @Override
        public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
            this.className = name;
            cv.visit(version, access, name, signature, superName, interfaces);
        }

        public MethodVisitor visitMethod(final int access, final String name, final String desc, final String signature, final String[] exceptions) {
            MethodVisitor mv = cv.visitMethod(access, name, desc, signature, exceptions);
            // Constructors and static initializers are never formatters.
            if ("<clinit>".equals(name) || "<init>".equals(name)) {
                return mv;
            }

            // A method is dropped when its access flags hold any bit other than ACC_PUBLIC and
            // ACC_STATIC (for example final or synchronized). Methods with only those bits, or
            // with no bits at all, go on to the descriptor check.
            if (0 != (access & (~(ACC_PUBLIC | ACC_STATIC)))) {
                // skip methods with modifiers other than public and static
                return mv;
            }

            // The descriptor means a single Object[] parameter and a String return value.
            if (!FORMATTER_METHOD_SIGNATURE.equals(desc)) {
                return mv;
            }

            // For example, method "fmt" in class "com/acme/Fmt" is recorded as "com.acme.Fmt.fmt".
            formatters.add(className.replaceAll("/", ".") + "." + name);

            return mv;
        }
    }

    /**
     * @param className
     * @return true if exist at least one prefix package in the extension
     * packages set
     */
    private static boolean isInternalClassPrefixContained(final String className) {
        // With no configured packages the set is empty, so this returns false and no jar entry is
        // read.
        for (String pkg : extPackagesInternal) {
            if (className.startsWith(pkg)) {
                return true;
            }
        }
        return false;
    }


	public static Set<String> getExtPackages() {
		return extPackages;
	}
    
    
}
