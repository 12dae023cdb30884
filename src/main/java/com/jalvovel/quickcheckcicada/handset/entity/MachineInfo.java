/*
 * Models one reply about a machine: a success flag, a numeric code, untyped result and error
 * payloads, and a nested DataBean holding that machine's settings. The class declares no
 * constructor, so the implicit no-argument one creates an empty instance that is then filled
 * through setters, each of which only stores its argument. Nothing ties the fields together. A
 * caller has to test success or code itself before reading data, and data stays null until setData
 * is called.
 */
package com.jalvovel.quickcheckcicada.handset.entity;

public class MachineInfo {

    /**
     * Starts false, so an instance whose setter was never called reads as unsuccessful.
     */
    private boolean success;
    /**
     * A primitive int that defaults to 0, so an absent code cannot be told apart from a code that
     * really is 0.
     */
    private int code;
    /**
     * Typed as Object, so any value or null may be stored; a reader must check the runtime type
     * before casting.
     */
    private Object result;
    /**
     * Follows the same untyped rule as result, and nothing here requires it to be filled when
     * success is false.
     */
    private Object error;
    /**
     * getData returns this same reference, not a copy, so changes a caller makes to the returned
     * DataBean are seen by everyone holding this MachineInfo.
     */
    private DataBean data;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Static nested, so it can be built without an outer MachineInfo. Its fields come in two
     * kinds: String and int fields with fixed types, and Object fields whose content type this
     * class never fixes.
     */
    public static class DataBean {

        /**
         * String fields default to null when unset.
         */
        private String machineSn;
        private String machineType;
        /**
         * Every int field in this class, this one included, reads 0 when never set, so a reader
         * cannot tell a missing flag from an explicit 0.
         */
        private int reportEnable;
        private String qrContent;
        private String qrTitle;
        /**
         * Object fields such as this one keep whatever was passed to their setter, null included;
         * use instanceof before treating the value as a String, a number or any other type.
         */
        private Object qrLogo;
        private Object clickTips;
        private Object materialId;
        private Object usageBegin;
        private Object usageEnd;
        private Object notes;
        private String departmentId;
        private String departmentName;
        private int projectId;
        private String projectName;
        private int examType;
        /**
         * A String, unlike the int-typed examType above, so comparing it needs equals rather than
         * ==.
         */
        private String chargeType;
        private int handsPermission;
        private int isSalesmanInfo;
        private int isPrintReport;
        private int zeroAuto;
        private int machineStatus;
        private Object testTime;
        private Object tryTime;
        private Object timeUnity;
        private int inhourN;
        private Object leftTime;
        private Object useTime;
        private Object logisticsSn;
        private Object period;
        private Object historyRecord;
        /**
         * isAppEnable is an int that defaults to 0, while isEnable below is an Object that stays
         * null when unset. They are separate fields, and neither setter changes the other.
         */
        private int isAppEnable;
        private Object isEnable;
        private Object createUserId;
        private Object createTime;
        private Object modifyUserId;
        private Object modifyUser;
        private Object modifyTime;
        private Object pageConfig;
        private Object affiliationName;
        /**
         * Stored as a String, so any numeric comparison needs the caller to parse it first.
         */
        private String classId;
        private Object dingdingNo;

        /**
         * Each getter and setter in DataBean is a direct field read or write, with no validation,
         * copying or default substitution.
         */
        public String getMachineSn() {
            return machineSn;
        }

        public void setMachineSn(String machineSn) {
            this.machineSn = machineSn;
        }

        public String getMachineType() {
            return machineType;
        }

        /**
         * Keeps the type as free text; nothing here maps it onto AppConfig.MachineType or rejects
         * values outside that enum.
         */
        public void setMachineType(String machineType) {
            this.machineType = machineType;
        }

        public int getReportEnable() {
            return reportEnable;
        }

        /**
         * Accepts any int, negative values included; no range is checked.
         */
        public void setReportEnable(int reportEnable) {
            this.reportEnable = reportEnable;
        }

        public String getQrContent() {
            return qrContent;
        }

        public void setQrContent(String qrContent) {
            this.qrContent = qrContent;
        }

        public String getQrTitle() {
            return qrTitle;
        }

        public void setQrTitle(String qrTitle) {
            this.qrTitle = qrTitle;
        }

        /**
         * Returns the stored Object as it is, or null when nothing was set.
         */
        public Object getQrLogo() {
            return qrLogo;
        }

        public void setQrLogo(Object qrLogo) {
            this.qrLogo = qrLogo;
        }

        public Object getClickTips() {
            return clickTips;
        }

        public void setClickTips(Object clickTips) {
            this.clickTips = clickTips;
        }

        public Object getMaterialId() {
            return materialId;
        }

        public void setMaterialId(Object materialId) {
            this.materialId = materialId;
        }

        public Object getUsageBegin() {
            return usageBegin;
        }

        public void setUsageBegin(Object usageBegin) {
            this.usageBegin = usageBegin;
        }

        public Object getUsageEnd() {
            return usageEnd;
        }

        public void setUsageEnd(Object usageEnd) {
            this.usageEnd = usageEnd;
        }

        public Object getNotes() {
            return notes;
        }

        public void setNotes(Object notes) {
            this.notes = notes;
        }

        public String getDepartmentId() {
            return departmentId;
        }

        public void setDepartmentId(String departmentId) {
            this.departmentId = departmentId;
        }

        public String getDepartmentName() {
            return departmentName;
        }

        public void setDepartmentName(String departmentName) {
            this.departmentName = departmentName;
        }

        /**
         * Returns 0 when setProjectId was never called.
         */
        public int getProjectId() {
            return projectId;
        }

        public void setProjectId(int projectId) {
            this.projectId = projectId;
        }

        public String getProjectName() {
            return projectName;
        }

        public void setProjectName(String projectName) {
            this.projectName = projectName;
        }

        public int getExamType() {
            return examType;
        }

        public void setExamType(int examType) {
            this.examType = examType;
        }

        public String getChargeType() {
            return chargeType;
        }

        /**
         * Stores the string unchanged and accepts both null and empty.
         */
        public void setChargeType(String chargeType) {
            this.chargeType = chargeType;
        }

        public int getHandsPermission() {
            return handsPermission;
        }

        public void setHandsPermission(int handsPermission) {
            this.handsPermission = handsPermission;
        }

        public int getIsSalesmanInfo() {
            return isSalesmanInfo;
        }

        public void setIsSalesmanInfo(int isSalesmanInfo) {
            this.isSalesmanInfo = isSalesmanInfo;
        }

        public int getIsPrintReport() {
            return isPrintReport;
        }

        public void setIsPrintReport(int isPrintReport) {
            this.isPrintReport = isPrintReport;
        }

        public int getZeroAuto() {
            return zeroAuto;
        }

        public void setZeroAuto(int zeroAuto) {
            this.zeroAuto = zeroAuto;
        }

        /**
         * Returns the raw status number; this class does not define which values are meaningful.
         */
        public int getMachineStatus() {
            return machineStatus;
        }

        public void setMachineStatus(int machineStatus) {
            this.machineStatus = machineStatus;
        }

        public Object getTestTime() {
            return testTime;
        }

        public void setTestTime(Object testTime) {
            this.testTime = testTime;
        }

        public Object getTryTime() {
            return tryTime;
        }

        public void setTryTime(Object tryTime) {
            this.tryTime = tryTime;
        }

        public Object getTimeUnity() {
            return timeUnity;
        }

        public void setTimeUnity(Object timeUnity) {
            this.timeUnity = timeUnity;
        }

        public int getInhourN() {
            return inhourN;
        }

        public void setInhourN(int inhourN) {
            this.inhourN = inhourN;
        }

        public Object getLeftTime() {
            return leftTime;
        }

        public void setLeftTime(Object leftTime) {
            this.leftTime = leftTime;
        }

        public Object getUseTime() {
            return useTime;
        }

        public void setUseTime(Object useTime) {
            this.useTime = useTime;
        }

        public Object getLogisticsSn() {
            return logisticsSn;
        }

        public void setLogisticsSn(Object logisticsSn) {
            this.logisticsSn = logisticsSn;
        }

        public Object getPeriod() {
            return period;
        }

        public void setPeriod(Object period) {
            this.period = period;
        }

        public Object getHistoryRecord() {
            return historyRecord;
        }

        public void setHistoryRecord(Object historyRecord) {
            this.historyRecord = historyRecord;
        }

        public int getIsAppEnable() {
            return isAppEnable;
        }

        public void setIsAppEnable(int isAppEnable) {
            this.isAppEnable = isAppEnable;
        }

        /**
         * May return null, unlike the int getters, because isEnable is an Object.
         */
        public Object getIsEnable() {
            return isEnable;
        }

        public void setIsEnable(Object isEnable) {
            this.isEnable = isEnable;
        }

        public Object getCreateUserId() {
            return createUserId;
        }

        public void setCreateUserId(Object createUserId) {
            this.createUserId = createUserId;
        }

        public Object getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Object createTime) {
            this.createTime = createTime;
        }

        public Object getModifyUserId() {
            return modifyUserId;
        }

        public void setModifyUserId(Object modifyUserId) {
            this.modifyUserId = modifyUserId;
        }

        public Object getModifyUser() {
            return modifyUser;
        }

        public void setModifyUser(Object modifyUser) {
            this.modifyUser = modifyUser;
        }

        public Object getModifyTime() {
            return modifyTime;
        }

        public void setModifyTime(Object modifyTime) {
            this.modifyTime = modifyTime;
        }

        public Object getPageConfig() {
            return pageConfig;
        }

        public void setPageConfig(Object pageConfig) {
            this.pageConfig = pageConfig;
        }

        public Object getAffiliationName() {
            return affiliationName;
        }

        public void setAffiliationName(Object affiliationName) {
            this.affiliationName = affiliationName;
        }

        public String getClassId() {
            return classId;
        }

        public void setClassId(String classId) {
            this.classId = classId;
        }

        public Object getDingdingNo() {
            return dingdingNo;
        }

        /**
         * Stores the value as given, null included. Like every other setter here it returns void,
         * so calls cannot be chained.
         */
        public void setDingdingNo(Object dingdingNo) {
            this.dingdingNo = dingdingNo;
        }
    }
}
