/*
 * Holds one tender's amount, type, card number, authorisation code and automatic flag, plus a
 * processed flag that each constructor and reset clears.
 */
package com.evvenor.jpos;

public class TenderItem
{
    long   m_lAmount;
    byte   m_btType;
    String m_strCardNum;
    String m_strAuthCode;
    boolean m_bAuto;
    boolean m_bProcessed;

    public TenderItem( long lAmount, byte btType, String strCardNum, String strAuthCode,
                boolean bAuto )
    {
        m_lAmount       = lAmount;
        m_btType        = btType;
        m_strCardNum    = strCardNum;
        m_strAuthCode   = strAuthCode;
        m_bAuto         = bAuto;
        m_bProcessed    = false;
    }

    /**
     * Card number and authorisation code start as empty strings rather than null.
     */
    public TenderItem()
    {
        m_lAmount       = 0;
        m_btType        = 0;
        m_strCardNum    = "";
        m_strAuthCode   = "";
        m_bAuto         = false;
        m_bProcessed    = false;
    }

    /**
     * Reuses an item in place; m_bProcessed goes back to false, so a reset item counts as
     * unprocessed again.
     */
    public void SetTenderItem( long lAmount, byte btType, String strCardNum, String strAuthCode, boolean bAuto )
    {
        m_lAmount = lAmount;
        m_btType = btType;
        m_strCardNum = strCardNum;
        m_strAuthCode = strAuthCode;
        m_bAuto = bAuto;
        m_bProcessed = false;
    }
};
