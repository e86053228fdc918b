package com.tallanor.springboard.engine;

/**
 * Start and end time of a cooling or heating request (obj of dispatch 217/219).
 */
public class CoolSpringSchedule
{
    /**
     * -1 means not set yet; the setters store any value as given, unchecked.
     */
    private int startTime = -1;
    private int endTime = -1;

    public void setStartTime(int startTime)
    {
        this.startTime = startTime;
    }

    public void setEndTime(int endTime)
    {
        this.endTime = endTime;
    }
}
