/*
 * Builds a tree of package names, at most three segments deep, from an array of classes, and can
 * flatten it back into dotted strings. createPackagesRegistry filters the classes, getPackages
 * extracts leading segments into a reused array, build merges that array into the caller's root
 * set, and dump writes each leaf path. Nodes are equal by name alone, so a HashSet of children
 * keeps one node per segment.
 */
package com.gardedor.agent.utils;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PackageLevel {

    /**
     * Prefixes end in a dot and are matched with startsWith, so "sun." matches sun.misc classes
     * but not a package named sunny.
     */
    private static final Set<String> ignoredPackages = new HashSet<String>();

    static {
        ignoredPackages.add("com.gardedor.");
        ignoredPackages.add("java.");
        ignoredPackages.add("jdk.");
        ignoredPackages.add("sun.");
        ignoredPackages.add("javax.");
        ignoredPackages.add("javafx.");
        ignoredPackages.add("com.sun.");
        ignoredPackages.add("javassist.");
    }

    private final String name;
    private final Set<PackageLevel> children = new HashSet<PackageLevel>();

    public PackageLevel(String n){
        name = n;
    }

    public Set<PackageLevel> getChildren() {
        return children;
    }

    public String getName() {
        return name;
    }

    /**
     * Only leaves are written: com→acme→{web, svc} yields "com.acme.web;com.acme.svc;" in set
     * iteration order. prefix is null at the root.
     */
    public void dump(String prefix, StringBuilder sb) {
        String packet = prefix == null ? name : String.format("%s.%s", prefix, name);
        if (children.isEmpty()) {
            sb.append(packet);
            sb.append(";");
            return;
        }

        for (PackageLevel pl : children) {
            pl.dump(packet, sb);
        }
    }

    /**
     * Stops at the array end or the first null segment, and reuses an existing child with the same
     * name. So "com.acme" after "com.acme.web" adds nothing new.
     */
    private static void build(Set<PackageLevel> pkgs, String[] packages, int level){
        if (level == packages.length) {
            return;
        }

        String p = packages[level];
        if (p == null){
            return;
        }
        for (PackageLevel pl : pkgs){
            if (pl.getName().equals(p)){
                build(pl.getChildren(), packages, level + 1);
                return;
            }
        }

        PackageLevel pl = new PackageLevel(p);
        pkgs.add(pl);
        build(pl.getChildren(), packages, level + 1);
    }

    public static void createPackagesRegistry(Class<?>[] allClasses, Set<PackageLevel> rootPackages){
        // captures up to the first three package segments of a class name
        Pattern p = Pattern.compile("^([\\w$_]+)\\.?([\\w$_]+)?\\.?([\\w$_]+)?(\\.[\\w$_]+)+$");
        Matcher m = p.matcher("");
        String[] packages = new String[3];
        for (Class<?> c : allClasses){
            try {
                if (c.isInterface() || c.isAnnotation() || c.isSynthetic() || c.isArray() || c.isPrimitive() || c.isEnum()) {
                    continue;
                }
                if (c.getName() == null){
                    continue;
                }
                if (ClassLoader.class.isAssignableFrom(c)) {
                    continue;
                }
                boolean drop = false;
                for (String pkg : ignoredPackages){
                    if (c.getName().startsWith(pkg)){
                        drop = true;
                        break;
                    }
                }
                if (drop){
                    continue;
                }
                // The array is reused across classes, so a shorter name would otherwise keep
                // deeper segments from the previous class.
                packages[2] = null;
                packages[1] = null;
                packages[0] = null;
                if (getPackages(m, c, packages)) {
                    build(rootPackages, packages, 0);
                }
            } catch (Throwable tx){
                FS2Logger.error("Getting class info failure.");
                FS2Logger.error(tx);
            }
        }
    }

    /**
     * Example: "com.acme.web.api.Ctl" fills com, acme, web, and "a.B" fills only "a". A class
     * without a package does not match, and the method returns false.
     */
    private static boolean getPackages(Matcher m, Class<?> clazz, String[] packages){
        m.reset(clazz.getName());
        if (m.find()){
            for (int i = 0; i < packages.length; ++i){
                final String pkg = m.group(i + 1);
                if (null == pkg){
                    break;
                }
                packages[i] = pkg;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageLevel that = (PackageLevel) o;

        return name.equals(that.name);

    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
