/*
 * Immutable carrier for one UI request: the constructor fixes all nine fields and each getter
 * returns its field unchanged, so which of the int, String, JSON and boolean slots carry meaning
 * depends only on the message type the sender chose.
 */
package com.tallanor.springboard.control;

import com.google.gson.JsonObject;

/**
 * EventBus event from the UI to the 5-inch drive (Stand5inchDrive): the message type names the
 * request, the other fields carry its data.
 */
public class MessageFromUI0203Crc
{
    private final int driveIndex;
    private final int driveType;
    private final int msgType;
    private final int intData1;
    private final int intData2;
    private final String stringData1;
    private final String stringData2;
    /**
     * Holds the reference the constructor got, not a copy, so later changes the sender makes to
     * that JsonObject show through getJsonObject.
     */
    private final JsonObject jsonObject;
    private final boolean bValue;

    public MessageFromUI0203Crc(int driveIndex, int driveType, int msgType, int intData1, int intData2,
            String stringData1, String stringData2, JsonObject jsonObject, boolean bValue)
    {
        this.driveIndex = driveIndex;
        this.driveType = driveType;
        this.msgType = msgType;
        this.intData1 = intData1;
        this.intData2 = intData2;
        this.stringData1 = stringData1;
        this.stringData2 = stringData2;
        this.jsonObject = jsonObject;
        this.bValue = bValue;
    }

    public int getDriveIndex()
    {
        return driveIndex;
    }

    public int getDriveType()
    {
        return driveType;
    }

    public int getMsgType()
    {
        return msgType;
    }

    public int getIntData1()
    {
        return intData1;
    }

    public int getIntData2()
    {
        return intData2;
    }

    public String getStringData1()
    {
        return stringData1;
    }

    public String getStringData2()
    {
        return stringData2;
    }

    public JsonObject getJsonObject()
    {
        return jsonObject;
    }

    /**
     * Returns bValue; it is the only getter whose name differs from its field's.
     */
    public boolean getBoolean()
    {
        return bValue;
    }
}
