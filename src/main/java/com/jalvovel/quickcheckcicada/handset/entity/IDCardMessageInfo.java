/*
 * Mutable record of the values read from an identity card: number, name, gender, birth date,
 * address, ethnicity, issuing authority, validity period and fingerprint data. Values arrive only
 * through setters, nothing is validated, and every field is an object type, so an unset one reads
 * as null. toString renders the whole record for display or logging.
 */
package com.jalvovel.quickcheckcicada.handset.entity;

import java.util.Date;

/**
 * Describe: 身份证读取阅读实体类
 */
public class IDCardMessageInfo {
    private String citizenIdNo;          /**  身份证号  **/
    private String idName;              /**  姓名  **/
    /**
     * A boxed Short, so an unset gender is null, and unboxing it to a primitive short would throw
     * NullPointerException.
     */
    private Short   gender;             /**  性别  **/
    /**
     * getDateOfBirth returns the stored Date object itself, and Date is mutable, so a change made
     * through the returned reference alters this record.
     */
    private Date dateOfBirth;           /**  出身日期  **/
    private String residentialAddress;  /**  住址  **/
    private String ethnicity;           /**  民族  **/
    private String idAuthority;         /**  签发机关  **/
    /**
     * Kept as plain text; nothing here parses it into dates or checks that it is still current.
     */
    private String durationOfValidity;  /**  有效期限  **/
    private String fingerprint;         /**  指纹数据  **/

    public String getCitizenIdNo() {
        return citizenIdNo;
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public String getDurationOfValidity() {
        return durationOfValidity;
    }

    public String getEthnicity() {
        return ethnicity;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public Short getGender() {
        return gender;
    }

    public String getIdAuthority() {
        return idAuthority;
    }

    public String getIdName() {
        return idName;
    }

    public String getResidentialAddress() {
        return residentialAddress;
    }

    public void setCitizenIdNo(String citizenIdNo) {
        this.citizenIdNo = citizenIdNo;
    }

    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setDurationOfValidity(String durationOfValidity) {
        this.durationOfValidity = durationOfValidity;
    }

    public void setEthnicity(String ethnicity) {
        this.ethnicity = ethnicity;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public void setGender(Short gender) {
        this.gender = gender;
    }

    public void setIdAuthority(String idAuthority) {
        this.idAuthority = idAuthority;
    }

    public void setIdName(String idName) {
        this.idName = idName;
    }

    public void setResidentialAddress(String residentialAddress) {
        this.residentialAddress = residentialAddress;
    }

    /**
     * Prints every field, fingerprint included, with string values in single quotes and gender and
     * date in their own toString form. A null field appears as the word null.
     */
    @Override
    public String toString() {
        return "IDCardMessageInfo{" +
                "citizenIdNo='" + citizenIdNo + '\'' +
                ", idName='" + idName + '\'' +
                ", gender=" + gender +
                ", dateOfBirth=" + dateOfBirth +
                ", residentialAddress='" + residentialAddress + '\'' +
                ", ethnicity='" + ethnicity + '\'' +
                ", idAuthority='" + idAuthority + '\'' +
                ", durationOfValidity='" + durationOfValidity + '\'' +
                ", fingerprint='" + fingerprint + '\'' +
                '}';
    }
}
