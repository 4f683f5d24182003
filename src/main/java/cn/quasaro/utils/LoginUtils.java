/*
 * Declares verify and login with empty bodies; calling either has no effect.
 */
package cn.quasaro.utils;

import android.content.Context;

public class LoginUtils {

    public void verify(Context context){

    }

    public void login(){

    }
}
