// Part of the stand-in for the app's data service, used by tests and the start command:
// the data set kept in stubs/data (tab-separated files) and the hourly station values derived
// from each station's stored parameters, the station and the hour.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

final class Store {

    static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    static final long MIN = 60000L, HOUR = 3600000L, DAY = 24 * HOUR;
    static final long OFFSET = ZONE.getRawOffset();

    final Properties props = new Properties();
    final List<String[]> users, cities, radars, reports, warnings, flashes, contours, thresholds, layout;
    final List<Station> stations = new ArrayList<>();
    final Map<String, long[]> timelines = new HashMap<>();

    static final class Station {
        String id, name, province, city;
        double lat, lon, tmean, tseason, tamp, wet, rmax, wind, pm;
    }

    Store(Path dir) throws IOException {
        try (Reader r = Files.newBufferedReader(dir.resolve("service.properties"), StandardCharsets.UTF_8)) {
            props.load(r);
        }
        users = tsv(dir, "users");
        cities = tsv(dir, "cities");
        radars = tsv(dir, "radars");
        reports = tsv(dir, "reports");
        warnings = tsv(dir, "warnings");
        flashes = tsv(dir, "flashes");
        contours = tsv(dir, "contours");
        thresholds = tsv(dir, "thresholds");
        layout = tsv(dir, "layout");
        for (String[] r : tsv(dir, "timelines"))
            timelines.put(r[0], new long[]{Long.parseLong(r[1]), Long.parseLong(r[2]), Long.parseLong(r[3]), Long.parseLong(r[4])});
        for (String[] r : tsv(dir, "stations")) {
            Station s = new Station();
            s.id = r[0]; s.name = r[1]; s.province = r[2]; s.city = r[3];
            double[] v = new double[9];
            for (int i = 0; i < 9; i++) v[i] = Double.parseDouble(r[4 + i]);
            s.lat = v[0]; s.lon = v[1]; s.tmean = v[2]; s.tseason = v[3]; s.tamp = v[4];
            s.wet = v[5]; s.rmax = v[6]; s.wind = v[7]; s.pm = v[8];
            stations.add(s);
        }
    }

    private static List<String[]> tsv(Path dir, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dir.resolve(name + ".tsv"), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
        return rows;
    }

    // ---- time (the service's clock, read in Asia/Shanghai)

    static String fmt(long ms, String pattern) {
        return fmt(ms, pattern, ZONE);
    }

    static String fmt(long ms, String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(zone);
        return f.format(new Date(ms));
    }

    /** Epoch ms of a local time text, or -1 when it does not parse. */
    static long parse(String s, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(ZONE);
        f.setLenient(false);
        try {
            return s != null && s.length() == pattern.length() ? f.parse(s).getTime() : -1;
        } catch (ParseException e) {
            return -1;
        }
    }

    /** Start of the local day holding ms. */
    static long dayStart(long ms) {
        return Math.floorDiv(ms + OFFSET, DAY) * DAY - OFFSET;
    }

    /** The times of a product time line, newest first. */
    List<Long> times(String name, long now) {
        long[] t = timelines.get(name);
        long step = t[0] * MIN, shift = t[3] * MIN;
        long last = Math.floorDiv(now + OFFSET - t[2] * MIN - shift, step) * step + shift - OFFSET;
        List<Long> list = new ArrayList<>();
        for (int k = 0; k < t[1]; k++) list.add(last - k * step);
        return list;
    }

    /** Minutes between the times of a time line. */
    long step(String name) {
        return timelines.get(name)[0];
    }

    /** The hour index (epoch hours) of the newest observed hour. */
    long latestHour(long now) {
        return times("hourly", now).get(0) / HOUR;
    }

    // ---- places

    /** Name without its administrative suffix, so "南京市" and "南京" compare equal; "…自治区" stays whole. */
    static String norm(String s) {
        if (s == null) return "";
        s = s.trim();
        return s.length() > 2 && "省市区县".indexOf(s.charAt(s.length() - 1)) >= 0 && !s.endsWith("自治区") ? s.substring(0, s.length() - 1) : s;
    }

    /** The city row best matching the asked names (district, else city), or null. */
    String[] city(String province, String city, String district) {
        String p = norm(province), c = norm(city), d = norm(district);
        String[] best = null;
        int bestScore = 1;
        for (String[] r : cities) {
            int score = 0;
            if (!d.isEmpty()) score += d.equals(norm(r[2])) ? 4 : d.equals(norm(r[1])) ? 3 : 0;
            if (!c.isEmpty() && c.equals(norm(r[1]))) score += 2;
            if (!p.isEmpty() && p.equals(norm(r[0]))) score += 1;
            if (score > bestScore) {
                best = r;
                bestScore = score;
            }
        }
        return best;
    }

    String[] nearestCity(double lat, double lon) {
        String[] best = null;
        for (String[] r : cities)
            if (best == null || dist(lat, lon, num(r[3]), num(r[4])) < dist(lat, lon, num(best[3]), num(best[4]))) best = r;
        return best;
    }

    Station nearest(double lat, double lon) {
        Station best = null;
        for (Station s : stations)
            if (best == null || dist(lat, lon, s.lat, s.lon) < dist(lat, lon, best.lat, best.lon)) best = s;
        return best;
    }

    Station station(String id) {
        for (Station s : stations) if (s.id.equals(id)) return s;
        return null;
    }

    static double num(String s) {
        return Double.parseDouble(s);
    }

    private static double dist(double lat1, double lon1, double lat2, double lon2) {
        double dx = (lon1 - lon2) * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return dx * dx + (lat1 - lat2) * (lat1 - lat2);
    }

    // ---- hourly station values; hour h (epoch hours) holds the observation of the hour ending at h:00

    /** A fixed pseudo-random number in [0,1) for a station, a number and a purpose. */
    static double hash(String id, long n, int k) {
        long x = id.hashCode() * 0x9E3779B97F4A7C15L + n * 0xBF58476D1CE4E5B9L + k * 0x94D049BB133111EBL;
        x ^= x >>> 31;
        x *= 0xBF58476D1CE4E5B9L;
        x ^= x >>> 29;
        x *= 0x94D049BB133111EBL;
        x ^= x >>> 32;
        return (x >>> 11) / (double) (1L << 53);
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    static int localHour(long h) {
        return Math.floorMod(h + OFFSET / HOUR, 24);
    }

    double temp(Station s, long h) {
        int doy = Instant.ofEpochMilli(h * HOUR).atZone(ZoneId.of("Asia/Shanghai")).getDayOfYear();
        return round1(s.tmean + s.tseason * Math.cos(2 * Math.PI * (doy - 200) / 365.25)
                + s.tamp * Math.cos(2 * Math.PI * (localHour(h) - 15) / 24)
                + 2 * Math.sin(2 * Math.PI * h / 120.0 + s.lon) + hash(s.id, h, 1) - 0.5);
    }

    /** Rain mm: showers in some 6-hour blocks, the share and strength set by the station. */
    double rain(Station s, long h) {
        if (hash(s.id, Math.floorDiv(h, 6), 2) >= s.wet) return 0;
        return round1(s.rmax * Math.pow(hash(s.id, h, 3), 8));
    }

    double rainSum(Station s, long fromExclusive, long toInclusive) {
        double sum = 0;
        for (long h = fromExclusive + 1; h <= toInclusive; h++) sum += rain(s, h);
        return round1(sum);
    }

    /** Mean wind m/s; the gust is 1.6 times it. */
    double wind(Station s, long h) {
        double x = hash(s.id, h, 4);
        return round1(s.wind * (0.25 + 1.2 * x * x));
    }

    int windDir(Station s, long h) {
        return (int) (hash(s.id, Math.floorDiv(h, 3), 5) * 8) * 45;
    }

    int humidity(Station s, long h) {
        return (int) Math.min(100, 35 + 60 * s.wet + 15 * Math.cos(2 * Math.PI * (localHour(h) - 4) / 24)
                + 10 * hash(s.id, h, 13) + (rain(s, h) > 0 ? 25 : 0));
    }

    double pressure(Station s, long h) {
        return round1(1010 + 6 * Math.sin(2 * Math.PI * h / 96.0 + s.lat));
    }

    int pm25(Station s, long h) {
        double v = s.pm * (0.5 + 0.5 * (1 + Math.sin(2 * Math.PI * h / 72.0 + s.lat))) + 10 * hash(s.id, h, 6);
        return (int) Math.round(rain(s, h) > 0 ? v * 0.6 : v);
    }

    int pm10(Station s, long h) {
        return (int) Math.round(pm25(s, h) * 1.5 + 20 * hash(s.id, h, 7));
    }

    private static final int[] AQI = {0, 50, 100, 150, 200, 300, 400, 500};
    private static final int[] PM25 = {0, 35, 75, 115, 150, 250, 350, 500};
    private static final int[] PM10 = {0, 50, 150, 250, 350, 420, 500, 600};

    int aqi(Station s, long h) {
        return Math.max(iaqi(pm25(s, h), PM25), iaqi(pm10(s, h), PM10));
    }

    private static int iaqi(int c, int[] bp) {
        for (int i = 1; i < bp.length; i++)
            if (c <= bp[i]) return (int) Math.round(AQI[i - 1] + (AQI[i] - AQI[i - 1]) * (c - bp[i - 1]) / (double) (bp[i] - bp[i - 1]));
        return 500;
    }

    /** Air-quality level 1 (优) .. 6 (严重污染). */
    static int aqLevel(int aqi) {
        for (int i = 1; i <= 5; i++) if (aqi <= AQI[i]) return i;
        return 6;
    }

    /**
     * Weather icon code of the hours after h0: rain by the amount (7 小雨, 8 中雨, 9 大雨, 4 雷阵雨,
     * 14 小雪 when near freezing), else the sky of the 6-hour block (0 晴, 1 多云, 2 阴).
     */
    int icon(Station s, long h0, int hours) {
        double sum = 0, max = 0;
        boolean snow = false;
        for (long h = h0 + 1; h <= h0 + hours; h++) {
            sum += rain(s, h);
            max = Math.max(max, rain(s, h));
            snow |= rain(s, h) > 0 && temp(s, h) < 1;
        }
        if (sum > 0) {
            if (snow) return 14;
            double light = hours > 3 ? 10 : 2.5 * hours, moderate = hours > 3 ? 25 : 8 * hours;
            return max >= 15 ? 4 : sum < light ? 7 : sum < moderate ? 8 : 9;
        }
        double x = hash(s.id, Math.floorDiv(h0 + 1, 6), 8);
        return x < 0.45 ? 0 : x < 0.8 ? 1 : 2;
    }
}
