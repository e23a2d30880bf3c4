package com.umeng.update;

/**
 * Stand-in for Umeng's update SDK: the description of an available update.
 */
public class UpdateResponse {
}
