package com.umeng.update;

/**
 * Stand-in for the Umeng update SDK's UpdateResponse: the details of an available update. The app
 * reads none of them and the stand-in never finds an update, so it holds nothing.
 */
public class UpdateResponse {
}
