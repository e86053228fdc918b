/*
 * Mutable event record: its fields are public and its setters only assign them, so a field may be
 * read or written either way. -1 and null mean a field was not set. m_lParam3 alone is a long,
 * m_lParam4 is a String and m_lParam5 any Object.
 */
package com.tallanor.springboard.control;

/**
 * One event sent to the UI listeners (TcnVendIF.VendEventListener).
 */
public class VendEventInfo
{
    public int m_iEventID = -1;
    public int m_lParam1 = -1;
    public int m_lParam2 = -1;
    public long m_lParam3 = -1;
    public String m_lParam4 = null;
    public Object m_lParam5 = null;

    public void SetEventID(int eventID)
    {
        m_iEventID = eventID;
    }

    public void SetlParam1(int lParam1)
    {
        m_lParam1 = lParam1;
    }

    public void SetlParam2(int lParam2)
    {
        m_lParam2 = lParam2;
    }

    public void SetlParam3(long lParam3)
    {
        m_lParam3 = lParam3;
    }

    public void SetlParam4(String lParam4)
    {
        m_lParam4 = lParam4;
    }

    public void SetlParam5(Object lParam5)
    {
        m_lParam5 = lParam5;
    }
}
