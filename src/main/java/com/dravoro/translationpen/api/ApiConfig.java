/*
 * Empty class with no fields or methods; it holds no settings.
 */
package com.dravoro.translationpen.api;

public class ApiConfig {

}
