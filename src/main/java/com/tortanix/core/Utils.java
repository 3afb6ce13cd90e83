package com.tortanix.core;

/**
 * Base of the static bridge helpers in MyUtils.
 */
public class Utils
{
}
