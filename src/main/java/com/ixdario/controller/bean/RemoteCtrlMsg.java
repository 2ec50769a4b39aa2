package com.ixdario.controller.bean;

/**
 * Public-field data holder; unset ints stay zero and text stays null.
 */
public class RemoteCtrlMsg {
    public int type;
    public int width;
    public int height;
    public int x;
    public int y;
    public int vScroll;
    public int hScroll;
    public int buttons;

    public int action;
    public int keycode;
    public String text;
    public int metaState;
}
