/*
 * Same screen and behavior as MyPinActivity, which it extends unchanged.
 */
package com.pelnovex.kuaipin.activity;

public class PingActivity extends MyPinActivity {}
