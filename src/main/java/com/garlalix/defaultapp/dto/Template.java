package com.garlalix.defaultapp.dto;

/**
 * One page template: its full HTML (header, body and footer) and the settings read from it.
 */
public class Template {
    public String data;
    public String name;
    /**
     * One of the TemplateManager type codes (1 article ... 7 search).
     */
    public int type;
    public SectionSetting sectionSetting;
    public ToolbarSetting toolbarSetting;
    public TemplateSetting setting;
}
