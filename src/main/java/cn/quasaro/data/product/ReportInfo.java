/*
 * Wraps one list of ReportItem entries, null until setListItem stores a reference.
 */
package cn.quasaro.data.product;

import java.util.List;

public class ReportInfo {
    private List<ReportItem> listItem;

    public List<ReportItem> getListItem() {
        return listItem;
    }

    public void setListItem(List<ReportItem> listItem) {
        this.listItem = listItem;
    }
}
