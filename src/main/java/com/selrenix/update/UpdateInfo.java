package com.selrenix.update;

/**
 * One release on the update server.
 */
public class UpdateInfo {

    public String name;
    public String version;
    public String descriptionEn;
    public String descriptionDe;
    public String downloadLink;
    public String checksum;
    public String system;
    public boolean beta;
}
