/*
 * Marker type that adds no methods and requires any payload to be Serializable.
 */
package co.mellevel.lib.callback;

import java.io.Serializable;

public interface Payload extends Serializable {
}
