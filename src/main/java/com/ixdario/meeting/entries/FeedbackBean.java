/*
 * Plain data holder for one feedback report; images starts as an empty list and type, phone and
 * content start as empty strings.
 */
package com.ixdario.meeting.entries;

import java.util.ArrayList;
import java.util.List;

public class FeedbackBean {
    public String id;
    public String userID;
    public String manufacturer;
    public String model;
    public String time;
    public List<String> images = new ArrayList<>();
    public String type = "";
    public String phone = "";
    public String content ="";
}
