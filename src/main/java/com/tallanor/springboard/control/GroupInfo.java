/*
 * Plain mutable record of one board group: each setter stores its value as given, with no range
 * check, and every field starts at -1, so a getter that still returns -1 means its setter was
 * never called for this group.
 */
package com.tallanor.springboard.control;

/**
 * One board group: serial port group (1-4), board group number (0-9), board type and the
 * highest slot number of the group.
 */
public class GroupInfo
{
    /**
     * Read and written through getID and setID; nothing here ties it to the serial port group or
     * board group numbers.
     */
    private int id = -1;
    private int serGrpNo = -1;
    private int boardGrpNo = -1;
    private int boardType = -1;
    private int maxSlotNo = -1;

    public int getID()
    {
        return id;
    }

    public void setID(int id)
    {
        this.id = id;
    }

    public int getSerGrpNo()
    {
        return serGrpNo;
    }

    public void setSerGrpNo(int serGrpNo)
    {
        this.serGrpNo = serGrpNo;
    }

    public int getBoardGrpNo()
    {
        return boardGrpNo;
    }

    public void setBoardGrpNo(int boardGrpNo)
    {
        this.boardGrpNo = boardGrpNo;
    }

    public int getBoardType()
    {
        return boardType;
    }

    public void setBoardType(int boardType)
    {
        this.boardType = boardType;
    }

    public int getMaxSlotNo()
    {
        return maxSlotNo;
    }

    public void setMaxSlotNo(int maxSlotNo)
    {
        this.maxSlotNo = maxSlotNo;
    }
}
