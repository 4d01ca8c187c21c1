/*
 * Supplies one shared rewriter whose only change to a class name is turning each '+' into '$',
 * e.g. "Outer+Inner" becomes "Outer$Inner".
 */
package edu.umd.cs.findbugs.model;

public class IdentityClassNameRewriter implements ClassNameRewriter {

    private static final IdentityClassNameRewriter theInstance = new IdentityClassNameRewriter();

    public static IdentityClassNameRewriter instance() {
	return theInstance;
    }

    public String rewriteClassName(String className) {
	// Skips the replace when no '+' occurs; a null name throws NullPointerException here.
	if (className.indexOf('+') >= 0)
	    className = className.replace('+', '$');
	return className;
    }
}

// vim:ts=4
