package net.solledor.geolib.accelerometer;

import java.io.Serializable;

/**
 * One accelerometer sample, one value per axis.
 */
public class AccelerometerRecord implements Serializable {

    private float x;
    private float y;
    private float z;

    public AccelerometerRecord(float _x, float _y, float _z) {
        x = _x;
        y = _y;
        z = _z;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }
}
