package com.lorbeza.bsg;

/**
 * The class that provides the classes generated from `AndroidManifest.xml`.
 * 
 */
public final class Manifest {
    /**
     * The `Manifest.permission` structure that provides the generated permissions.
     * 
     */
    public static final class permission {
        /**
         * The generated permission `com.lorbeza.bsg.permission.C2D_MESSAGE` name.
         * 
         */
        public static final String C2D_MESSAGE = "com.lorbeza.bsg.permission.C2D_MESSAGE";
        /**
         * The generated permission `com.lorbeza.bsg.permission.RECEIVE_ADM_MESSAGE` name.
         * 
         */
        public static final String RECEIVE_ADM_MESSAGE = "com.lorbeza.bsg.permission.RECEIVE_ADM_MESSAGE";
        /**
         * The generated permission `com.lorbeza.bsg.permission.UA_DATA` name.
         * 
         */
        public static final String UA_DATA = "com.lorbeza.bsg.permission.UA_DATA";
    }
}
