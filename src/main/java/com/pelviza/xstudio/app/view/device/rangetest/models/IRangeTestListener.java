package com.pelviza.xstudio.app.view.device.rangetest.models;

/**
 * This interface is used to gather updates during Range Test execution.
 */
public interface IRangeTestListener {
    /**
     * An error has occurred during the Range Test.
     *
     * @param reason The error reason.
     */
    public void rangeTestError(String reason);

    /**
     * The Range Test finished. Either successfully or due to an error.
     */
    public void rangeTestFinished();

    /**
     * A packet was sent.
     */
    public void packetSent();

    /**
     * A packet was received.
     */
    public void packetReceived();

    /**
     * The RSSI of the local device was read.
     *
     * @param RSSI The read RSSI value.
     */
    public void localRSSIRead(int RSSI);

    /**
     * The RSSI of the remote device was read.
     *
     * @param RSSI The read RSSI value.
     */
    public void remoteRSSIRead(int RSSI);

    /**
     * A transmit error status was received.
     */
    public void transmitError();

    /**
     * A packet was lost.
     */
    public void packetLost();
}
