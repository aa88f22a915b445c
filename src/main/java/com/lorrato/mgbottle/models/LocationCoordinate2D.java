/*
 * A mutable pair of latitude and longitude whose public fields can be changed after construction.
 */
package com.lorrato.mgbottle.models;

/**
 * A point in degrees.
 */
public class LocationCoordinate2D {
    public double latitude;
    public double longitude;

    public LocationCoordinate2D(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
