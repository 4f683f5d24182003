/*
 * Declares the two request methods, GET and POST, as enum constants.
 */
package cn.quasaro.network;

public enum RequestMethod {
    GET, POST,
}
