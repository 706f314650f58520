/*
 * Declares an empty class whose only member is a no-argument constructor.
 */
package com.dortatra.ar.longduduar.ar;

public class ArManager {

    public ArManager() {
    }
}
