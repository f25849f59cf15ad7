package cn.calnovia.utils;

public class Constants {
    // WeChat app id; MyApplication or LoginActivity fetches it from getAppConfig.
    public static String APP_ID = "";
}
