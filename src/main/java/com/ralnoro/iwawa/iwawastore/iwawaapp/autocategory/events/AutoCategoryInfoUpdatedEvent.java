/*
 * Marker event with no fields, posted after newly downloaded category data is stored.
 */
package com.ralnoro.iwawa.iwawastore.iwawaapp.autocategory.events;

public class AutoCategoryInfoUpdatedEvent {
}
