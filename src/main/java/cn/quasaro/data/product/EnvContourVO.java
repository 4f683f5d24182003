/*
 * Plain bean for one contour area that a JSON mapper can fill through its setters. The accessors
 * only store and return the fields as given, with no checks, parsing or copies.
 */
package cn.quasaro.data.product;

/**
 * One contour area of an environment forecast: {latAndLong:[[lat,lon]], color:"r,g,b", symbol}.
 */
public class EnvContourVO {
    /**
     * Each inner array is one vertex, latitude first and longitude second, so a triangle is three
     * rows of two numbers.
     */
    private double[][] latAndLong;
    /**
     * Three comma-separated channel numbers kept as text, such as "255,0,0". Nothing here parses
     * them.
     */
    private String color;
    /**
     * "040" means outline only.
     */
    private String symbol;

    public double[][] getLatAndLong() {
        return latAndLong;
    }

    public void setLatAndLong(double[][] latAndLong) {
        this.latAndLong = latAndLong;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }
}
