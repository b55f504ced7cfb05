/*
 * Interface for the location manager singleton; it declares no methods.
 */
package com.calmetra.wmc.location;

public interface ILocationManager
{

}
