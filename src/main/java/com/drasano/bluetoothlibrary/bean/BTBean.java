/*
 * A punch record holding a card number, a punch time and a device MAC; the three-argument
 * constructor derives the primary key from them.
 */
package com.drasano.bluetoothlibrary.bean;

/**
 * A punch record; greenDAO entity keyed by cardTime + cardNo, the key the service files records under.
 */
public class BTBean {

    /**
     * Primary key column; BTBeanDao stores and looks up rows by it.
     */
    private String key;
    private String cardNo;
    private String cardTime;
    private String mac;

    public BTBean(String cardNo, String cardTime, String mac) {
        // The key is cardTime followed by cardNo, so the same card at the same time gives the same
        // key; a null part is concatenated as the text null.
        this(cardTime + cardNo, cardNo, cardTime, mac);
    }

    public BTBean(String key, String cardNo, String cardTime, String mac) {
        this.key = key;
        this.cardNo = cardNo;
        this.cardTime = cardTime;
        this.mac = mac;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCardNo() {
        return cardNo;
    }

    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    public String getCardTime() {
        return cardTime;
    }

    public void setCardTime(String cardTime) {
        this.cardTime = cardTime;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    @Override
    public String toString() {
        return "BTBean{cardNo=" + cardNo + ", cardTime=" + cardTime + ", mac=" + mac + "}";
    }
}
