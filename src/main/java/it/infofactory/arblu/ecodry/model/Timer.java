/*
 * Plain record of one device timer: slot position, a byte bitmask of days, start and end hour and
 * minute, and an active flag. copy builds an independent instance field by field, and toString
 * prints every field for logs.
 */
package it.infofactory.arblu.ecodry.model;

/**
 * Dati di un timer del dispositivo ECODRY
 */
public class Timer {
    private int mPosition=0;
    /**
     * EcodryDeviceInfo treats 0 here as an unused slot, and its getDays maps single-bit values
     * such as 0x1 or 0x80 to day indexes.
     */
    private byte mDays=0x0;  // bitmask giorni
    private int mFromHour=0;
    private int mToHour=0;
    private int mFromMinute=0;
    private int mToMinute=0;
    private boolean active=false;

    /**
     * Effettua una copia in-memory di questa istanza
     */
    public Timer copy() {
        // All fields are primitives, so the copy shares nothing with this instance, and editing
        // one leaves the other unchanged.
        Timer clone=new Timer();
        clone.setPosition(getPosition());
        clone.setDays(getDays());
        clone.setActive(isActive());
        clone.setFromHour(getFromHour());
        clone.setFromMinute(getFromMinute());
        clone.setToHour(getToHour());
        clone.setToMinute(getToMinute());

        return clone;
    }

    public byte getDays() {
        return mDays;
    }

    public int getFromHour() {
        return mFromHour;
    }

    public int getFromMinute() {
        return mFromMinute;
    }

    public int getPosition() {
        return mPosition;
    }

    public int getToHour() {
        return mToHour;
    }

    public int getToMinute() {
        return mToMinute;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDays(byte days) {
        mDays = days;
    }

    public void setFromHour(int fromHour) {
        this.mFromHour = fromHour;
    }

    public void setFromMinute(int fromMinute) {
        this.mFromMinute = fromMinute;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setToHour(int toHour) {
        this.mToHour = toHour;
    }

    public void setToMinute(int toMinute) {
        mToMinute = toMinute;
    }

    @Override
    public String toString() {
        StringBuffer sb=new StringBuffer();
        sb.append("pos="+getPosition());
        sb.append(" active="+isActive());
        // Prints the byte as signed, so a mask of 0x80 appears as -128.
        sb.append(" days="+getDays());
        // Minutes are not zero-padded, so 8:05 prints as 8:5.
        sb.append(" from="+getFromHour()+":"+getFromMinute());
        sb.append(" to="+getToHour()+":"+getToMinute());

        return sb.toString();
    }
}
