package com.garlalix.defaultapp.dto;

/**
 * One network of the workspace list of apps; the app reads none of its fields.
 */
public class WorkspaceDTO {
}
