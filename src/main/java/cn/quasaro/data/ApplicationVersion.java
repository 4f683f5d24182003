package cn.quasaro.data;

/**
 * The newest published version of the app, as version/check answers it.
 */
public class ApplicationVersion {
    private int versionCode;
    private String versionName;
    private String changeLog;
    /**
     * Name of the APK under the download URL.
     */
    private String fileName;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public void setChangeLog(String changeLog) {
        this.changeLog = changeLog;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }
}
