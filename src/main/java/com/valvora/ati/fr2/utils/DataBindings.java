/*
 * Declares an empty public class with no fields or methods.
 */
package com.valvora.ati.fr2.utils;

public class DataBindings {
}
