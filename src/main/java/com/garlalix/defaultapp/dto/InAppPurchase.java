package com.garlalix.defaultapp.dto;

/**
 * In-app purchase settings; the app reads none of them.
 */
public class InAppPurchase {
}
