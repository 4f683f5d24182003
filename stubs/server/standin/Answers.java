// Part of the stand-in for the app's data service, used by tests and the start command:
// computes each answer from the stored data (Store), the request and the service's clock.
package standin;

import static standin.Json.obj;
import static standin.Store.HOUR;
import static standin.Store.MIN;
import static standin.Store.fmt;
import static standin.Store.num;
import static standin.Store.parse;
import static standin.Store.round1;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.LongToDoubleFunction;
import java.util.function.ToDoubleFunction;

import standin.Store.Station;

final class Answers {

    private static final String[] DIRS = {"北风", "东北风", "东风", "东南风", "南风", "西南风", "西风", "西北风"};
    private static final String[] AQ_TEXT = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
    private static final String[] LEVELS = {"蓝色", "黄色", "橙色", "红色"};
    private static final double[] BEAUFORT = {0.3, 1.6, 3.4, 5.5, 8.0, 10.8, 13.9, 17.2, 20.8, 24.5, 28.5, 32.7};
    private static final int[] DISASTROUS_HOURS = {1, 3, 6, 12, 21, 24};
    private static final Map<Integer, String> INFO = Map.of(0, "晴", 1, "多云", 2, "阴", 4, "雷阵雨",
            7, "小雨", 8, "中雨", 9, "大雨", 14, "小雪");

    private final Store st;
    private final String imageHost;

    Answers(Store st) {
        this.st = st;
        imageHost = st.props.getProperty("imageHost");
    }

    private static String at(String[] p, int i) {
        return i < p.length ? p[i] : "";
    }

    /** Hours named by a product type such as "ER24" or "h6", or -1. */
    private static int hours(String type, String prefix) {
        return type.matches(prefix + "\\d+") ? Integer.parseInt(type.substring(prefix.length())) : -1;
    }

    /** The answer (a JSON value, or text) for a data resource, the path after "data/"; null if none. */
    Object data(String r, Map<String, String> q, long now) {
        String[] p = r.split("/");
        long latest = st.latestHour(now);
        switch (p[0]) {
            case "weather": return weather(r, q, now, latest);
            case "city": return r.equals("city/search") ? citySearch(q.getOrDefault("name", "").trim()) : null;
            case "report": return r.equals("report/merge/list") ? reports(now) : null;
            case "air": return air(p, now);
            case "rain": return rain(p, q, now, latest);
            case "temperature": return temperature(p, now, latest);
            case "monitor":
                return r.equals("monitor/temperature") ? images("monitor/temperature", "/temperature/", "productYmdhmi", "yyyyMMdd HH:mm", Store.ZONE, now) : null;
            case "satellite": return images("satellite", "/satellite/", "productYmdhmi", "yyyyMMdd HH:mm", Store.ZONE, now);
            case "radar": return r.equals("radar/list") ? radarList() : r.equals("radar") ? radar(q.get("name"), now) : null;
            case "wind": return r.equals("wind/list") ? images("wind", "/wind/", "updateDate", "yyyy-MM-dd HH:mm:ss", Store.ZONE, now) : null;
            case "disastrous": {
                int i = hours(at(p, 1), "");
                return i >= 1 && i <= 6 ? events(DISASTROUS_HOURS[i - 1], latest, false) : null;
            }
            case "flash": return events(1, latest, true);
            case "warning": {
                int n = hours(at(p, 1), "");
                return n > 0 ? warnings(n, now) : null;
            }
            case "cityborder": return cityBorder(st.city(q.get("province"), q.get("city"), q.get("district")));
            case "spc": return spc(at(p, 1), at(p, 2), now);
            default: return null;
        }
    }

    // ---- city weather (nearest station to the asked city)

    private Object weather(String r, Map<String, String> q, long now, long latest) {
        String[] c = st.city(q.get("province"), q.get("city"), q.get("district"));
        if (c == null) return null;
        Station s = st.nearest(num(c[3]), num(c[4]));
        if (r.equals("weather/v2/real")) {
            int aqi = st.aqi(s, latest), icon = st.icon(s, latest - 1, 1), power = 0;
            while (power < BEAUFORT.length && st.wind(s, latest) >= BEAUFORT[power]) power++;
            return obj("publish_time", fmt(latest * HOUR, "yyyy-MM-dd HH:mm"),
                    "weather", obj("temperature", st.temp(s, latest), "humidity", (double) st.humidity(s, latest),
                            "airpressure", st.pressure(s, latest), "rain", st.rain(s, latest),
                            "info", INFO.get(icon), "img", String.valueOf(icon)),
                    "wind", obj("direct", DIRS[st.windDir(s, latest) / 45], "power", power < 3 ? "微风" : power + "级"),
                    "AQI", obj("aqi", String.valueOf(aqi), "text", AQ_TEXT[Store.aqLevel(aqi) - 1]),
                    "warn", obj("pic", warningPic(c)));
        }
        List<Object> list = new ArrayList<>();
        if (r.equals("weather/v2/forecast/day")) {
            long h0 = Store.dayStart(now) / HOUR;
            for (int d = 0; d < 7; d++, h0 += 24) {
                double max = -99, min = 99;
                for (long h = h0 + 8; h < h0 + 20; h++) max = Math.max(max, st.temp(s, h));
                for (long h = h0 + 20; h < h0 + 32; h++) min = Math.min(min, st.temp(s, h));
                list.add(obj("date", fmt(h0 * HOUR, "yyyy-MM-dd"),
                        "day", obj("weather", obj("img", String.valueOf(st.icon(s, h0 + 7, 12)), "temperature", String.valueOf(Math.round(max)))),
                        "night", obj("weather", obj("img", String.valueOf(st.icon(s, h0 + 19, 12)), "temperature", String.valueOf(Math.round(min))))));
            }
        } else if (r.equals("weather/v2/forecast/hour")) {
            long h0 = now / HOUR;
            while (Store.localHour(h0) % 3 != 2) h0--;
            for (int k = 0; k < 56; k++, h0 += 3)
                list.add(obj("time", fmt(h0 * HOUR, "yyyy-MM-dd HH:mm"), "temperature", st.temp(s, h0),
                        "total_rain", st.rainSum(s, h0, h0 + 3), "weather_icon", String.valueOf(st.icon(s, h0, 3))));
        } else {
            return null;
        }
        return obj("detail", list);
    }

    /** The icon of the highest warning in force at the city (issued in the last day, not cancelled since), or "9999". */
    private String warningPic(String[] c) {
        List<String[]> rows = new ArrayList<>(st.warnings);
        rows.sort((x, y) -> Long.compare(Long.parseLong(y[0]), Long.parseLong(x[0])));
        Map<String, Integer> active = new HashMap<>();
        for (String[] w : rows)
            if (Long.parseLong(w[0]) < 24 * 60 && w[2].equals(c[1]) && w[3].equals(c[2])) {
                if (w[6].equals("0")) active.put(w[4], Arrays.asList(LEVELS).indexOf(w[5]) + 1);
                else active.remove(w[4]);
            }
        int level = active.values().stream().max(Integer::compare).orElse(0);
        return level == 0 ? "9999" : imageHost + "/warn/" + level + ".png";
    }

    private Object citySearch(String name) {
        List<Object> list = new ArrayList<>();
        for (String[] c : st.cities)
            if (!name.isEmpty() && (c[0] + c[1] + c[2]).contains(name)) list.add(obj("provinceName", c[0], "stationName", c[2]));
        return list;
    }

    private Object reports(long now) {
        List<String[]> rows = new ArrayList<>(st.reports);
        rows.sort((a, b) -> Double.compare(num(a[0]), num(b[0])));
        List<Object> list = new ArrayList<>();
        for (String[] r : rows)
            list.add(obj("title", r[6], "date", fmt(now - (long) (num(r[0]) * HOUR), "yyyy-MM-dd HH:mm"), "type", r[2],
                    "url", r[3], "thumb", r[4], "desc", r[7], "color", r[5], "category", r[1]));
        return list;
    }

    /** The page of a report, or null. */
    String reportPage(String type, String file, long now) {
        for (String[] r : st.reports)
            if (r[2].equals(type) && r[3].equals(file))
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + r[6] + "</title></head><body>"
                        + "<h2 style=\"color:" + (r[5].isEmpty() ? "#333333" : r[5]) + "\">" + r[6] + "</h2>"
                        + "<p>" + r[1] + " · " + fmt(now - (long) (num(r[0]) * HOUR), "yyyy年MM月dd日HH时") + "</p>"
                        + "<p>" + r[7] + "</p></body></html>";
        return null;
    }

    // ---- air quality

    private Map<String, Object> airValues(Map<String, Object> m, Station s, long h) {
        int aqi = st.aqi(s, h);
        m.put("aqi", String.valueOf(aqi));
        m.put("aq", String.valueOf(Store.aqLevel(aqi)));
        m.put("pm25", String.valueOf(st.pm25(s, h)));
        m.put("pm10", String.valueOf(st.pm10(s, h)));
        return m;
    }

    private Object air(String[] p, long now) {
        List<Long> times = st.times("air", now);
        Collections.reverse(times);
        List<Object> list = new ArrayList<>();
        String what = at(p, 1);
        if (what.equals("list")) {
            for (long t : times) list.add(fmt(t, "yyyyMMddHH") + ".json");
        } else if (what.equals("station")) {
            for (Station s : st.stations)
                list.add(obj("code", s.id, "sname", s.name, "pname", Store.norm(s.province), "cname", Store.norm(s.city)));
        } else if (what.equals("chart")) {
            Station s = st.station(at(p, 2));
            if (s == null) return null;
            for (long t : times) list.add(airValues(obj("time", fmt(t, "yyyyMMddHH")), s, t / HOUR));
            return obj("hourly", list);
        } else {
            String key = what.split("\\.")[0];
            long t = parse(key, "yyyyMMddHH");
            if (!times.contains(t)) return null;
            for (Station s : st.stations)
                list.add(airValues(obj("code", s.id, "name", s.name, "cname", Store.norm(s.city), "pname", Store.norm(s.province),
                        "lat", s.lat, "lon", s.lon), s, t / HOUR));
            return obj("time", key, "stations", list);
        }
        return list;
    }

    // ---- rain and temperature

    private Object rain(String[] p, Map<String, String> q, long now, long latest) {
        String type = at(p, 2);
        switch (at(p, 1)) {
            case "threshold": return threshold("rain");
            case "forecast": {
                long issue = st.times("rain/forecast", now).get(0);
                List<Object> list = new ArrayList<>();
                for (int d = 1; d <= Integer.parseInt(st.props.getProperty("rainForecast.days")); d++)
                    list.add(obj("imgPath", "/forecast/" + fmt(issue, "yyyyMMddHH") + "/d" + d + ".png",
                            "updateDate", fmt(issue, "yyyy-MM-dd HH:mm:ss")));
                return obj("dataList", list);
            }
            case "monitor": {
                int n = hours(type, "h");
                return n <= 0 ? null : images("rain/monitor", "/rain/" + type + "/", "productYmdhmi", "yyyy-MM-dd HH:mm",
                        TimeZone.getTimeZone(n >= 48 ? "GMT" : "GMT+8"), now);
            }
            case "transparent":
                return hours(type, "ER") <= 0 ? null : images("hourly", "/rain/medium/" + type + "/", "productYmdhmi", "yyyyMMdd HH:mm", Store.ZONE, now);
            case "station": {
                int n = hours(type, "ER");
                if (n <= 0) return null;
                if (at(p, 3).equals("list")) return keys("hourly", "yyyyMMddHH", now);
                long h = parse(at(p, 3), "yyyyMMddHH") / HOUR;
                return h <= 0 || h > latest ? null : rank(at(p, 3), s -> st.rainSum(s, h - n, h), true);
            }
            case "sum": {
                long from = parse(type, "yyyyMMddHH") / HOUR, to = parse(at(p, 3), "yyyyMMddHH") / HOUR;
                return from <= 0 || to <= from || to > latest ? null : rank(at(p, 3), s -> st.rainSum(s, from, to), true);
            }
            case "chart": {
                Station s = st.station(at(p, 3));
                if (s == null) return null;
                if (type.equals("h24")) return hourSeries(latest - 24, latest, h -> st.rain(s, h));
                if (type.equals("d7")) return obj("category", days(latest, null), "value", days(latest, (a, b) -> st.rainSum(s, a, b)));
                long from = parse(q.get("from"), "yyyyMMddHH") / HOUR, to = parse(q.get("to"), "yyyyMMddHH") / HOUR;
                return type.equals("H1") && from > 0 && from < to && to <= latest ? hourSeries(from, to, h -> st.rain(s, h)) : null;
            }
            default: return null;
        }
    }

    private Object temperature(String[] p, long now, long latest) {
        String type = at(p, 2);
        boolean daily = type.equals("EMX") || type.equals("EMN");
        if (!daily && !type.equals("ET1") && !type.equals("Delta") && !at(p, 1).equals("chart") && !at(p, 1).equals("threshold")) return null;
        switch (at(p, 1)) {
            case "threshold": return threshold("temperature");
            case "transparent":
                return images(daily ? "daily" : "hourly", "/temperature/medium/" + type + "/", "productYmdhmi", daily ? "yyyyMMdd" : "yyyyMMdd HH:mm", Store.ZONE, now);
            case "station": {
                if (at(p, 3).equals("list")) return keys(daily ? "daily" : "hourly", daily ? "yyyyMMdd'00'" : "yyyyMMddHH", now);
                long h = parse(at(p, 3), "yyyyMMddHH") / HOUR;
                if (h <= 0 || h > latest) return null;
                long end = Math.min(h + 24, latest);
                ToDoubleFunction<Station> f = type.equals("ET1") ? s -> st.temp(s, h)
                        : type.equals("Delta") ? s -> st.temp(s, h) - st.temp(s, h - 24)
                        : s -> extreme(s, h, end, type.equals("EMX"));
                return rank(at(p, 3), f, false);
            }
            case "chart": {
                Station s = st.station(at(p, 3));
                if (s == null) return null;
                if (type.equals("h24")) return hourSeries(latest - 24, latest, h -> st.temp(s, h));
                if (!type.equals("d7")) return null;
                return obj("category", days(latest, null), "maxTemp", days(latest, (a, b) -> extreme(s, a, b, true)),
                        "minTemp", days(latest, (a, b) -> extreme(s, a, b, false)));
            }
            default: return null;
        }
    }

    /** Highest or lowest temperature of the hours after h0 up to h1. */
    private double extreme(Station s, long h0, long h1, boolean max) {
        double v = st.temp(s, Math.min(h0 + 1, h1));
        for (long h = h0 + 2; h <= h1; h++) v = max ? Math.max(v, st.temp(s, h)) : Math.min(v, st.temp(s, h));
        return v;
    }

    /** Station values, largest first (for rain only stations that had rain). */
    private Object rank(String time, ToDoubleFunction<Station> f, boolean rainOnly) {
        List<Object[]> rows = new ArrayList<>();
        for (Station s : st.stations) {
            double v = round1(f.applyAsDouble(s));
            if (!rainOnly || v > 0) rows.add(new Object[]{s, v});
        }
        rows.sort((a, b) -> Double.compare((Double) b[1], (Double) a[1]));
        List<Object> data = new ArrayList<>();
        for (Object[] r : rows) {
            Station s = (Station) r[0];
            data.add(obj("province", s.province, "stationName", s.name, "stationId", s.id, "value", r[1], "lat", s.lat, "lon", s.lon));
        }
        return obj("latestTime", time, "data", data);
    }

    /** Hourly values of the hours after h0 up to h1. */
    private Object hourSeries(long h0, long h1, LongToDoubleFunction f) {
        List<Object> category = new ArrayList<>(), value = new ArrayList<>();
        for (long h = h0 + 1; h <= h1; h++) {
            category.add(fmt(h * HOUR, "yyyyMMddHH"));
            value.add(round1(f.applyAsDouble(h)));
        }
        return obj("category", category, "value", value);
    }

    interface HourRange {
        double of(long h0, long h1);
    }

    /** The last 7 local days: their names ("yyyyMMdd") when f is null, else f over each day's hours so far. */
    private List<Object> days(long latest, HourRange f) {
        List<Object> list = new ArrayList<>();
        long today = Store.dayStart(latest * HOUR) / HOUR;
        for (long d = today - 6 * 24; d <= today; d += 24)
            list.add(f == null ? fmt(d * HOUR, "yyyyMMdd") : round1(f.of(d, Math.min(d + 24, latest))));
        return list;
    }

    private Object threshold(String product) {
        List<Object> types = new ArrayList<>(), vip = new ArrayList<>();
        for (String[] r : st.thresholds) {
            if (!r[0].equals(product)) continue;
            if (r[1].equals("vip")) {
                for (String id : r[2].split(" ")) vip.add(obj("station", id, "lat", st.station(id).lat, "lng", st.station(id).lon));
                continue;
            }
            List<Object> th = new ArrayList<>();
            for (String pair : r[2].split(" "))
                th.add(obj("level", Integer.parseInt(pair.split(":")[0]), "value", Integer.parseInt(pair.split(":")[1])));
            types.add(obj("type", r[1], "thresholds", th));
        }
        return obj("rain", types, "vip", vip);
    }

    // ---- image lists and time keys

    /** An image list of a time line, newest first. */
    private Object images(String line, String path, String field, String pattern, TimeZone zone, long now) {
        List<Object> list = new ArrayList<>();
        for (long t : st.times(line, now))
            list.add(obj("imgPath", path + fmt(t, "yyyyMMddHHmm") + ".png", field, fmt(t, pattern, zone)));
        return obj("dataList", list);
    }

    /** The times of a time line as keys, oldest first. */
    private Object keys(String line, String pattern, long now) {
        List<Object> list = new ArrayList<>();
        for (long t : st.times(line, now)) list.add(0, fmt(t, pattern));
        return list;
    }

    private Object radarList() {
        List<Object> list = new ArrayList<>();
        for (String[] r : st.radars) if (r[0].equals("station")) list.add(obj("name", r[1], "province", r[2]));
        return list;
    }

    /** Frames of a mosaic (全国 or a region) or of a station "province-station". */
    private Object radar(String name, long now) {
        for (int i = 0; i < st.radars.size() && name != null; i++) {
            String[] r = st.radars.get(i);
            if (r[0].equals("region") ? r[1].equals(name) : name.equals(r[2] + "-" + r[1]))
                return images("radar", "/radar/" + i + "/", "productYmdhmi", "yyyyMMdd HH:mm", Store.ZONE, now);
        }
        return null;
    }

    // ---- severe weather, warnings, borders

    /**
     * Events of the last `hours` hours at the stations: p1 gusts, p2 strong wind, p3 heavy rain, p4 hail;
     * p5 lightning strikes around raining warm stations, up to now (the current hour included), and the stored strikes.
     */
    private Object events(int hours, long latest, boolean flashOnly) {
        List<Object> p1 = new ArrayList<>(), p2 = new ArrayList<>(), p3 = new ArrayList<>(), p4 = new ArrayList<>(), p5 = new ArrayList<>();
        int id = 0;
        for (Station s : st.stations) {
            long hWind = latest, hRain = latest;
            for (long h = latest - hours + 1; h <= latest + 1; h++) {
                double r = st.rain(s, h);
                if (h <= latest && st.wind(s, h) > st.wind(s, hWind)) hWind = h;
                if (h <= latest && r > st.rain(s, hRain)) hRain = h;
                for (int k = 0; r >= 0.5 && st.temp(s, h) > 5 && k <= r / 5; k++) {
                    double x = Store.hash(s.id, h * 16 + k, 9), y = Store.hash(s.id, h * 16 + k, 10);
                    p5.add(new String[]{String.valueOf(++id), f2(s.lon + x - 0.5), f2(s.lat + y - 0.5), f2((x < 0.2 ? -1 : 1) * (10 + 90 * y))});
                }
            }
            double wind = st.wind(s, hWind), gust = round1(wind * 1.6), rain = st.rain(s, hRain);
            String dir = String.valueOf(st.windDir(s, hWind));
            if (gust >= 17.2) p1.add(new String[]{String.valueOf(++id), f2(s.lon), f2(s.lat), dir, String.valueOf(gust), s.id});
            if (wind >= 10.8) p2.add(new String[]{String.valueOf(++id), f2(s.lon), f2(s.lat), dir, String.valueOf(wind), s.id});
            if (rain >= 20) p3.add(new String[]{String.valueOf(++id), f2(s.lon), f2(s.lat), String.valueOf(rain), s.id});
            if (rain >= 10 && st.temp(s, hRain) > 5 && Store.hash(s.id, hRain, 11) < 0.3)
                p4.add(new String[]{String.valueOf(++id), f2(s.lon), f2(s.lat), String.valueOf(Math.round(5 + 15 * Store.hash(s.id, hRain, 12))), s.id});
        }
        for (String[] f : st.flashes)
            if (Long.parseLong(f[0]) < hours * 60L) p5.add(new String[]{String.valueOf(++id), f[2], f[1], f[3]});
        String t = fmt(latest * HOUR, "yyMMddHH");
        Map<String, Object> m = obj("p5", obj("t", t, "d", p5));
        if (!flashOnly) {
            m.put("p1", obj("t", t, "d", p1));
            m.put("p2", obj("t", t, "d", p2));
            m.put("p3", obj("t", t, "d", p3));
            m.put("p4", obj("t", t, "d", p4));
        }
        return m;
    }

    private static String f2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /** Warning signal rows of the last n hours, newest first. */
    private Object warnings(int n, long now) {
        List<String[]> rows = new ArrayList<>();
        for (String[] w : st.warnings) if (Long.parseLong(w[0]) < n * 60L) rows.add(w);
        rows.sort((a, b) -> Long.compare(Long.parseLong(a[0]), Long.parseLong(b[0])));
        List<Object> list = new ArrayList<>();
        for (String[] w : rows) {
            String[] c = st.city(w[1], w[2], w[3]);
            String text = w[2] + w[3] + "气象台" + (w[6].equals("0") ? "发布" : "解除") + w[4] + w[5] + "预警信号";
            list.add(new String[]{w[1], w[2], w[3], w[4], w[5], fmt(now - Long.parseLong(w[0]) * MIN, "yyyy年MM月dd日HH时mm分"),
                    "", c == null ? "0" : c[3], c == null ? "0" : c[4], text, w[6], ""});
        }
        return list;
    }

    /** A hexagon around the district, as rings of [lat, lng]. */
    private Object cityBorder(String[] c) {
        if (c == null) return null;
        List<Object> ring = new ArrayList<>();
        for (int k = 0; k <= 6; k++)
            ring.add(new double[]{round3(num(c[3]) + 0.12 * Math.sin(k * Math.PI / 3)), round3(num(c[4]) + 0.15 * Math.cos(k * Math.PI / 3))});
        return Collections.singletonList(ring);
    }

    private static double round3(double v) {
        return Math.round(v * 1000) / 1000.0;
    }

    // ---- forecast areas: SPC (MICAPS), environment (JSONP), mock MICAPS file

    private Object spc(String product, String entry, long now) {
        if (!st.timelines.containsKey("spc/" + product)) return null;
        String lead = String.format("%03d", st.step("spc/" + product) / 60);
        if (entry.equals("list")) return keys("spc/" + product, "yyMMddHH'." + lead + "'", now);
        long base = parse(entry.split("\\.")[0], "yyMMddHH");
        return base < 0 || !entry.matches("\\d{8}\\.\\d{3}") ? null : micaps(product, "强对流天气预报", base);
    }

    private List<String[]> contours(String kind) {
        List<String[]> list = new ArrayList<>();
        for (String[] c : st.contours) if (c[0].equals(kind)) list.add(c);
        return list;
    }

    /** A MICAPS diamond-14 text whose closed contours are the stored areas of that kind. */
    String micaps(String kind, String title, long time) {
        StringBuilder sb = new StringBuilder("diamond 14 " + title + ":" + fmt(time, "yyyy年MM月dd日HH时") + "\n");
        sb.append(fmt(time, "yyyy MM dd HH")).append(" 0\nLINES: 0\nLINES_SYMBOL: 0\nSYMBOLS: 0\n");
        List<String[]> cs = contours(kind);
        sb.append("CLOSED_CONTOURS: ").append(cs.size()).append('\n');
        for (String[] c : cs) {
            String[] pts = c[3].split(" ");
            sb.append(" 3 ").append(pts.length + 1).append('\n');
            double lat = 0, lon = 0;
            for (int i = 0; i <= pts.length; i++) {
                String[] ll = pts[i % pts.length].split(",");
                if (i < pts.length) {
                    lat += num(ll[0]) / pts.length;
                    lon += num(ll[1]) / pts.length;
                }
                sb.append(String.format(Locale.ROOT, " %.3f %.3f 0.000", num(ll[1]), num(ll[0])));
                if (i % 4 == 3 || i == pts.length) sb.append('\n');
            }
            sb.append(' ').append(c[1]).append(" 1\n").append(String.format(Locale.ROOT, " %.3f %.3f 0.000\n", lon, lat));
        }
        return sb.append("STATION_SITUATION\nWEATHER_REGION: 0\nFILLAREA: 0\nNOTES_SYMBOL: 0\nWithProp_LINESYMBOLS: 0\n").toString();
    }

    /** The mock MICAPS file named like "..._20160810020000606.MIC": rain areas at the time in its name. */
    String mockMicaps(String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{14})\\d*\\.MIC$").matcher(name);
        return m.find() ? micaps("mic", "降水量预报", parse(m.group(1), "yyyyMMddHHmmss")) : null;
    }

    /** JSONP of an environment product (path after "diamond14/": fog/json, haze/json, disastrous/dust.json ...). */
    String env(String path, String callback, long now) {
        String kind = path.endsWith("/json") ? path.substring(0, path.length() - 5) : path.replaceAll("\\.json$", "");
        kind = kind.substring(kind.lastIndexOf('/') + 1);
        List<Object> list = new ArrayList<>();
        for (String[] c : contours(kind)) {
            List<Object> pts = new ArrayList<>();
            for (String pt : c[3].split(" ")) pts.add(new double[]{num(pt.split(",")[0]), num(pt.split(",")[1])});
            list.add(obj("symbol", c[1], "color", c[2], "latAndLong", pts));
        }
        if (list.isEmpty()) return null;
        ZonedDateTime d = Instant.ofEpochMilli(st.times("env", now).get(0)).atZone(Store.ZONE.toZoneId());
        return (callback == null ? "callback" : callback) + "(" + Json.write(obj("date", obj("year", d.getYear(),
                "monthValue", d.getMonthValue(), "dayOfMonth", d.getDayOfMonth(), "hour", d.getHour()), "contours", list)) + ")";
    }

    // ---- sign-in pieces and the reverse geocoder

    /** The home grid and settings handed out at sign-in (SummaryLayout). */
    Object layout() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String section : new String[]{"monitor", "forecast"}) {
            List<Object> items = new ArrayList<>();
            for (String[] r : st.layout)
                if (r[0].equals(section))
                    items.add(obj("title", r[1], "icon", imageHost + r[2], "updateCode", Integer.parseInt(r[3]),
                            "activity", st.props.getProperty("activityPackage") + r[4]));
            int cols = Integer.parseInt(st.props.getProperty(section + ".cols")), rows = (items.size() + cols - 1) / cols;
            while (items.size() < rows * cols) items.add(obj("title", "", "icon", "", "updateCode", 0, "activity", ""));
            m.put(section, obj("rows", rows, "cols", cols, "items", items));
        }
        m.put("top", obj("pageNum", Integer.parseInt(st.props.getProperty("top.pageNum")),
                "pageSize", Integer.parseInt(st.props.getProperty("top.pageSize"))));
        LinkedHashSet<String> tags = new LinkedHashSet<>();
        for (String[] r : st.reports) tags.add(r[1]);
        m.put("report", obj("tags", tags));
        m.put("forecastEnv", obj("timerange", Arrays.stream(st.props.getProperty("forecastEnv.timerange").split(","))
                .map(Integer::valueOf).toArray()));
        return m;
    }

    /** {"city":[CityCode...]} of "province/city/district;..." */
    static String preference(String cities) {
        List<Object> list = new ArrayList<>();
        for (String c : cities.split(";"))
            if (!c.trim().isEmpty()) {
                String[] p = c.split("/", -1);
                list.add(obj("province", p[0], "city", p[1], "district", p[2], "street", "", "fromGPS", false));
            }
        return Json.write(obj("city", list));
    }

    /** The reverse geocoder's answer for "lat,lon": the nearest city of the data. */
    Object geocode(String location) {
        String[] ll = location == null ? new String[0] : location.split(",");
        if (ll.length != 2) return obj("status", 2, "message", "location invalid");
        double lat = num(ll[0].trim()), lon = num(ll[1].trim());
        String[] c = st.nearestCity(lat, lon);
        return obj("status", 0, "result", obj("location", obj("lat", lat, "lng", lon),
                "addressComponent", obj("country", "中国", "province", c[0], "city", c[1], "district", c[2], "street", "", "street_number", "")));
    }
}
