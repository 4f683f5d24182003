/*
 * Plain bean for one report or news entry, with every field as text filled through a setter. No
 * field is parsed or checked, so date keeps whatever text form it arrives in.
 */
package cn.quasaro.data.product;

/**
 * A report or news item: {thumb,type,title,date,url,desc,color,category}. thumb and url are
 * absolute, or relative to the report folder of their type.
 */
public class ReportItem {
    private String thumb;
    private String type;
    private String title;
    private String date;
    private String url;
    private String desc;
    /**
     * Colour kept as unparsed text.
     */
    private String color;
    /**
     * A separate label from type. Nothing here links the two or checks either against a fixed set.
     */
    private String category;

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
