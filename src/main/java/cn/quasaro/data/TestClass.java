/*
 * Plain holder for a parsed response: three string header fields plus a list of DSBean rows, each
 * row being a flat set of string readings with getters and setters only.
 */
package cn.quasaro.data;

import java.util.List;

public class TestClass {

    private String returnCode;
    private String returnMessage;
    /**
     * Kept as a String, so callers must parse it themselves; nothing here checks that it matches
     * the size of DS.
     */
    private String rowCount;
    /**
     * Null until setDS is called; the setter stores the given list reference as is, so later
     * changes to that list show through getDS.
     */
    private List<DSBean> DS;

    public String getReturnCode() {
        return returnCode;
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    public String getReturnMessage() {
        return returnMessage;
    }

    public void setReturnMessage(String returnMessage) {
        this.returnMessage = returnMessage;
    }

    public String getRowCount() {
        return rowCount;
    }

    public void setRowCount(String rowCount) {
        this.rowCount = rowCount;
    }

    public List<DSBean> getDS() {
        return DS;
    }

    public void setDS(List<DSBean> DS) {
        this.DS = DS;
    }

    /**
     * One row of DS; every value, including numeric-looking ones, is held as a String and no
     * conversion or validation happens here.
     */
    public static class DSBean {

        /**
         * Field names keep their exact mixed-case form, since the getter and setter names are
         * derived from them and must stay in step.
         */
        private String Station_Id_C;
        private String Station_Id_d;
        private String TEM;
        private String PRE_1h;
        private String Q_TEM;
        private String Q_PRE_1h;

        public String getStation_Id_C() {
            return Station_Id_C;
        }

        public void setStation_Id_C(String Station_Id_C) {
            this.Station_Id_C = Station_Id_C;
        }

        public String getStation_Id_d() {
            return Station_Id_d;
        }

        public void setStation_Id_d(String Station_Id_d) {
            this.Station_Id_d = Station_Id_d;
        }

        public String getTEM() {
            return TEM;
        }

        public void setTEM(String TEM) {
            this.TEM = TEM;
        }

        public String getPRE_1h() {
            return PRE_1h;
        }

        public void setPRE_1h(String PRE_1h) {
            this.PRE_1h = PRE_1h;
        }

        public String getQ_TEM() {
            return Q_TEM;
        }

        public void setQ_TEM(String Q_TEM) {
            this.Q_TEM = Q_TEM;
        }

        public String getQ_PRE_1h() {
            return Q_PRE_1h;
        }

        public void setQ_PRE_1h(String Q_PRE_1h) {
            this.Q_PRE_1h = Q_PRE_1h;
        }
    }
}
