/*
 * Implementation of the location manager interface; it holds no state and adds no behaviour.
 */
package com.calmetra.wmc.location;

public class LocationManagerImpl implements ILocationManager {

}
