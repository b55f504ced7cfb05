// Engine stand-in: the serving cell's identity.
package com.dortatra.wcl.sdk.platform;

/**
 * Engine stand-in: the serving cell's identity.
 */
public class CellIdInfo {

    public enum CellTech {
        CELLTECH_UNKNOWN,
        CELLTECH_GSM,
        CELLTECH_WCDMA,
        CELLTECH_LTE
    }

    private CellTech mCellTech = CellTech.CELLTECH_UNKNOWN;
    private int mCellId = -1;
    private int mLac = -1;
    private int mTac = -1;
    private int mMcc = -1;
    private int mMnc = -1;

    public CellTech getCellTech() {
        return mCellTech;
    }

    public void setCellTech(CellTech cellTech) {
        mCellTech = cellTech;
    }

    public int getCellId() {
        return mCellId;
    }

    public void setCellId(int cellId) {
        mCellId = cellId;
    }

    public int getLac() {
        return mLac;
    }

    public void setLac(int lac) {
        mLac = lac;
    }

    public int getTac() {
        return mTac;
    }

    public void setTac(int tac) {
        mTac = tac;
    }

    public int getMcc() {
        return mMcc;
    }

    public void setMcc(int mcc) {
        mMcc = mcc;
    }

    public int getMnc() {
        return mMnc;
    }

    public void setMnc(int mnc) {
        mMnc = mnc;
    }
}
