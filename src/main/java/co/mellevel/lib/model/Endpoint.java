/*
 * Serializable payload naming an endpoint by its name, address and path.
 */
package co.mellevel.lib.model;

import co.mellevel.lib.callback.Payload;

public class Endpoint implements Payload {

    public String name;
    public String address;
    public String path;

}
