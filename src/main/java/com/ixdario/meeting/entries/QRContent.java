/*
 * Plain holder for the type, ID, name and address read from or written to a QR code's content.
 */
package com.ixdario.meeting.entries;

public class QRContent {

    public int type;

    public String toxID;

    public String name;


    public String address;

}
