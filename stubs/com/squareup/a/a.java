package com.squareup.a;

/**
 * Stand-in for an outside library whose real name the code hides. The application only
 * keeps its static instance.
 */
public class a {
    public static final a a = new a();
}
