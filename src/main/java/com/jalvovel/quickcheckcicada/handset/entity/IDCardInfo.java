/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.jalvovel.quickcheckcicada.handset.entity;

public class IDCardInfo {
}
