/*
 * Each field's value is its own name and each method returns something distinct, twice(2) giving 4
 * and triple(2) giving 6, so a test can see which member reflection reached.
 */
package com.melberen.common.utils;

/** Fields and methods of every kind for ReflectExt's tests. */
public class ReflectTarget {
    public String open = "open";
    private String hidden = "hidden";
    public static String openStatic = "openStatic";
    private static String hiddenStatic = "hiddenStatic";

    public String greet(String name) { return "hi " + name; }
    public String greet() { return "hi"; }
    private int twice(int value) { return value * 2; }
    public static int triple(int value) { return value * 3; }
    private static String secret() { return "secret"; }
}
