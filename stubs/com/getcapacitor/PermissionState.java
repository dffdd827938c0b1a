// Stand-in for Capacitor, the host program that loads these plugins: the state of a permission
// alias.
package com.getcapacitor;

/**
 * Capacitor also has PROMPT and PROMPT_WITH_RATIONALE. This stub reports only these two.
 */
public enum PermissionState {
    GRANTED,
    DENIED
}
