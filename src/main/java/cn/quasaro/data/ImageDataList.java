package cn.quasaro.data;

import java.util.List;

/**
 * Frames of an image product: {dataList:[{imgPath, productYmdhmi, updateDate}]}.
 */
public class ImageDataList {
    private List<DataListBean> dataList;

    public List<DataListBean> getDataList() {
        return dataList;
    }

    public void setDataList(List<DataListBean> dataList) {
        this.dataList = dataList;
    }

    public static class DataListBean {
        /**
         * Image URL, or a path under the product's image host.
         */
        private String imgPath;
        /**
         * Product time as text, in the format each product uses (e.g. "yyyyMMdd HH:mm").
         */
        private String productYmdhmi;
        /**
         * yyyy-MM-dd HH:mm:ss
         */
        private String updateDate;

        public String getImgPath() {
            return imgPath;
        }

        public void setImgPath(String imgPath) {
            this.imgPath = imgPath;
        }

        public String getProductYmdhmi() {
            return productYmdhmi;
        }

        public void setProductYmdhmi(String productYmdhmi) {
            this.productYmdhmi = productYmdhmi;
        }

        public String getUpdateDate() {
            return updateDate;
        }

        public void setUpdateDate(String updateDate) {
            this.updateDate = updateDate;
        }
    }
}
