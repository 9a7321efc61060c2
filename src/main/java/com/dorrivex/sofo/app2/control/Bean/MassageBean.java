/*
 * Holds a snapshot of massage chair state as plain fields: ten on/off switches (power, air bags,
 * foot, the four modes leisurely, body building, reading and lunch break, and the three techniques
 * kneading, tapping and shiatsu), two intensity levels, and blood-pressure readings with heart
 * rate and a monitor status. Every getter returns its field unchanged and every setter overwrites
 * it without checks, so the bean has no logic of its own.
 */
package com.dorrivex.sofo.app2.control.Bean;

/**
 * Fields start as false or 0 until set, so a fresh instance reads as powered off, with zero
 * intensity and no blood-pressure values.
 */
public class MassageBean {
    /**
     * 电源
     */
    private boolean power;
    /**
     * 气囊
     */
    private boolean air;
    /**
     * 足底
     */
    private boolean foot;
    /**
     * 悠闲
     */
    private boolean leisurely;
    /**
     * 健身
     */
    private boolean bodyBuilding;
    /**
     * 阅读
     */
    private boolean reading;
    /**
     * 午休
     */
    private boolean lunchBreak;

    /**
     * 捶捏
     */
    private boolean kneading;

    /**
     * 敲击
     */
    private boolean tapping;

    /**
     * 指压
     */

    private boolean shiatsu;

    public boolean isPower() {
        return power;
    }

    public void setPower(boolean power) {
        this.power = power;
    }

    public boolean isAir() {
        return air;
    }

    public void setAir(boolean air) {
        this.air = air;
    }

    public boolean isFoot() {
        return foot;
    }

    public void setFoot(boolean foot) {
        this.foot = foot;
    }

    public boolean isLeisurely() {
        return leisurely;
    }

    public void setLeisurely(boolean leisurely) {
        this.leisurely = leisurely;
    }

    public boolean isBodyBuilding() {
        return bodyBuilding;
    }

    public void setBodyBuilding(boolean bodyBuilding) {
        this.bodyBuilding = bodyBuilding;
    }

    public boolean isReading() {
        return reading;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public boolean isLunchBreak() {
        return lunchBreak;
    }

    public void setLunchBreak(boolean lunchBreak) {
        this.lunchBreak = lunchBreak;
    }

    public boolean isKneading() {
        return kneading;
    }

    public void setKneading(boolean kneading) {
        this.kneading = kneading;
    }

    public boolean isTapping() {
        return tapping;
    }

    public void setTapping(boolean tapping) {
        this.tapping = tapping;
    }

    public boolean isShiatsu() {
        return shiatsu;
    }

    public void setShiatsu(boolean shiatsu) {
        this.shiatsu = shiatsu;
    }

    /**
     * 气囊强度
     */
    private int airIntensity;

    /**
     * 按摩强度
     */
    private int intensity;

    /**
     * Air-bag intensity is kept apart from the massage intensity below, and neither setter clamps
     * its value, so any int is stored as given.
     */
    public int getAirIntensity() {
        return airIntensity;
    }

    public void setAirIntensity(int airIntensity) {
        this.airIntensity = airIntensity;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    /**
     * 血压低压
     */
    private int bpLow;


    /**
     * 血压高压
     */
    private int bpHigh;

    /**
     * 心率
     */
    private int heartRate;

    /**
     * 血压监测状态
     */
    private int bpMontiorStatus;

    /**
     * Low and high pressure are stored independently: nothing checks that bpLow stays below
     * bpHigh, and 0 looks the same as no reading.
     */
    public int getBpLow() {
        return bpLow;
    }

    public void setBpLow(int bpLow) {
        this.bpLow = bpLow;
    }

    public int getBpHigh() {
        return bpHigh;
    }

    public void setBpHigh(int bpHigh) {
        this.bpHigh = bpHigh;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public void setHeartRate(int heartRate) {
        this.heartRate = heartRate;
    }

    /**
     * The accessor is spelled Monitor while the backing field is bpMontiorStatus, and the status
     * is an int passed through unchanged.
     */
    public int getBpMonitorStatus() {
        return bpMontiorStatus;
    }

    public void setBpMonitorStatus(int bpMontiorStatus) {
        this.bpMontiorStatus = bpMontiorStatus;
    }

}
