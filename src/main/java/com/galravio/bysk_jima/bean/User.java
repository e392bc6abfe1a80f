package com.galravio.bysk_jima.bean;

import java.io.Serializable;

/**
 * 登录用户, H5页面登录后传入
 */
public class User implements Serializable {
    public String name;     //用户名
    public String sid;      //令牌
}
