/*
 * Describes one menu entry: mode, image name and text, an id and menu type, command and parent
 * command numbers, a state image given both as a name and as a Bitmap, resource URLs in three
 * sizes and a selected flag. Every member is a public field with a matching getter and setter that
 * stores or returns it unchanged.
 */
package com.jieli.lib.stream.beans;

import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * 菜单信息
 */
public class MenuInfo implements Serializable {

    public String mode;// 指令的模式
    public String image;// 图片名
    public String text;// 文字
    /**
     * 菜单ID
     */
    public int id = -2;
    /**
     * 菜单类型
     */
    public int menuType = -1;

    /**
     * 数字指令编号
     */
    public String cmdNumber = "-404";

    /**
     * 上级目录指令编号
     */
    public String parentNum = "-404";

    /**
     * Before Java-serializing an instance, leave this null: Bitmap does not implement
     * Serializable, so the default writer throws NotSerializableException for a non-null value.
     */
    public Bitmap stateBitmap = null;//菜单的状态图

    /**
     * Name of the state image; setting it does not load or change stateBitmap, so the two may
     * refer to different images.
     */
    public String stateImage;

    public String url;// 资源地址
    public String smallImageUrl;//小图片url
    public String middleImageUrl;//中图片url
    public String largeImageUrl;//大图片url
    /**
     * Starts false; only setSelected or direct field writes change it.
     */
    public boolean selected = false; //图标是否被选中

    public String getCmdNumber() {
        return cmdNumber;
    }

    public int getId() {
        return id;
    }

    public String getImage() {
        return image;
    }

    public String getLargeImageUrl() {
        return largeImageUrl;
    }

    public int getMenuType() {
        return menuType;
    }

    public String getMiddleImageUrl() {
        return middleImageUrl;
    }

    public String getMode() {
        return mode;
    }

    public String getParentNum() {
        return parentNum;
    }

    public String getSmallImageUrl() {
        return smallImageUrl;
    }

    public Bitmap getStateBitmap() {
        return stateBitmap;
    }

    public String getStateImage() {
        return stateImage;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Stored as given with no parsing, so any string replaces the initial -404.
     */
    public void setCmdNumber(String cn) {
        cmdNumber = cn;
    }

    public void setId(int myId) {
        id = myId;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setLargeImageUrl(String url) {
        largeImageUrl = url;
    }

    public void setMenuType(int mt) {
        menuType = mt;
    }

    public void setMiddleImageUrl(String url) {
        middleImageUrl = url;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setParentNum(String pNum) {
        parentNum = pNum;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setSmallImageUrl(String url) {
        smallImageUrl = url;
    }

    public void setStateBitmap(Bitmap bitmap) {
        stateBitmap = bitmap;
    }

    public void setStateImage(String imageName) {
        stateImage = imageName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

}
