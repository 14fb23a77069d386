package com.telradex.common;

import com.telradex.common.core.abm_core;
import com.telradex.common.core.abx_core;

/**
 * The shared solver state: corem is the one ballistics core the app loads and runs (through
 * SolverService and the calibration screens), corex answers bullet library look-ups by id.
 */
public class ABCore {
    public static abm_core corem = new abm_core();
    public static abx_core corex = new abx_core();
}
