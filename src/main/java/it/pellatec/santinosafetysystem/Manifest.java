/*
 * Exposes one app-scoped permission name as a compile-time string constant.
 */
package it.pellatec.santinosafetysystem;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "it.pellatec.santinosafetysystem.permission.C2D_MESSAGE";
    }
}
