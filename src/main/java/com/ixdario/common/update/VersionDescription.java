/*
 * Plain field holder for one app version; downloadApk reads fileType, fileName and md5 from it.
 */
package com.ixdario.common.update;

public class VersionDescription {
    public String appType;
    public String versionName;
    public int versionCode;
    public int fileLength;
    public int fileType;
    public String md5;
    public String buildTime;
    public String description;
    public String introduceURL;
    public boolean stable;
    public String fileName;
}
