/*
 * Describes the home screen handed over at sign-in: two grids of product entries (monitor and
 * forecast), paging for the top list, the report tags and the hour window of the environment
 * forecast. Each grid is a SectionBean whose items fill rows*cols cells row by row. Each item
 * names the Activity to open and an update code for its badge. The array getters return the stored
 * reference, so a caller that changes one changes this object.
 */
package cn.quasaro.data;

import java.util.List;

/**
 * Home layout handed over at sign-in (pref key "Layout"): {monitor:{rows,cols,items:[{title,icon,updateCode,activity}]},
 * forecast:{...}, top:{pageNum,pageSize}, report:{tags:[...]}, forecastEnv:{timerange:[from,to]}}.
 */
public class SummaryLayout {
    private SectionBean monitor;
    /**
     * Same shape as monitor, so one grid routine can serve both sections.
     */
    private SectionBean forecast;
    private TopBean top;
    private ReportBean report;
    private ForecastEnvBean forecastEnv;

    public SectionBean getMonitor() {
        return monitor;
    }

    public void setMonitor(SectionBean monitor) {
        this.monitor = monitor;
    }

    public SectionBean getForecast() {
        return forecast;
    }

    public void setForecast(SectionBean forecast) {
        this.forecast = forecast;
    }

    public TopBean getTop() {
        return top;
    }

    public void setTop(TopBean top) {
        this.top = top;
    }

    public ReportBean getReport() {
        return report;
    }

    public void setReport(ReportBean report) {
        this.report = report;
    }

    public ForecastEnvBean getForecastEnv() {
        return forecastEnv;
    }

    public void setForecastEnv(ForecastEnvBean forecastEnv) {
        this.forecastEnv = forecastEnv;
    }

    /**
     * A grid of product entries, items read row by row.
     */
    public static class SectionBean {
        private int rows;
        /**
         * Must be above zero before it is used as a divisor to place items.
         */
        private int cols;
        /**
         * Item i sits at row i / cols and column i % cols; with cols 4, item 6 lands in row 1,
         * column 2.
         */
        private List<ItemsBean> items;

        public int getRows() {
            return rows;
        }

        public void setRows(int rows) {
            this.rows = rows;
        }

        public int getCols() {
            return cols;
        }

        public void setCols(int cols) {
            this.cols = cols;
        }

        public List<ItemsBean> getItems() {
            return items;
        }

        public void setItems(List<ItemsBean> items) {
            this.items = items;
        }

        public static class ItemsBean {
            private String title;
            /**
             * Icon image URL.
             */
            private String icon;
            /**
             * Above the stored code the entry shows the "new" badge.
             */
            private int updateCode;
            /**
             * Fully qualified name of the Activity to open.
             */
            private String activity;

            public String getTitle() {
                return title;
            }

            public void setTitle(String title) {
                this.title = title;
            }

            public String getIcon() {
                return icon;
            }

            public void setIcon(String icon) {
                this.icon = icon;
            }

            /**
             * With a stored code of 3, an item sending 4 shows the badge and one sending 3 does
             * not.
             */
            public int getUpdateCode() {
                return updateCode;
            }

            public void setUpdateCode(int updateCode) {
                this.updateCode = updateCode;
            }

            /**
             * Being text, a mistyped or renamed class name is not caught at compile time.
             */
            public String getActivity() {
                return activity;
            }

            public void setActivity(String activity) {
                this.activity = activity;
            }
        }
    }

    public static class TopBean {
        /**
         * Paging of the top list; an instance built without the setters leaves both at 0.
         */
        private int pageNum;
        private int pageSize;

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class ReportBean {
        /**
         * Null when not set; the getter hands out the array itself.
         */
        private String[] tags;

        public String[] getTags() {
            return tags;
        }

        public void setTags(String[] tags) {
            this.tags = tags;
        }
    }

    public static class ForecastEnvBean {
        /**
         * Hour bounds [from, to] of the environment forecast.
         */
        private int[] timerange;

        /**
         * Index 0 is the first hour and index 1 the last; nothing here checks that the array has
         * length 2.
         */
        public int[] getTimerange() {
            return timerange;
        }

        public void setTimerange(int[] timerange) {
            this.timerange = timerange;
        }
    }
}
