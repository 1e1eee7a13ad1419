/*
 * Plain bean of five strings with getters and setters and no checks. Every field stays null until
 * set, so whoever reads it must allow for absent values. It carries the access token together with
 * the user's identifiers and profile fields.
 */
package com.jalveren.sdk.model;

/**
 * 微信登录结果，交给游戏。
 */
public class WxUserInfo {

    private String unionId;
    private String openId;
    private String nickname;
    private String headImgUrl;
    private String accessToken;

    public String getUnionId() {
        return unionId;
    }

    public void setUnionId(String unionId) {
        this.unionId = unionId;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
