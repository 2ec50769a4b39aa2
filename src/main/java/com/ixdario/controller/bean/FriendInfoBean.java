package com.ixdario.controller.bean;

/**
 * Public-field data holder; unset strings stay null and type stays zero.
 */
public class FriendInfoBean {
    public String  address;
    public String  name;
    public int     type;
    public String  toxID;
}
