package com.pelviza.xstudio.app.models.console;

/**
 * Class to store Console's send interval configuration.
 */
public class SendIntervalConfiguration {

    // Constants.
    public static final int DEFAULT_SEND_INTERVAL = 500;
    /**
     * With these defaults the list is sent once, with 500 ms between packets.
     */
    public static final int DEFAULT_REPEAT_TIMES = 1;
    public static final boolean DEFAULT_REPEAT_ENDLESSLY = false;

    // Variables.
    private final int sendInterval;
    private final int repeatTimes;
    /**
     * When true, PeriodicDataWriter ignores repeatTimes.
     */
    private final boolean repeatEndlessly;

    /**
     * Constructs a new {@code SendIntervalConfiguration} object with the given parameters.
     *
     * @param sendInterval The send interval in milliseconds.
     * @param repeatTimes The times the packet content has to be sent.
     * @param repeatEndlessly Whether to send packet infinite times.
     */
    public SendIntervalConfiguration(int sendInterval, int repeatTimes, boolean repeatEndlessly) {
        // Values are not validated. A negative interval makes Thread.sleep throw
        // IllegalArgumentException in the writer.
        this.sendInterval = sendInterval;
        this.repeatTimes = repeatTimes;
        this.repeatEndlessly = repeatEndlessly;
    }

    /**
     * Returns if the send procedure must be repeated endlessly.
     *
     * @return {@code true} to repeat endlessly, {@code false} otherwise.
     */
    public boolean isRepeatEndlessly() {
        return repeatEndlessly;
    }

    /**
     * Returns the send interval.
     *
     * @return The send interval in milliseconds.
     */
    public int getSendInterval() {
        return sendInterval;
    }

    /**
     * Returns the number of times to repeat the send procedure.
     *
     * @return The number of times to repeat send procedure.
     */
    public int getRepeatTimes() {
        return repeatTimes;
    }

    /**
     * Returns the default send interval configuration.
     *
     * @return The default send interval configuration.
     */
    public static SendIntervalConfiguration getDefault() {
        // Returns a new instance on every call.
        return new SendIntervalConfiguration(DEFAULT_SEND_INTERVAL, DEFAULT_REPEAT_TIMES, DEFAULT_REPEAT_ENDLESSLY);
    }

}
