package com.garlalix.defaultapp.dto;

/**
 * Which device's templates to request: "auto" (the device's own), "smartphone" or "tablet".
 */
public class ForceTemplateItem {
    public String templateType = "auto";

    public String getTemplateType() {
        return templateType;
    }
}
