package com.garlalix.defaultapp.json.dto;

import java.util.List;

/**
 * Categories whose articles are swiped through as one list: duplicates dropped by
 * duplicateFilterKey, then sorted by sortingKey ("string" keys only) in sortingOrder ("desc" or
 * ascending).
 */
public class SwipeCategoryInfo {
    public List<String> categoryIdArray;
    public String duplicateFilterKey;
    public String sortingKey;
    public String sortingKeyType;
    public String sortingOrder;
}
