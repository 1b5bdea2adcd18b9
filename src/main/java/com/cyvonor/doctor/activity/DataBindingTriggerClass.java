package com.cyvonor.doctor.activity;

/**
 * This class is a trigger to Data Binding's annotation processor
 */
public class DataBindingTriggerClass {
}
