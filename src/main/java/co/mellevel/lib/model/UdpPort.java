/*
 * Port subtype for UDP that adds nothing, so recordResult stays the base no-op.
 */
package co.mellevel.lib.model;

public class UdpPort extends Port {

}
