package cn.quasaro.data.product;

/**
 * How many alerts of one warning type are in force, and the highest level code among them.
 */
public class AlertCounter {
    private String warning;
    private int count;
    private int level;

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
