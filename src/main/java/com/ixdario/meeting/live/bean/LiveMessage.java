/*
 * Holds one live message as public fields; its strings start empty rather than null.
 */
package com.ixdario.meeting.live.bean;

public class LiveMessage {
    public String time = "";
    public String from = "";
    public String name = "";
    public String message = "";
    public int devType = 0;
    public int type;
}
