package com.jieli.lib.stream.beans;

import java.io.Serializable;
import java.util.Map;

/**
 * 设备版本信息
 */
public class DeviceVersionInfo implements Serializable {

    /**
     * 当前设备本地固件版本。
     */
    public String firmwareVersion;

    /**
     * 所有产品类型数组。
     */
    public String[] productTypes;
    /**
     * 所有APP类型数组。
     */
    public String[] appTypes;
    /**
     * 本地APP版本。
     */
    public String localAndroidVersion;
    /**
     * 产品类型。
     */
    public String productType;

    /**
     * 模块与其所有固件版本号的对应关系。
     */
    public Map<String, String[]> firmwareVersions;

    /**
     * 所有APP版本
     */
    public String[] androidVersions;

    /**
     * 服务器的固件版本集合
     */
    public String[] serverFirmwareVersions;

    /**
     * 服务器的Android APP版本集合
     */
    public String[] serverAndroidVersions;

    /**
     * 获取所有APP版本
     *
     * @return 所有APP版本
     */
    public String[] getAndroidVersions() {
        // Every array getter here returns the stored array, not a copy, and returns null until its
        // setter has been called.
        return androidVersions;
    }

    /**
     * 获取所有APP类型
     *
     * @return 所有APP类型
     */
    public String[] getAppTypes() {
        return appTypes;
    }

    /**
     * 获取当前设备本地固件版本。
     *
     * @return 当前设备本地固件版本。
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * 获取模块与其所有固件版本号的对应关系。
     *
     * @return 模块与其所有固件版本号的对应关系。
     */
    public Map<String, String[]> getFirmwareVersions() {
        // Returns the stored map itself, so edits by the caller change this object. It is null
        // until set.
        return firmwareVersions;
    }

    /**
     * 获取本地APP版本
     *
     * @return 本地APP版本
     */
    public String getLocalAndroidVersion() {
        return localAndroidVersion;
    }

    /**
     * 获取产品类型。
     *
     * @return 产品类型
     */
    public String getProductType() {
        return productType;
    }

    /**
     * 获取所有产品类型。
     *
     * @return 所有产品类型数组
     */
    public String[] getProductTypes() {
        return productTypes;
    }

    /**
     * 获取服务器的Android APP版本集合
     *
     * @return 服务器的Android APP版本集合
     */
    public String[] getServerAndroidVersions() {
        return serverAndroidVersions;
    }

    /**
     * 获取服务器的固件版本集合
     *
     * @return 服务器的固件版本集合
     */
    public String[] getServerFirmwareVersions() {
        return serverFirmwareVersions;
    }

    /**
     * 设置所有APP版本
     *
     * @param vv 新的App版本
     */
    public void setAndroidVersions(String[] vv) {
        androidVersions = vv;
    }

    /**
     * 设置所有APP类型
     *
     * @param apps 新的APP类型
     */
    public void setAppTypes(String[] apps) {
        appTypes = apps;
    }

    /**
     * 设置当前设备本地固件版本。
     *
     * @param ff 新的固件版本。
     */
    public void setFirmwareVersion(String ff) {
        firmwareVersion = ff;
    }

    /**
     * 设置模块与其所有固件版本号的对应关系。
     *
     * @param modules 新的模块与固件版本的对应关系。
     */
    public void setFirmwareVersions(Map<String, String[]> modules) {
        // The map is kept by reference. Java serialization of this object succeeds only if the
        // supplied map and its values are serializable.
        firmwareVersions = modules;
    }

    /**
     * 设置本地APP版本。
     *
     * @param appV 新的APP版本
     */
    public void setLocalAndroidVersion(String appV) {
        localAndroidVersion = appV;
    }

    /**
     * 设置产品类型。
     *
     * @param type 新的产品类型。
     */
    public void setProductType(String type) {
        productType = type;
    }

    /**
     * 设置所有产品类型的数组
     *
     * @param pts 新的所有产品类型的数组。
     */
    public void setProductTypes(String[] pts) {
        // Stores the caller's array without copying, so later writes to that array show through
        // getProductTypes.
        productTypes = pts;
    }

    /**
     * 设置服务器的Android APP版本集合
     *
     * @param vv 新的Android版本号。
     */
    public void setServerAndroidVersions(String[] vv) {
        serverAndroidVersions = vv;
    }

    /**
     * 设置服务器的固件版本集合
     *
     * @param vv 新的固件版本集合
     */
    public void setServerFirmwareVersions(String[] vv) {
        serverFirmwareVersions = vv;
    }
}
