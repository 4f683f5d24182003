/*
 * Holds a reverse-geocoding reply as three nested beans: the top object wraps a ResultBean, which
 * pairs a LocationBean with an AddressComponentBean. A reader goes through
 * getResult().getAddressComponent() for the place names and getResult().getLocation() for the
 * coordinates. Each object reference starts null until its setter runs, so every step of that
 * chain needs a null check. Field names mirror the keys of the shape above, including country_code
 * and street_number with their underscores.
 */
package cn.quasaro.data;

/**
 * A located place, shaped like a reverse-geocoding reply:
 * {result:{location:{lat,lng}, addressComponent:{country,country_code,province,city,district,street,street_number}}}.
 */
public class AddressDetailInfo {
    /**
     * Null until set, so getResult() on a fresh instance returns null.
     */
    private ResultBean result;

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }

    public static class ResultBean {
        private LocationBean location;
        private AddressComponentBean addressComponent;

        public LocationBean getLocation() {
            return location;
        }

        public void setLocation(LocationBean location) {
            this.location = location;
        }

        public AddressComponentBean getAddressComponent() {
            return addressComponent;
        }

        public void setAddressComponent(AddressComponentBean addressComponent) {
            this.addressComponent = addressComponent;
        }

        public static class LocationBean {
            /**
             * Primitives start at 0.0, so a reply without lat or lng reads as the point 0,0 rather
             * than as missing.
             */
            private double lat;
            private double lng;

            public double getLat() {
                return lat;
            }

            public void setLat(double lat) {
                this.lat = lat;
            }

            public double getLng() {
                return lng;
            }

            public void setLng(double lng) {
                this.lng = lng;
            }
        }

        public static class AddressComponentBean {
            private String country;
            /**
             * An int, so a missing key leaves it at 0, and a value that is not a whole number
             * cannot be stored here.
             */
            private int country_code;
            private String province;
            private String city;
            private String district;
            private String street;
            /**
             * Held as text, not a number, so it keeps whatever form the reply gives.
             */
            private String street_number;

            public String getCountry() {
                return country;
            }

            public void setCountry(String country) {
                this.country = country;
            }

            public int getCountry_code() {
                return country_code;
            }

            public void setCountry_code(int country_code) {
                this.country_code = country_code;
            }

            public String getProvince() {
                return province;
            }

            public void setProvince(String province) {
                this.province = province;
            }

            public String getCity() {
                return city;
            }

            public void setCity(String city) {
                this.city = city;
            }

            public String getDistrict() {
                return district;
            }

            public void setDistrict(String district) {
                this.district = district;
            }

            public String getStreet() {
                return street;
            }

            public void setStreet(String street) {
                this.street = street;
            }

            public String getStreet_number() {
                return street_number;
            }

            public void setStreet_number(String street_number) {
                this.street_number = street_number;
            }
        }
    }
}
