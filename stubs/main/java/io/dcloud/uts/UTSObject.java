/*
 * Stand-in for the script-bridge host's base of typed script objects (the host is served by no
 * registry).
 */
package io.dcloud.uts;

public class UTSObject {
}
