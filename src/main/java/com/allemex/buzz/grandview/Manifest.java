/*
 * Holds the names of two custom permissions as string constants that code can reference.
 */
package com.allemex.buzz.grandview;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.allemex.buzz.permission.C2D_MESSAGE";
        public static final String UA_DATA="com.allemex.buzz.permission.UA_DATA";
    }
}
