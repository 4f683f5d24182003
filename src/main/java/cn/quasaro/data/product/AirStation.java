/*
 * Maps a station code to its station, province and city names; these are the dictionary entries
 * from which AirVO station rows get their name, pname and cname.
 */
package cn.quasaro.data.product;

/**
 * Air-station dictionary entry: {code, sname, pname, cname} (station, province and city names).
 */
public class AirStation {
    /**
     * The key that joins an entry to a station row's code.
     */
    private String code;
    private String sname;
    private String pname;
    private String cname;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSname() {
        return sname;
    }

    public void setSname(String sname) {
        this.sname = sname;
    }

    public String getPname() {
        return pname;
    }

    public void setPname(String pname) {
        this.pname = pname;
    }

    public String getCname() {
        return cname;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }
}
