package com.bravavex.intelligentpow.tool;

import android.net.Uri;

import com.bravavex.intelligentpow.tools.LogUtil;

/**
 * 用来存放所有的HTTP请求
 *
 */
public class HttpAPI {

    private static String baseUrl;

    public static void setBaseUrl(String ip) {
        baseUrl = "http://" + ip + "/spms/app/";
        LogUtil.v("Bravavex", baseUrl);
    }

    /**
     * Joins the stored base and a relative path and logs the result. No slash is added between
     * them, so paths must not begin with one.
     */
    private static String getUrl(String url) {
        LogUtil.v("Bravavex", baseUrl + url);
        return baseUrl + url;
    }

    //登陆（地址中含密码，不写入日志）；用户输入的值编码后放入地址
    public static String login(String loginName, String password) {
        return baseUrl + "users/" + Uri.encode(loginName) + "/password/" + Uri.encode(password) + "/";
    }

    public static String Opennetwork() {
        return getUrl("users/opennetwork/");
    }


    //共享设备
    public static String share_device(String shareUserCode, String deviceCode, String acceptUserCode) {

        return getUrl("devices/" + deviceCode + "/owner/" + shareUserCode + "/users/" + acceptUserCode + "/");
    }

    public static String share_user(String lginName, String deviceCode) {
        return getUrl("users/" + lginName + "/devices/" + deviceCode + "/share/");
    }

    //获取设备的拥有者
    public static String getOwner(String lginName, String deviceCode) {
        return getUrl("users/" + lginName + "/devices/" + deviceCode + "/primary/");
    }

    //返回用户所拥有的所有设备
    public static String getDevices(String lginName) {
        return getUrl("users/" + lginName + "/devices/");
    }

    //返回单个device 设备
    public static String getDevice(String deviceCode, int deviceType) {

        return getUrl("devices/" + deviceCode + "/type/" + deviceType + "/");
    }

    //修改智能设备名称
    public static String putDeviceName(String deviceCode, String deviceName, int deviceType) {

        // Only the name is encoded, so "Living room/1" becomes the single segment
        // "Living%20room%2F1". The code and the type are inserted as they are.
        return getUrl("devices/" + deviceCode + "/name/" + Uri.encode(deviceName) + "/type/" + deviceType + "/");
    }

    //修改智能设备的标签
    public static String putDeviceTag(String deviceCode, String deviceTag, int deviceType) {

        // Unlike putDeviceName, the tag is not encoded, so it must already be valid as a single
        // path segment.
        return getUrl("devices/" + deviceCode + "/tag/" + deviceTag + "/type/" + deviceType + "/");
    }

    //根据用户的唯一标识和智能设备的唯一标识来删除智能设备
    public static String deleteDevice(String lginName, String deviceCode) {
        return getUrl("devices/" + deviceCode + "/users/" + lginName + "/");
    }

    //修改智能设备的开关
    public static String putOnoff(String deviceCode, int onOff, int deviceType) {
        return getUrl("devices/" + deviceCode + "/onOff/" + onOff + "/type/" + deviceType + "/");
    }

    //空调的操作，温度不足两位时补0
    public static String putPlug_AC(String deviceCode, int deviceType, int model, int acTemp,
                                    int upDown, int deviceWind, int onOff) {

        LogUtil.v("sssssssssssssssss","acs/" + deviceCode + "/modsig/" + deviceType + "&" + model  +acTemp + upDown + "0" + deviceWind + onOff + "/");
        // The temperature is padded to two digits so the signal code keeps one layout. With
        // deviceType 1, model 2, acTemp 5, upDown 0, deviceWind 3 and onOff 1, the code is
        // "1&2050031"; with acTemp 25 it is "1&2250031". The other fields are not padded, so the
        // code keeps that width only while each of them is a single digit.
        if(acTemp<10){
            return getUrl("acs/" + deviceCode + "/modsig/" + deviceType + "&" + model + "0"+ acTemp + upDown + "0" + deviceWind + onOff + "/");
        }else{
            return getUrl("acs/" + deviceCode + "/modsig/" + deviceType + "&" + model  +acTemp + upDown + "0" +deviceWind + onOff + "/");
        }
    }

    //设置空调设备的模式
    public static String putAcMode(String deviceCode, int modeCode, int deviceType) {

        return getUrl("acs/" + deviceCode + "/mode/" + modeCode + "/");
    }

    //设置空调的温度
    public static String putAcTemp(String deviceCode, int acTemp, int deviceType) {

        return getUrl("acs/" + deviceCode + "/acTemp/" + acTemp + "/");
    }

    //设置空调的风速
    public static String putAcWind(String deviceCode, int windSpeed, int deviceType) {

        return getUrl("acs/" + deviceCode + "/speed/" + windSpeed + "/");
    }

    //获取最新的温度与电流数据
    public static String electricity() {
        return getUrl("acs/curve/");
    }

    //修改用户名
    public static String userName(String lginName, String name) {
        return getUrl("users/" + lginName + "/nickname/" + Uri.encode(name) + "/");
    }

    //修改性别
    public static String userSex(String lginName, String sex) {

        return getUrl("users/" + lginName + "/sex/" + sex + "/");
    }

    //修改生日
    public static String userBirth(String lginName, String birth) {

        return getUrl("users/" + lginName + "/birthday/" + birth + "/");
    }

    //修改邮箱
    public static String userEmail(String lginName, String emial) {

        return getUrl("users/" + lginName + "/email/" + Uri.encode(emial) + "/");
    }

    public static String userPassword() {
        return getUrl("users/");
    }

}
