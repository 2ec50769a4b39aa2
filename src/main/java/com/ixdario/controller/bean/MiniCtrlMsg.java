package com.ixdario.controller.bean;

/**
 * Public-field data holder; direction, fontcolor and fontsize carry no checks or defaults.
 */
public class MiniCtrlMsg {
    public int    cseq;          // control request serial
    public String oper;          // operate flag
    public String tox;           // who send
    public String nickname;      // sender's nickname
    public String bComments;     // note
    public String direction;
    public String fontcolor;
    public int    fontsize;
}
