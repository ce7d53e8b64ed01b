/*
 * Holds no state; an instance carries nothing beyond its type.
 */
package com.lanvivel.trackmydevice.model;

public class BluetoothDisconnectionEvent {

}
